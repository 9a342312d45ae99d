package com.telroren.logipol.android.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

/**
 * Zone de signature : trace le doigt avec la couleur (id de ressource) et l'épaisseur données.
 * Elle remplace la zone déjà présente dans le conteneur, ce qui sert de réinitialisation.
 */
public class SketchSheetView extends View {

	private Paint paint = new Paint();
	private Path path = new Path();

	public SketchSheetView(Context context, RelativeLayout container, int colorResId, int strokeWidth) {
		super(context);
		container.removeAllViews();
		paint.setAntiAlias(true);
		paint.setColor(ContextCompat.getColor(context, colorResId));
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.moveTo(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			path.lineTo(event.getX(), event.getY());
			break;
		default:
			return false;
		}
		invalidate();
		return true;
	}
}
