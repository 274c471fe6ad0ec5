/*
 * Hosts draggable tag labels over an image shown center-inside this layout, and exports their
 * positions in image coordinates. setViewWidthAndHeight computes imageRect, which the drag clamps,
 * the centered add and the export all read, so it must be called before them. Each tag is an
 * inflated view whose ViewHolder is stored as the view's tag and also appended to tagViews; that
 * holder keeps the tag's left and top. Drags write those fields and onLayout places children from
 * them. Adds and deletes change the child views and tagViews together, so one index addresses
 * both.
 */
package com.dorvalor.camera.view.editor;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.edmodo.cropper.util.ImageViewUtil;
import com.dorvalor.camera.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyTagView extends RelativeLayout {
	private Context context;
	/**
	 * Same order as the child views; deleteOneTag depends on this to remove matching entries.
	 */
	public List<ViewHolder> tagViews = new ArrayList<ViewHolder>(); //所有的tag放在这里面
	private ViewDragHelper dragHelper;
	/**
	 * Set only by setViewWidthAndHeight, and null until then.
	 */
	Rect imageRect;  //由ImageViewUtil计算得到的图片显示区域
	OnChildViewLongClickListener longClickListener;
	/**
	 * -1 means no tag is chosen; this class only stores and returns the value.
	 */
	public int beOptionTagIndex = -1;//被操作的tag位置 初始设置
	/**
	 * When false, touches are neither intercepted nor consumed here, so tags cannot be dragged.
	 */
	private boolean canTouch = true;//可否移动

	public MyTagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public MyTagView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	public MyTagView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	private void init() {
		dragHelper = ViewDragHelper.create(this, 1.0f,
				new ViewDragHelper.Callback() {

					@Override
					public boolean tryCaptureView(View child, int pointerId) {
						// Any child can be picked up, so every tag is draggable.
						return true;
					}

					@Override
					public int clampViewPositionHorizontal(View child,
							int left, int dx) {
						// Keeps the tag inside imageRect horizontally. With imageRect.left 0,
						// right 720 and a 120-wide tag, a left of -30 becomes 0 and a left of 650
						// becomes 600. If the tag is wider than the rect, the second check wins
						// and the tag sits at right minus width.
						int left_modify = left;
						if (left <= imageRect.left) {
							left_modify = imageRect.left;
						}
						if (left_modify >= imageRect.right - child.getWidth()) {
							left_modify = imageRect.right - child.getWidth();
						}
						ViewHolder viewHolder = (ViewHolder) child.getTag();
						// Saving the clamped left in the holder is what lets onLayout keep the tag
						// where it was dropped.
						viewHolder.posX = left_modify;
						child.setTag(viewHolder);
						return left_modify;
					}

					@Override
					public int clampViewPositionVertical(View child, int top,
							int dy) {
						// Same clamp as the horizontal case, between imageRect.top and
						// imageRect.bottom minus the tag height.
						int top_modify = top;
						if (top <= imageRect.top) {
							top_modify = imageRect.top;
						}
						if (top_modify >= imageRect.bottom - child.getHeight()) {
							top_modify = imageRect.bottom - child.getHeight();
						}
						ViewHolder viewHolder = (ViewHolder) child.getTag();
						viewHolder.posY = top_modify;
						child.setTag(viewHolder);
						return top_modify;
					}

					@Override
					public int getViewHorizontalDragRange(View child) {
						// A positive range lets ViewDragHelper take over drags that start on a
						// clickable tag.
						return MyTagView.this.getMeasuredWidth()
								- child.getMeasuredWidth();
					}

					@Override
					public int getViewVerticalDragRange(View child) {
						return MyTagView.this.getMeasuredHeight()
								- child.getMeasuredHeight();
					}

					@Override
					public boolean onEdgeLock(int edgeFlags) {
						return true;
					}

					@Override
					public void onViewReleased(View releasedChild, float xvel,
							float yvel) {
						super.onViewReleased(releasedChild, xvel, yvel);
					}

					@Override
					public void onEdgeDragStarted(int edgeFlags, int pointerId) {

					}

				});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While touch is enabled, only the drag helper decides interception.
		return canTouch?dragHelper.shouldInterceptTouchEvent(ev):super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (canTouch) {
			// Returning true keeps the rest of the gesture coming here, so the helper can track
			// the whole drag.
			dragHelper.processTouchEvent(event);
			return true;
		}else {
			return false;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// RelativeLayout first lays out children by its own rules. Each visible tag is then moved
		// back to the position held in its ViewHolder, so relayouts do not reset dragged tags.
		super.onLayout(changed, l, t, r, b);
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				ViewHolder viewHolder = (ViewHolder) child.getTag();
				LayoutParams lp = (RelativeLayout.LayoutParams) child
						.getLayoutParams();
				child.layout(viewHolder.posX, viewHolder.posY, viewHolder.posX
								+ child.getWidth(),
						viewHolder.posY + child.getHeight());
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * 删除一个tag
	 */
	public void deleteOneTag(int tagIndex) {
		// Removes the child and the holder at the same index, which relies on both lists sharing
		// one order.
		removeViewAt(tagIndex);
		tagViews.remove(tagIndex);
	}

	public void updateTagText(int tagIndex, String tagText) {
		// Changes only the shown text; the export reads text from the view, so it picks up the
		// change.
		ViewHolder viewHolder = tagViews.get(tagIndex);
		viewHolder.textView.setText(tagText);
	}

	/**
	 * 获得tag的名字和x,y
	 * 
	 */
	public String getTagListNameAndXY(float scale) {
		// Builds one single-key object per child, keyed by the tag text, so tags with the same
		// text still stay separate. Coordinates are offsets from imageRect's top-left divided by
		// scale, written as strings: posX 150, imageRect.left 50 and scale 0.5 give x "200.0".
		int childCount = getChildCount();
		JSONArray array = new JSONArray();
		for (int i = 0; i < childCount; i++) {
			JSONObject object = new JSONObject();
			View child = getChildAt(i);
			ViewHolder viewHolder = (ViewHolder) child.getTag();
			Map<String, Object> map = new HashMap<String, Object>();

			Map<String, String> mapxy = new HashMap<String, String>();
			mapxy.put("x", (viewHolder.posX - imageRect.left) / scale + "");
			mapxy.put("y", (viewHolder.posY - imageRect.top) / scale + "");
			map.put(viewHolder.textView.getText().toString(), mapxy);

			object.putAll(map);
			array.add(object);
		}
		String data = array.toString();
		Log.e("tag", data);
		return data;
	}

	/**
	 * 添加tag
	 */
	public void addMyTagChildView(float posX, float posY, String tagName) {
		// Inflated without a parent; addView later supplies default layout params.
		View view = LayoutInflater.from(context).inflate(R.layout.my_tag_view,
				null);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.rootView = (RelativeLayout) view
				.findViewById(R.id.real_addtag_root);
		viewHolder.animImage = (ImageView) view
				.findViewById(R.id.img_mytagview_anidrwable);
		// Starts the icon animation only when the layout's drawable is an AnimationDrawable.
		if (viewHolder.animImage.getDrawable() instanceof AnimationDrawable) {
			((AnimationDrawable) viewHolder.animImage.getDrawable()).start();
		}
		viewHolder.textView = (TextView) view
				.findViewById(R.id.text_mytagview_tag);
		viewHolder.textView.setText(tagName);
		viewHolder.posX = (int) posX;
		viewHolder.posY = (int) posY;
		view.setTag(viewHolder);
		// Clicks go to the listener set through setOnChildViewLongClickListener, with the tag view
		// as the argument.
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				longClickListener.onChildViewLongClick(v);
			}
		});

		// Adding the view and its holder together keeps the two lists aligned.
		addView(view);
		tagViews.add(viewHolder);
		LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
		// Before the first measure the view's width and height are 0, so this only sets its
		// corner; the next onLayout gives the full bounds from the holder.
		view.layout(viewHolder.posX, viewHolder.posY, viewHolder.posX
				+ view.getWidth(), viewHolder.posY + view.getHeight());

	}

	/**
	 * 添加tag
	 */
	public void addMyTagChildView(float posX, float posY, String tagName,
			int tagIndex) {
		View view = LayoutInflater.from(context).inflate(R.layout.my_tag_view,
				null);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.index = tagIndex;
		viewHolder.rootView = (RelativeLayout) view
				.findViewById(R.id.real_addtag_root);
		viewHolder.animImage = (ImageView) view
				.findViewById(R.id.img_mytagview_anidrwable);
		if (viewHolder.animImage.getDrawable() instanceof AnimationDrawable) {
			((AnimationDrawable) viewHolder.animImage.getDrawable()).start();
		}
		viewHolder.textView = (TextView) view
				.findViewById(R.id.text_mytagview_tag);
		viewHolder.textView.setText(tagName);
		// This overload does not read posX or posY; the tag starts at the center of imageRect, so
		// setViewWidthAndHeight must have run first.
		viewHolder.posX = imageRect.centerX();
		viewHolder.posY = imageRect.centerY();
		view.setTag(viewHolder);
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				longClickListener.onChildViewLongClick(v);
			}
		});

		addView(view);
		tagViews.add(viewHolder);
		LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
		view.layout(viewHolder.posX, viewHolder.posY, viewHolder.posX
				+ view.getWidth(), viewHolder.posY + view.getHeight());

	}

	public void setViewWidthAndHeight(int viewwidth, int viewheight,
			int bitmapwidth, int bitmapheight) {
		// Bounds of the bitmap when fitted center-inside the view, in view pixels.
		Rect imageRect = ImageViewUtil.getBitmapRectCenterInside(viewwidth,
				viewheight, bitmapwidth, bitmapheight);
		this.imageRect = imageRect;
	}

	/**
	 * 
	 * @param beOptionTagIndex
	 *            the beOptionTagIndex to set
	 */
	public void setBeOptionTagIndex(int beOptionTagIndex) {
		this.beOptionTagIndex = beOptionTagIndex;
	}

	/**
	 * 
	 * @return the beOptionTagIndex
	 */
	public int getBeOptionTagIndex() {
		return beOptionTagIndex;
	}

	/**
	 * 
	 * @param canTouchBale
	 *            the canTouchBale to set
	 */
	public void setCanTouchBale(boolean canTouchBale) {
		this.canTouch = canTouchBale;
	}

	public class ViewHolder {
		/**
		 * Left and top of the tag in this layout's pixels; written by the drag callbacks and read
		 * by onLayout and the export.
		 */
		int posX;
		int posY;
		public RelativeLayout rootView;
		public ImageView animImage;
		public TextView textView;
		/**
		 * Set only by the overload that takes a tagIndex, and 0 otherwise.
		 */
		public int index;
	}

	public interface OnChildViewLongClickListener {
		void onChildViewLongClick(View view);
	}

	public void setOnChildViewLongClickListener(
			OnChildViewLongClickListener lisnter) {
		// Only the first listener is kept; later calls leave it unchanged.
		if (longClickListener == null) {
			this.longClickListener = lisnter;
		}

	}
}
