/*
 * Supplies list rows for image galleries, each showing the gallery's image through the Universal
 * Image Loader singleton and a label made from the bucket name and count. Rows are recycled
 * through ViewHolder, and the image size is set only once, when a row is first inflated.
 */
package com.dorvalor.camera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.camera.R;
import com.dorvalor.camera.entity.GalleryEntity;
import com.dorvalor.camera.util.DisplayHelper;

import java.util.ArrayList;

public class GalleryListAdapter extends BaseAdapter {

    Context context;

    ArrayList<GalleryEntity> galleries;

    public GalleryListAdapter(Context context, ArrayList<GalleryEntity> galleries) {
        this.context = context;
        this.galleries = galleries;
    }

    @Override
    public int getCount() {
        return galleries == null ? 0 : galleries.size();
    }

    @Override
    public GalleryEntity getItem(int position) {
        return galleries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if(view == null){
            view = LayoutInflater.from(context).inflate(R.layout.gallery_list_item, null);
            holder = new ViewHolder();
            holder.image = (ImageView)view.findViewById(R.id.gallery_image);
            holder.name = (TextView)view.findViewById(R.id.gallery_name);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.image.getLayoutParams();
            // Square image sized at 200/720 of the screen width, e.g. 200 pixels on a 720-pixel
            // screen or 300 on a 1080-pixel one.
            params.width = DisplayHelper.getScreenWidth() * 200 / 720;
            params.height = DisplayHelper.getScreenWidth() * 200 / 720;
            holder.image.setLayoutParams(params);
            view.setTag(holder);
        }else{
            holder = (ViewHolder)view.getTag();
        }
        GalleryEntity gallery = galleries.get(position);
        // The stored path is turned into a file URI so the loader reads it from local storage.
        ImageLoader.getInstance().displayImage("file:///" + gallery.getImage_path(), holder.image);
        String name = gallery.getBucket_name();
        // Names over 12 characters are cut to 12 plus an ellipsis before the count is added, e.g.
        // a 15-character name with count 5 becomes its first 12 characters followed by "...(5)".
        if (name.length() > 12) {
            name = name.substring(0,12) + "...";
        }
        name = name + "(" + gallery.getCount() + ")";
        holder.name.setText(name);
        return view;
    }

    public class ViewHolder{
        public ImageView image;
        public TextView name;
    }
}
