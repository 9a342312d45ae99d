package com.telroren.logipol.android.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView affichant l'image centrée en entier, agrandie (jusqu'à ZOOM_MAX) en pinçant et
 * déplacée au doigt une fois agrandie.
 */
public class ZoomableImageView extends ImageView {

	private static final float ZOOM_MAX = 4f;

	private ScaleGestureDetector scaleDetector;
	private float zoom = 1f;
	private float dernierX, dernierY;
	private int dernierNbDoigts;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if (getDrawable() == null) {
					return true;
				}
				float facteur = Math.max(1f, Math.min(ZOOM_MAX, zoom * detector.getScaleFactor())) / zoom;
				zoom *= facteur;
				Matrix matrice = new Matrix(getImageMatrix());
				matrice.postScale(facteur, facteur, detector.getFocusX(), detector.getFocusY());
				recadre(matrice);
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		ajuste();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		ajuste();
	}

	/** Image entière centrée dans la vue, sans agrandissement */
	private void ajuste() {
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0) {
			return;
		}
		Matrix matrice = new Matrix();
		matrice.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		zoom = 1f;
		setImageMatrix(matrice);
	}

	/** Centre l'image plus petite que la vue, sinon l'empêche de laisser un bord vide */
	private void recadre(Matrix matrice) {
		RectF r = new RectF(getDrawable().getBounds());
		matrice.mapRect(r);
		float dx = r.width() <= getWidth() ? getWidth() / 2f - r.centerX() : (r.left > 0 ? -r.left : Math.max(0, getWidth() - r.right));
		float dy = r.height() <= getHeight() ? getHeight() / 2f - r.centerY() : (r.top > 0 ? -r.top : Math.max(0, getHeight() - r.bottom));
		matrice.postTranslate(dx, dy);
		setImageMatrix(matrice);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// Centre des doigts posés ; le déplacement n'est appliqué que si leur nombre n'a pas changé
		float x = 0, y = 0;
		int nbDoigts = event.getPointerCount();
		for (int i = 0; i < nbDoigts; i++) {
			x += event.getX(i) / nbDoigts;
			y += event.getY(i) / nbDoigts;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && nbDoigts == dernierNbDoigts && getDrawable() != null) {
			Matrix matrice = new Matrix(getImageMatrix());
			matrice.postTranslate(x - dernierX, y - dernierY);
			recadre(matrice);
		}
		dernierX = x;
		dernierY = y;
		dernierNbDoigts = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? 0 : nbDoigts;
		// Image agrandie : le parent (slider) ne doit pas intercepter le déplacement
		getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
		return true;
	}
}
