/*
 * An ImageView that records finger strokes twice. One copy is in view coordinates and is painted
 * on screen in each onDraw. The other is scaled to the bitmap's width and burned into an editable
 * copy of the bitmap given to setBitmap. Each touch-down adds one entry to both stroke lists, so
 * the last entry of each is the stroke in progress. originalBitmap is kept so that undo and reset
 * can recopy it and replay the remaining scaled strokes; getBitmap returns the annotated copy.
 */
package com.telroren.logipol.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class DrawView extends ImageView {

	private int color = Color.parseColor("#FF0000");
	private Canvas myCanvas;
	private int width = 10;

	/**
	 * Screen strokes; holderResultList holds the same strokes in bitmap pixels.
	 */
	private List<Holder> holderList = new ArrayList<>();
	private List<Holder> holderResultList = new ArrayList<>();

	private Bitmap bitmap;
	private Bitmap originalBitmap;

	public DrawView(Context context) {
		super(context);
		init();
	}

	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DrawView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Each list starts with one empty stroke.
		holderList.add(new Holder(color, width));
		holderResultList.add(new Holder(color, width));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The bitmap canvas is bound lazily because setBitmap clears it.
		if ((myCanvas == null) && (bitmap != null)) {
			myCanvas = new Canvas();
			myCanvas.setBitmap(bitmap);
		}

		for (Holder holder : holderList) {
			canvas.drawPath(holder.path, holder.paint);
		}

		// Each frame repaints all scaled strokes onto the bitmap at the same positions.
		for (Holder holder : holderResultList) {

			if (myCanvas != null) {
				myCanvas.drawPath(holder.path, holder.paint);
			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float touchX = event.getX();
		float touchY = event.getY();

		// scale from view coordinates to bitmap coordinates
		float ratio = (bitmap != null) ? (float) bitmap.getWidth() / getWidth() : 1f;

		// With a 2000-pixel-wide bitmap in a 500-pixel-wide view, ratio is 4: a touch at (100, 50)
		// is stored as (400, 200) and a width of 10 becomes 40. The horizontal ratio scales both
		// axes.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new stroke takes the color and width in force at touch-down, so setBrushColor and
			// setWidth affect only later strokes.
			holderList.add(new Holder(color, width));
			holderList.get(holderList.size() - 1).path.moveTo(touchX, touchY);

			holderResultList.add(new Holder(color, width * ratio));
			holderResultList.get(holderResultList.size() - 1).path.moveTo(touchX * ratio, touchY * ratio);
			return true;
		case MotionEvent.ACTION_MOVE:
			holderList.get(holderList.size() - 1).path.lineTo(touchX, touchY);
			holderResultList.get(holderResultList.size() - 1).path.lineTo(touchX * ratio, touchY * ratio);
			break;
		// Lifting the finger ends the stroke; only a redraw is requested.
		case MotionEvent.ACTION_UP:
			break;
		default:
			// Other actions are not consumed.
			return false;
		}

		invalidate();
		return true;
	}

	public void setBrushColor(int color) {
		this.color = color;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void resetLastPath() {
		// Drops the newest stroke from both lists, then rebuilds the bitmap from the original so
		// the removed stroke also leaves the image.
		if (holderList.size() > 0) {
			holderList.remove(holderList.size() - 1);
		}
		if (holderResultList.size() > 0) {
			holderResultList.remove(holderResultList.size() - 1);
		}
		invalidate();
		redrawBitmap();
	}

	public void resetPaths() {
		// The empty starting strokes from init are not restored.
		holderList = new ArrayList<>();
		holderResultList = new ArrayList<>();
		invalidate();
		if (originalBitmap != null) {
			redrawBitmap();
		}
	}

	private void redrawBitmap() {
		// Recopies the original, which discards every stroke burned so far, then replays the
		// strokes still listed.
		setBitmap(originalBitmap);
		if ((myCanvas == null) && (bitmap != null)) {
			myCanvas = new Canvas();
			myCanvas.setBitmap(bitmap);
		}
		for (Holder holder : holderResultList) {
			if (myCanvas != null) {
				myCanvas.drawPath(holder.path, holder.paint);
			}
		}
	}

	public void setBitmap(Bitmap bitmap) {
		this.originalBitmap = bitmap;
		// A mutable ARGB_8888 copy, so strokes never touch the caller's bitmap; clearing myCanvas
		// makes the next draw bind to this copy.
		this.bitmap = Bitmap.createBitmap(bitmap).copy(Bitmap.Config.ARGB_8888, true);
		myCanvas = null;
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}

	private class Holder {
		Path path = new Path();
		Paint paint;

		Holder(int penColor, float width) {
			paint = new Paint();
			// A hard-edged stroke outline with round joins and caps.
			paint.setDither(false);
			paint.setAntiAlias(false);
			paint.setStrokeWidth(width);
			paint.setColor(penColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
		}
	}
}
