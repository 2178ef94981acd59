/*
 * Image view that replaces the scale type with its own matrix once a gesture arrives, scaling the
 * drawable by a clamped zoom and placing it centred plus a pan offset. Every touch goes to both a
 * pinch detector and a gesture detector. Pinch and double tap change the zoom through setZoom, and
 * drags change the pan. Both paths end in applyMatrix, which rebuilds the matrix from zoom and pan
 * each time.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Full-screen image view: pinch to zoom up to the maximum zoom, drag to pan, double tap to switch
 * between the original size and the double-tap scale.
 */
public class TouchImageView extends ImageView {
	private float maxZoom = 2.0f;
	private float maxScaleForDoubleTap = 2.0f;
	private float zoom = 1.0f;
	private float panX, panY;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The factor is relative to the previous scale event, so multiplying accumulates
				// the pinch. For example, zoom 1.5 times a factor of 1.6 asks for 2.4, which
				// setZoom cuts to the maximum of 2.
				setZoom(zoom * detector.getScaleFactor());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Any zoom other than exactly 1, including a pinched 1.3, jumps back to 1 rather
				// than on to the double-tap scale.
				setZoom(zoom == 1.0f ? maxScaleForDoubleTap : 1.0f);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// The detector reports distance as the previous point minus the new one, so
				// subtracting makes the image follow the finger; the pan has no bound and can move
				// the image out of sight.
				panX -= dx;
				panY -= dy;
				applyMatrix();
				return true;
			}
		});
	}

	void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	void setMaxScaleForDoubleTab(float scale) {
		maxScaleForDoubleTap = scale;
	}

	/** The zoom stays between 1 (the image as the scale type shows it) and the maximum zoom. */
	void setZoom(float zoom) {
		this.zoom = Math.max(1.0f, Math.min(maxZoom, zoom));
		// At the original size the pan is dropped, so the image comes back centred.
		if (this.zoom == 1.0f)
			panX = panY = 0;
		applyMatrix();
	}

	private void applyMatrix() {
		Drawable d = getDrawable();
		// Without a drawable nothing is placed, and the zoom and pan only show on a later call.
		if (d == null)
			return;
		float w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		Matrix m = new Matrix();
		m.postScale(zoom, zoom);
		// This centres the scaled image. With a view 1000 wide, an image 400 wide and zoom 2, the
		// x offset is (1000 - 800) / 2 = 100, plus panX.
		m.postTranslate((getWidth() - w * zoom) / 2 + panX, (getHeight() - h * zoom) / 2 + panY);
		// ImageView uses the image matrix only under the MATRIX scale type.
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(m);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Returning true keeps the rest of the gesture coming to this view, so the detectors see
		// whole pinches and drags.
		return true;
	}
}
