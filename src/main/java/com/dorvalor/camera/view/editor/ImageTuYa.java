/*
 * Lets the user paint a mosaic onto an image by finger, undo and redo strokes, erase, and then
 * bake or export the result. setImageBitmap centers the bitmap and fixes drawRegion; prepare then
 * builds the mosaic layer and history lists and enables touch, so it must come after
 * setImageBitmap. Touches go through dispatchTouchEvent to onPathEvent, strokes are drawn onto
 * eraseMaskBitmap, and updatePathMosaic rebuilds mosaicBitmap as the mosaic layer kept only where
 * that mask is painted. onDraw paints the source plus that overlay, and apply, getDiyBitmap and
 * saveBitmap turn the result into bitmaps or a file.
 */
package com.dorvalor.camera.view.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvalor.camera.util.ToasterHelper;
import com.dorvalor.camera.util.WaterMarkHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImageTuYa extends ImageView {
	// 图片左上角坐标
	private int offsetX, offsetY;
	/**
	 * The current stroke is appended on every move event, so the same DrawPath can appear many
	 * times; live drawing reads only the last entry.
	 */
	private ArrayList<DrawPath> drawnPaths;
	/**
	 * Completed strokes in drawing order; undo, redo, judgeIsDrawPath and getDiyBitmap all work
	 * from this list.
	 */
	private ArrayList<DrawPath> activePaths;
	/**
	 * Stack of strokes taken off by undo and popped again by redo.
	 */
	private ArrayList<DrawPath> undonePaths;
	/**
	 * Stroke being drawn; null between an up and the next valid down, and after a down that lands
	 * outside drawRegion.
	 */
	private DrawPath currentDrawPath;
	// 原图bitmap
	private Bitmap sourceBitmap = null;
	// 马赛克效果图
	private Bitmap maskBitmap = null;
	// 画笔路径
	private Path path = null;
	// 橡皮擦
	private Boolean eraseMode = false;
	// 网格大小
	private int gridSize = 40;
	// 绘画区域
	private RectF drawRegion;
	// 控制view的响应事件
	private boolean touchable = false;
	// 默认效果是马赛克
	private int effectMode = 0;

	// 画笔过程中的bitmap
	private Bitmap mosaicBitmap;
	/**
	 * Alpha mask of all strokes in bitmap coordinates: opaque where the mosaic should show,
	 * cleared where erase strokes pass.
	 */
	private Bitmap eraseMaskBitmap;
	private Context context;

	// 画笔大小
	private int eraseStrokeWidth = 30;

	public ImageTuYa(Context context) {
		super(context);
		this.context = context;
	}

	public ImageTuYa(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ImageTuYa(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	// 计算图片在view中的位置(x,y),居中
	private void computePointLeftAndTop() {
		// Centers the bitmap in the parent; e.g. a parent 1080 wide and a bitmap 800 wide give
		// offsetX 140. Without a parent the offsets keep their previous values (initially 0), and
		// a bitmap larger than the parent gets negative offsets.
		ViewGroup parent = (ViewGroup) this.getParent();
		if (parent != null) {
			int mWidth = parent.getWidth();
			int mHeight = parent.getHeight();

			this.offsetX = (mWidth - this.sourceBitmap.getWidth()) / 2;
			this.offsetY = (mHeight - this.sourceBitmap.getHeight()) / 2;
		}

	}

	/**
	 * Color mode layer: a source-sized bitmap filled with translucent orange 0x88ff6600 (alpha 136
	 * of 255), so strokes tint the image rather than pixelate it.
	 */
	private Bitmap getColorMosaic() {
		if (this.sourceBitmap == null) {
			return null;
		}

		int bmpWidth = this.sourceBitmap.getWidth();
		int bmpHeight = this.sourceBitmap.getHeight();

		Bitmap bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Rect rect = new Rect(0, 0, bmpWidth, bmpHeight);
		Paint paint = new Paint();

		paint.setColor(0x88ff6600);
		canvas.drawRect(rect, paint);

		canvas.save();

		return bitmap;
	}

	// 获得网格马赛克的bitmap
	private Bitmap getGridMosaic() {
		// Each gridSize square is filled with the color of its top-left source pixel. For a bitmap
		// 100 wide and a grid of 40, cols is ceil(2.5) = 3, and the last column spans 80 to 100
		// after clipping.
		if (this.sourceBitmap == null) {
			return null;
		}

		int bmpWidth = this.sourceBitmap.getWidth();
		int bmpHeight = this.sourceBitmap.getHeight();

		Bitmap bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		int cols = (int) Math.ceil(bmpWidth / (float) this.gridSize);
		int rows = (int) Math.ceil(bmpHeight / (float) this.gridSize);

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		for (int i = 0; i < cols; i++) {
			for (int j = 0; j < rows; j++) {
				int left = i * this.gridSize;
				int top = j * this.gridSize;
				int right = left + this.gridSize;
				int bottom = top + this.gridSize;
				// 右边缘处理
				if (right > bmpWidth) {
					right = bmpWidth;
				}
				if (bottom > bmpHeight) {
					bottom = bmpHeight;
				}

				int color = this.sourceBitmap.getPixel(left, top);
				Rect rect = new Rect(left, top, right, bottom);

				paint.setColor(color);
				canvas.drawRect(rect, paint);
			}
		}

		canvas.save();

		return bitmap;

	}

	private void initBmpMask() {
		int width = (int) this.drawRegion.width();
		int height = (int) this.drawRegion.height();

		// 加载状态位图数据：0为网格马赛克，1为颜色马赛克
		if (this.maskBitmap == null) {
			// The layer is built only while maskBitmap is null, so a later setEffectMode has no
			// effect until uninit clears it. Modes other than 0 and 1 leave it null.
			if (this.effectMode == 0) {
				this.maskBitmap = this.getGridMosaic();
			} else if (this.effectMode == 1) {
				this.maskBitmap = this.getColorMosaic();
			}
		}

	}

	// 初始化绘制状态画笔
	private Paint initErasePaint() {
		// Each stroke keeps its own paint, so its width stays the one in force when the stroke
		// began; updatePathMosaic reads only the stroke width from it.
		Paint paint = new Paint();

		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(0xFF000000);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(this.eraseStrokeWidth);

		return paint;

	}

	/**
	 * 画笔路径事件响应
	 * 
	 * @param eventType
	 *            事件类型：<br />
	 *            0:down<br />
	 *            2:move<br />
	 *            1:up<br />
	 * @param pointX
	 *            屏幕触点x轴
	 * @param pointY
	 *            屏幕触点y轴
	 * */
	private void onPathEvent(int eventType, int pointX, int pointY) {
		// Handles one touch step, converting view coordinates to bitmap coordinates before
		// building the path.
		if (this.sourceBitmap == null) {
			return;
		}

		int bmpWidth = this.sourceBitmap.getWidth();
		int bmpHeight = this.sourceBitmap.getHeight();
		if (eventType == MotionEvent.ACTION_DOWN) {
			// Cleared before the bounds test, so a stroke whose down lands outside the image is
			// ignored until the next down.
			this.currentDrawPath = null;
		}
		// 超出图片位置不处理
		if (pointX < this.drawRegion.left || pointX > this.drawRegion.right) {
			return;
		}
		if (pointY < this.drawRegion.top || pointY > this.drawRegion.bottom) {
			return;
		}

		// drawRegion is built at the bitmap's own size, so ratio is 1 and the mapping is just a
		// shift: with drawRegion.left 100, a touch at x 150 becomes 50.
		float ratio = (this.drawRegion.right - this.drawRegion.left) / bmpWidth;
		// 校正处点坐标
		pointX = (int) ((pointX - this.drawRegion.left) / ratio);
		pointY = (int) ((pointY - this.drawRegion.top) / ratio);

		switch (eventType) {
		case MotionEvent.ACTION_DOWN: {

			this.path = new Path();
			this.path.moveTo(pointX, pointY);

			this.currentDrawPath = new DrawPath();
			this.currentDrawPath.path = this.path;
			this.currentDrawPath.paint = this.initErasePaint();
			this.currentDrawPath.erase = this.eraseMode;

			Log.e("tag", "mMosaic=====" + currentDrawPath.paint.getStrokeWidth());

			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (this.currentDrawPath == null) {
				break;
			}
			// Move points outside drawRegion were dropped above, so the line jumps straight to the
			// next point back inside.
			this.currentDrawPath.path.lineTo(pointX, pointY);
			// 记录已绘制的路径
			this.drawnPaths.add(this.currentDrawPath);
			// 更新Masak划线部分
			this.updatePathMosaic(false, this.drawnPaths);
			this.invalidate();

			break;
		}
		case MotionEvent.ACTION_UP: {
			if (this.currentDrawPath != null) {
				// Only a stroke that began inside the image reaches the undo history.
				this.activePaths.add(this.currentDrawPath);
			}
			break;
		}
		default:
			break;
		}

	}

	// 绘制涂抹部分到mosaicBitmap
	private void updatePathMosaic(boolean isCleared, ArrayList<DrawPath> drawPaths) {
		// Draws strokes onto eraseMaskBitmap, then recomputes mosaicBitmap from the mosaic layer
		// and that mask.
		if (this.sourceBitmap == null)
			return;

		int bmpWidth = this.sourceBitmap.getWidth();
		int bmpHeight = this.sourceBitmap.getHeight();
		if (this.mosaicBitmap != null) {

			// 重新初始化Bitmap
			this.mosaicBitmap.recycle();
		}

		this.mosaicBitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);

		if (this.eraseMaskBitmap == null) {
			// 马赛克mask
			this.eraseMaskBitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
		}

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);

		paint.setPathEffect(new CornerPathEffect(10));
		// 初始化画笔大小

		paint.setStrokeWidth(this.eraseStrokeWidth);
		paint.setColor(Color.BLUE);

		Canvas maskCanvas = new Canvas(eraseMaskBitmap);
		// With isCleared, every given path is replayed onto the mask, which undo has just
		// recreated empty. Otherwise only the last path is added on top of the existing mask,
		// which needs a non-empty list.
		if (isCleared) {
			for (DrawPath drawnPath : drawPaths) {
				// 是否清除路径
				if (drawnPath.erase) {
					paint.setColor(Color.TRANSPARENT);
					// CLEAR wipes mask pixels under an erase stroke so the mosaic vanishes there;
					// drawing strokes use opaque blue, which matters only for its alpha.
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
					paint.setStrokeWidth(drawnPath.paint.getStrokeWidth());

				} else {
					paint.setColor(Color.BLUE);
					paint.setXfermode(null);
					paint.setStrokeWidth(drawnPath.paint.getStrokeWidth());
				}

				maskCanvas.drawPath(drawnPath.path, paint);

			}
		} else {
			DrawPath drawnPath = drawPaths.get(drawPaths.size() - 1);

			// 是否清除路径
			if (drawnPath.erase) {
				paint.setColor(Color.TRANSPARENT);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				paint.setStrokeWidth(drawnPath.paint.getStrokeWidth());

			} else {
				paint.setColor(Color.BLUE);
				paint.setXfermode(null);
				paint.setStrokeWidth(drawnPath.paint.getStrokeWidth());
			}

			maskCanvas.drawPath(drawnPath.path, paint);
		}

		// 重绘画区域mosaicBitmap
		maskCanvas.setBitmap(this.mosaicBitmap);
		// Starting from transparent, the full mosaic layer is drawn, and then DST_IN with the mask
		// keeps it only where strokes are opaque.
		maskCanvas.drawARGB(0, 0, 0, 0);
		// Rebuilds the layer after apply or clear have released it, from whatever sourceBitmap is
		// now.
		if (this.maskBitmap == null) {
			this.initBmpMask();
		}
		maskCanvas.drawBitmap(this.maskBitmap, 0, 0, null);
		paint.reset();
		paint.setAntiAlias(true);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		maskCanvas.drawBitmap(this.eraseMaskBitmap, 0, 0, paint);

		paint.setXfermode(null);

		maskCanvas.save();
	}

	/**
	 * 确定马赛克
	 * 
	 * @return boolean
	 * 
	 * */
	public boolean apply() {

		// 保存
		if (this.maskBitmap != null) {
			// Bakes the current mosaic into sourceBitmap and drops the layers and history, so
			// later strokes build a new mosaic from the baked image. Returns false in every case.
			this.sourceBitmap = this.combineImgWithMask();
			this.uninit();
		}
		return false;
	}

	/**
	 * 清空绘画效果
	 */
	public void clear() {
		// Removes the mosaic overlay and all history while keeping sourceBitmap, then redraws.
		this.uninit();
		this.invalidate();
	}

	/**
	 * 合成原图与马赛克效果
	 * 
	 * @return Bitmap
	 * 
	 * */
	public Bitmap combineImgWithMask() {

		// Composes at bitmap size, because drawRegion has the bitmap's width and height;
		// mosaicBitmap is drawn over the source at the same origin. Returns null without a source.
		if (this.sourceBitmap != null) {
			int width = (int) this.drawRegion.width();
			int height = (int) this.drawRegion.height();

			Bitmap.Config config = Bitmap.Config.ARGB_8888;
			Bitmap result = Bitmap.createBitmap(width, height, config);
			Canvas canvas = new Canvas(result);

			// 清除画布
			result.eraseColor(Color.TRANSPARENT);
			canvas.drawBitmap(this.sourceBitmap, 0, 0, null);
			// 重绘马赛克效果
			if (this.mosaicBitmap != null) {
				canvas.drawBitmap(this.mosaicBitmap, 0, 0, null);
			}

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();

			return result;
		}

		return null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Lets ImageView handle the event first; returning true keeps the view receiving the rest
		// of each gesture whether or not drawing is enabled.
		super.dispatchTouchEvent(event);
		// 允许下绘画，忽略其他touch相关事件
		if (this.touchable) {
			this.onPathEvent(event.getAction(), (int) event.getX(), (int) event.getY());
		}

		return true;
	}

	/**
	 * Exports only the painted part of the original image, without the mosaic, as a cropped and
	 * framed bitmap.
	 */
	public Bitmap getDiyBitmap() {

		// 无画面
		if (this.sourceBitmap == null) {
			return null;
		}

		// 图片不能保存
		if (this.eraseMaskBitmap == null || this.activePaths.size() == 0) {
			// Null until at least one stroke has been completed.
			return null;
		}

		int bmpWidth = this.sourceBitmap.getWidth();
		int bmpHeight = this.sourceBitmap.getHeight();

		Path rectPath = new Path();
		for (DrawPath dpath : this.activePaths) {
			rectPath.addPath(dpath.path);
		}

		RectF bounds = new RectF();
		// Bounds follow the path points, not the stroke width, so the crop is the union box of the
		// finished strokes' center lines.
		rectPath.computeBounds(bounds, true);

		Bitmap resultBmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);

		Canvas canvas = new Canvas();
		canvas.setBitmap(resultBmp);

		// 用涂抹mask截取原图
		paint.setXfermode(null);
		canvas.drawBitmap(sourceBitmap, 0, 0, paint);
		// DST_IN keeps source pixels only where the stroke mask is opaque, leaving the rest
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(this.eraseMaskBitmap, 0, 0, paint);
		canvas.save();
		canvas.restore();

		Bitmap croppedBitmap = null;
		// At least 1, so createBitmap gets a valid size even for a single-point stroke.
		int w = Math.max(1, (int) bounds.width());
		int h = Math.max(1, (int) bounds.height());

		croppedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		canvas.setBitmap(croppedBitmap);

		Rect srcRec = new Rect((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
		Rect dstRect = new Rect(0, 0, w, h);
		canvas.drawBitmap(resultBmp, srcRec, dstRect, null);

		canvas.save();
		canvas.restore();

		// 宽度最大为400
		int targetWidth = w > 400 ? 400 : w;
		// Caps width at 400 and keeps the aspect ratio; e.g. an 800x300 crop gives ratio 0.5, a
		// 400x150 image, and a 440x190 result with the 20-pixel transparent margin on each side.
		float ratio = targetWidth / (float) w;
		// 缩放的比例
		Matrix matrix = new Matrix();
		matrix.postScale(ratio, ratio); // 长和宽放大缩小的比例
		croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight(),
				matrix, true);
		int frameMargin = 20;
		int tw = targetWidth + frameMargin * 2;
		int th = (int) (ratio * h) + frameMargin * 2;
		Bitmap framedBitmap = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
		Paint fPaint = new Paint();
		Canvas fCanvas = new Canvas();
		fCanvas.setBitmap(framedBitmap);
		// 清屏幕
		fCanvas.drawColor(Color.TRANSPARENT);
		fCanvas.drawBitmap(croppedBitmap, frameMargin, frameMargin, fPaint);

		return framedBitmap;
	}

	/**
	 * 是否绘制了线条
	 * 
	 * @return boolean
	 * 
	 * */
	public boolean judgeIsDrawPath() {

		// True once any stroke has been completed and not undone.
		if (this.activePaths != null && this.activePaths.size() > 0) {
			return true;
		} else {
			return false;

		}

	}

	/**
	 * Both layers are mapped from their full size into drawRegion, so the overlay lines up with
	 * the source pixel for pixel.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		if (this.sourceBitmap != null) {
			Rect r1;
			r1 = new Rect(0, 0, this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight());

			canvas.drawBitmap(this.sourceBitmap, r1, this.drawRegion, null);

			// 重绘马赛克效果
			if (this.mosaicBitmap != null) {
				Rect rect2;
				rect2 = new Rect(0, 0, this.mosaicBitmap.getWidth(), this.mosaicBitmap.getHeight());

				canvas.drawBitmap(this.mosaicBitmap, rect2, this.drawRegion, null);

			}

		}

		canvas.save();
		canvas.restore();
	}

	/**
	 * 初始化全局画笔以及涂抹状态位图 <br >
	 * */
	public void prepare() {
		// Needs setImageBitmap first, since initBmpMask reads drawRegion and sourceBitmap. Calling
		// it again starts new, empty history lists.
		this.path = new Path();
		this.initErasePaint();
		this.initBmpMask();
		this.drawnPaths = new ArrayList<DrawPath>();
		this.undonePaths = new ArrayList<DrawPath>();
		this.activePaths = new ArrayList<DrawPath>();
		this.setIsTouchable(true);
	}

	/**
	 * 重做
	 */
	public void redo() {
		// Moves the newest undone stroke back into the history and draws just that stroke on top
		// of the current mask.
		if (this.undonePaths != null && this.undonePaths.size() > 0) {
			DrawPath cpath = this.undonePaths.get(undonePaths.size() - 1);
			this.activePaths.add(cpath);

			this.undonePaths.remove(undonePaths.size() - 1);
			// 重新绘制
			this.updatePathMosaic(false, this.activePaths);
			this.invalidate();

		} else {
			ToasterHelper.showShort(context, "没有更多可恢复的步骤了", android.R.drawable.ic_dialog_info);
		}

	}

	// 保存bitmap到外部
	public boolean saveBitmap(Bitmap finalBitmap, String fileName) {
		// Writes a lossless PNG to the watermark directory path joined directly with fileName.
		// Returns true only when compress succeeded and the stream flushed and closed without an
		// exception.
		boolean bol = false;
		File file = new File(WaterMarkHelper.getWaterMarkFilePath() + fileName);
		FileOutputStream out;
		try {
			out = new FileOutputStream(file);
			boolean written = false;
			try {
				if (finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
					out.flush();
					written = true;
				}
			} finally {
				out.close();
			}
			bol = written;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bol;
	}

	/**
	 * 设置马赛克类型
	 * 
	 * @param mode
	 *            0:网格马赛克 1:颜色马赛克
	 */

	public void setEffectMode(int mode) {
		// Takes effect only when the mosaic layer is next built, in prepare or after uninit.
		this.effectMode = mode;
	}

	/**
	 * @param w
	 *            画笔大小
	 */

	public void setErasePaintStrokeWidth(int w) {
		// Applies to strokes begun after the call; earlier strokes keep their own width.
		this.eraseStrokeWidth = w;
	}

	/**
	 * drawRegion has the bitmap's own size, placed at the centered offsets, so the image is drawn
	 * unscaled. The bitmap must not be null.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		this.sourceBitmap = bm;
		this.computePointLeftAndTop();

		this.drawRegion = new RectF(this.offsetX, this.offsetY, this.offsetX + this.sourceBitmap.getWidth(),
				this.offsetY + this.sourceBitmap.getHeight());

		this.invalidate();

	}

	/**
	 * 设置view是否响应画笔事件
	 * 
	 * @param touchable
	 *            状态
	 * */
	public void setIsTouchable(boolean touchable) {
		this.touchable = touchable;
	}

	/**
	 * 橡皮擦
	 * 
	 * @param eraseMode
	 *            为false时开启橡皮擦功能
	 * 
	 * */
	public void switchEraseMode(boolean eraseMode) {
		// The flag is inverted: true turns erasing off and false turns it on, for strokes started
		// afterwards.
		if (eraseMode) {
			this.eraseMode = false;
		} else {
			this.eraseMode = true;
		}

	}

	/**
	 * 撤销
	 */
	// 将activePaths中的路径重绘到view中
	public void undo() {
		// Pops the newest finished stroke onto undonePaths and rebuilds the mask from scratch by
		// replaying the rest, which also brings back areas that an undone erase stroke had
		// cleared.
		if (this.activePaths != null && this.activePaths.size() > 0) {
			if (this.eraseMaskBitmap != null) {
				this.eraseMaskBitmap.recycle();
				this.eraseMaskBitmap = null;
			}
			DrawPath cpath = this.activePaths.get(this.activePaths.size() - 1);
			this.undonePaths.add(cpath);

			this.activePaths.remove(this.activePaths.size() - 1);

			this.updatePathMosaic(true, this.activePaths);
			this.invalidate();

		} else {
			ToasterHelper.showShort(context, "已经是初始状态了", android.R.drawable.ic_dialog_info);
		}
	}

	/**
	 * 清除内部Bitmap并清空路径记录
	 * */
	public void uninit() {

		// Recycles the three working bitmaps and empties all histories; sourceBitmap stays.
		if (this.maskBitmap != null) {
			this.maskBitmap.recycle();
			this.maskBitmap = null;
		}

		if (this.mosaicBitmap != null) {
			this.mosaicBitmap.recycle();
			this.mosaicBitmap = null;

		}
		if (this.eraseMaskBitmap != null) {
			this.eraseMaskBitmap.recycle();
			this.eraseMaskBitmap = null;

		}

		if (this.drawnPaths != null) {
			this.drawnPaths.clear();
		}

		if (this.undonePaths != null) {
			this.undonePaths.clear();
		}

		if (this.activePaths != null) {
			this.activePaths.clear();
		}
	}

	// 画笔路径类
	class DrawPath {
		/**
		 * Copy of eraseMode when the stroke started, so each stroke keeps erasing or drawing when
		 * it is replayed.
		 */
		private Boolean erase;
		Paint paint;
		Path path;
	}

}
