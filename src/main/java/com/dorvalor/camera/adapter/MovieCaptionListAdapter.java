/*
 * Supplies list rows for movie caption items, each row showing one item's English and Chinese
 * lines in two TextViews. Rows are recycled: the TextViews are looked up once at inflation, kept
 * in a ViewHolder stored as the row's tag, and refilled on each getView call.
 */
package com.dorvalor.camera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorvalor.camera.R;
import com.dorvalor.camera.entity.MovieCaptionConfig;

import java.util.ArrayList;

public class MovieCaptionListAdapter extends BaseAdapter {

    private Context context;

    private ArrayList<MovieCaptionConfig.MovieCaptionItem> captions;

    public MovieCaptionListAdapter(Context context, ArrayList<MovieCaptionConfig.MovieCaptionItem> captions) {
        this.context = context;
        this.captions = captions;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the list asks getItem and getView for no positions.
        return captions == null ? 0 : captions.size();
    }

    @Override
    public Object getItem(int position) {
        return captions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.movie_caption_list_item, null);
            holder = new ViewHolder();
            holder.enText = (TextView)convertView.findViewById(R.id.caption_en_tv);
            holder.zhText = (TextView)convertView.findViewById(R.id.caption_zh_tv);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        // Text is set on every call, recycled rows included, so a reused row never keeps the
        // previous item's captions.
        MovieCaptionConfig.MovieCaptionItem item = captions.get(position);
        holder.zhText.setText(item.cn_line);
        holder.enText.setText(item.en_line);
        return convertView;
    }

    private class ViewHolder{
        TextView zhText;
        TextView enText;
    }
}
