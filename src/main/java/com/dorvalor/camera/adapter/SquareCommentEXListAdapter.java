/*
 * Shows comments as an expandable list: each CommentData in commentList is a group row and the
 * entries of its childList are reply rows beneath it. getGroupView and getChildView fill views
 * through a Holder kept in the view tag, loading the avatar through ImageLoader and setting name,
 * relative time and like count. Every tap and long press goes to the SquareCommentExListListener
 * given at construction, together with the CommentData bound to that row. setData swaps in a new
 * list and asks the list to redraw.
 */
package com.dorvalor.camera.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.camera.R;
import com.dorvalor.camera.entity.CommentData;
import com.dorvalor.camera.util.DateUtil;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;

import java.util.ArrayList;

public class SquareCommentEXListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private ArrayList<CommentData> commentList;
    SquareCommentExListListener commentExListListener;
    private DisplayImageOptions userIconOptions = null;

    public SquareCommentEXListAdapter(Context context, SquareCommentExListListener listener) {
        this.context = context;
        this.userIconOptions = DisplayImageOptionsHelper.getDefaultUserIconDisplayImageOptions();
        // Starts with an empty list so the group count is zero before setData.
        this.commentList = new ArrayList<CommentData>();
        this.commentExListListener = listener;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Row data is read from commentList inside the view methods, not through this method.
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The child row's data is the reply at childPosition in its group's childList.
        final CommentData data = commentList.get(groupPosition);
        final CommentData childData = data.childList.get(childPosition);
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.comment_child_list_item, null);
            holder = new Holder();

            holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.child_comment_item_rl);
            holder.userIconView = (ImageView) convertView.findViewById(R.id.img_child_comment_icon);
            holder.nickNameView = (TextView) convertView.findViewById(R.id.tv_child_comment_name);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_child_comment_time);
            holder.contentView = (TextView) convertView.findViewById(R.id.tv_child_comment_content);
            holder.likeView = (TextView) convertView.findViewById(R.id.tv_child_comment_like);
            holder.moreView = (TextView) convertView.findViewById(R.id.tv_child_comment_hasmore);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        ImageLoader.getInstance().displayImage(childData.replayUserPic,
                holder.userIconView, userIconOptions);
        holder.nickNameView.setText(childData.replayName);
        holder.timeView.setText(DateUtil.getBeforeDateTwo(String.valueOf(childData.createTime)));
        // Appending "" turns the count into text; passing the int straight to setText would look
        // it up as a string resource id.
        holder.likeView.setText(childData.upCount + "");

        // The text is a two-character prefix, the nickname, a colon, then the comment. The spans
        // run from index 2 to nickName.length() + 3, exclusive; with nickname "Ann" that is
        // indices 2 to 5, covering "Ann:", so only the name and colon are coloured and enlarged.
        SpannableStringBuilder builder = new SpannableStringBuilder("回复" + childData.nickName + ":"
                + childData.comment);
        ForegroundColorSpan blackSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.text_color_deep));
        builder.setSpan(blackSpan, 2, (childData.nickName.length() + 3), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // Draws the name and colon at 1.076 times the size of the remaining text.
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.076f);
        builder.setSpan(sizeSpan, 2, (childData.nickName.length() + 3), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        holder.contentView.setText(builder);

        // The footer appears only on the group's fifth reply (index 4), when it is also the last
        // child and the group reports more replies; its text is the format string filled with
        // replayCount.
        if ((data.isHaveMoreChildComment == true) && (childPosition == 4) && (isLastChild == true)) {
            holder.moreView.setVisibility(View.VISIBLE);
            holder.moreView.setText(String.format(context.getResources().getString(R.string.square_detail_hasmorecomment), data.replayCount));
        } else {
            // Hiding it here also clears a footer left on a recycled view from an earlier binding.
            holder.moreView.setVisibility(View.GONE);
        }

        // Listeners are set again on every bind so a recycled view reports the data now bound to
        // it.
        holder.userIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentExListListener.onUserIconClick(childData);
            }
        });

        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return commentExListListener.onCommentLongClick(v, childData);
            }
        });

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentExListListener.onCommentClick(childData);
            }
        });

        holder.likeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentExListListener.onLikeButtonClick(childData, v);
            }
        });

        holder.moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The group position is passed so the listener knows which comment the extra
                // replies belong to.
                commentExListListener.onClickHasMoreComment(groupPosition, childData);
            }
        });
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group with a null childList has no children.
        return commentList.get(groupPosition).childList == null ? 0 : commentList.get(groupPosition).childList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return commentList == null ? 0 : commentList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final CommentData data = commentList.get(groupPosition);
        Holder holder;
        if (convertView == null) {
            // The group layout has no moreView, so moreView stays null in group holders and this
            // method never touches it.
            convertView = LayoutInflater.from(context).inflate(R.layout.comment_list_item, null);
            holder = new Holder();
            holder.userIconView = (ImageView) convertView.findViewById(R.id.img_comment_user_icon);
            holder.nickNameView = (TextView) convertView.findViewById(R.id.tv_comment_nick_name);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_comment_time);
            holder.contentView = (TextView) convertView.findViewById(R.id.tv_comment_content);
            holder.likeView = (TextView) convertView.findViewById(R.id.tv_comment_like);
            holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.comment_item_rl);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        ImageLoader.getInstance().displayImage(data.userPic,
                holder.userIconView, userIconOptions);
        holder.nickNameView.setText(data.nickName);
        // The group comment is shown as plain text, without the prefix and spans used for replies.
        holder.contentView.setText(data.comment);
        holder.timeView.setText(DateUtil.getBeforeDateTwo(String.valueOf(data.createTime)));
        holder.likeView.setText(data.upCount + "");

        holder.userIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentExListListener.onUserIconClick(data);
            }
        });

        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return commentExListListener.onCommentLongClick(v, data);
            }
        });

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentExListListener.onCommentClick(data);
            }
        });

        holder.likeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentExListListener.onLikeButtonClick(data, v);
            }
        });

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // The ids returned are the positions themselves.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are not selectable; their clicks come through the listeners set on itemLayout
        // instead.
        return false;
    }

    /**
     * Shared by group and child rows; only child rows fill moreView.
     */
    class Holder {
        RelativeLayout itemLayout;
        ImageView userIconView;
        TextView nickNameView;
        TextView timeView;
        TextView contentView;
        TextView likeView;
        TextView moreView;
    }

    /**
     * Keeps the given list as it is; later changes to it show after the next notifyDataSetChanged.
     */
    public void setData(ArrayList<CommentData> data) {
        commentList = data;
        notifyDataSetChanged();
    }

}
