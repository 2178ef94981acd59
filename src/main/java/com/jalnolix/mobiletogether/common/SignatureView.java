/*
 * Records a finger stroke as a Path drawn over a bitmap. On lift or cancel, it scales the path
 * from view size to bitmap size, draws it into a copy of the bitmap, sends the PNG bytes to the
 * API for documentId, and shows the copy. Stroke color and anti-aliasing are read from the style
 * at each touch-down, and the background color when a bitmap is created. setBitmap recycles the
 * previous bitmap and resets the path, so each finished stroke is baked into the bitmap and not
 * drawn again live.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class SignatureView extends ScaledImageView {

    private final Paint                       strokePaint;

    private final Path                        strokePath      = new Path();

    private Bitmap                            bitmap;

    /**
     * Kept from the last stroke, or gray, when the style gives no color.
     */
    int strokeColor = Color.GRAY;

    boolean antiAlias = false;

    /**
     * When false, touches are still consumed but draw nothing.
     */
    boolean drawingEnabled = true;

    final boolean keepAspect;

    final long documentId;

    /**
     * The context must be the working activity, since replaceBitmap asks it for the background
     * color; replaceBitmap runs before strokePaint is created and only needs strokePath, which is
     * already set.
     */
    SignatureView(boolean keepAspect, Context context, long documentId, int width, int height) {
        super(context);

        this.keepAspect = keepAspect;
        this.documentId = documentId;

        replaceBitmap(width, height);

        strokePaint = new Paint();
        // Set draw/paint options
        strokePaint.setDither(false);
        strokePaint.setStrokeWidth(1);
        strokePaint.setStyle(Paint.Style.STROKE);

        setDrawingCacheEnabled(true);
    }

    @Override
    MobileTogetherWorkingActivity getActivity() {
        return (MobileTogetherWorkingActivity) getContext();
    }

    /**
     * Resets drawing path
     */
    void resetPath() {
        strokePath.reset();
    }

    /**
     * Retrieves the bitmap holding the signature
     *
     * @return A {@link Bitmap}
     */
    Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Saves the signature to the bitmap
     */
    void saveSignature() {
        // The stroke is drawn onto a mutable copy of the bitmap, so the current bitmap stays valid
        // until setBitmap recycles it.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas signatureCanvas = new Canvas(result);

        // true scales the view-space path to bitmap pixels.
        drawStroke(signatureCanvas, true);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // On compression failure nothing is sent, but the copy still replaces the bitmap below.
        if (!result.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
            MobileTogetherActivityBase.LogE("MobileTogetherWorkingActivity", "StoreToXml: Compression failed");
        } else {
            // The bytes are taken before close; closing a ByteArrayOutputStream has no effect on
            // its contents.
            byte[] buffer = stream.toByteArray();
            try {
                stream.close();
            } catch (IOException e) {
                MobileTogetherActivityBase.LogE("MobileTogetherWorkingActivity", "StoreToXml: Closing the stream failed");
            }

            final MobileTogetherWorkingActivity activity = getActivity();
            activity.applyApiResult(activity.GetApi().setImageValue(buffer, documentId));
        }

        // Recycles the old bitmap and resets the path, so onDraw no longer draws this stroke on
        // top.
        setBitmap(result);
        setImageBitmap(result);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The live stroke is drawn in view coordinates above the image super has drawn.
        drawStroke(canvas, false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With keepAspect, measureImage sizes the view from the bitmap; if it returns false, the
        // default measure is used.
        if (!keepAspect || !measureImage(widthMeasureSpec, heightMeasureSpec, bitmap.getWidth(), bitmap.getHeight(), documentId)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawingEnabled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    MobileTogetherActivityBase base = getActivity();

                    // Static scratch array shared with other callers.
                    final int[] color = MobileTogetherWorkingActivity.colorBuffer;
                    if (!base.GetApi().getHasStyleValueColor(documentId, 16, color)) {
                        MobileTogetherActivityBase.LogE("MobileTogetherWorkingActivity", "Signature: No color set");
                    } else {
                        strokeColor = MobileTogetherActivityBase.GetColorFromRGB(color);
                    }

                    final boolean[] options = MobileTogetherWorkingActivity.boolScratch;
                    if (base.GetApi().getHasStyleValueBool(documentId, 61, options)) {
                        // Changed only when the style supplies the option; otherwise the earlier
                        // value stays.
                        antiAlias = options[0];
                    }
                    // Starts a new subpath at the touch point.
                    strokePath.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    addPoint(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // The lift point is added before saving, so the stroke ends where the finger
                    // left.
                    addPoint(event.getX(), event.getY());

                    saveSignature();
                    break;
            }
        }

        // true keeps this view receiving the rest of the gesture, even while drawing is disabled.
        return true;
    }

    void addPoint(float x, float y) {
        MobileTogetherActivityBase.LogE("MobileTogetherWorkingActivity", "Signature: Draw to view pos " + x + " / " + y);
        strokePath.lineTo(x, y);
        invalidate();
    }

    /**
     * A live stroke is drawn as is. A complete stroke is drawn from a copy scaled by bitmap size
     * over view size, so strokePath stays in view coordinates. For example, a 600x300 bitmap in a
     * 300x150 view maps (10,20) to (20,40).
     */
    void drawStroke(Canvas canvas, boolean completeStroke) {
        Matrix translation = null;
        if (completeStroke) {
            translation = new Matrix();
            translation.setScale(
                    (float) bitmap.getWidth() / (float) this.getWidth(),
                    (float) bitmap.getHeight() / (float) this.getHeight());
        }

        strokePaint.setColor(strokeColor);
        strokePaint.setAntiAlias(antiAlias);

        if (!completeStroke) {
            canvas.drawPath(strokePath, strokePaint);
        } else {
            final Path path = new Path(strokePath);
            path.transform(translation);
            canvas.drawPath(path, strokePaint);
        }
    }

    /**
     * A new ARGB bitmap is filled with the style background color; without one, it stays
     * transparent. The image shown is not changed here.
     */
    void replaceBitmap(int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        MobileTogetherActivityBase base = getActivity();
        final int[] color = MobileTogetherWorkingActivity.colorBuffer;
        if (!base.GetApi().getHasStyleValueColor(documentId, 18, color)) {
            MobileTogetherActivityBase.LogE("MobileTogetherWorkingActivity", "ReplaceBitmap: Signature background color not set");
        } else {
            result.eraseColor(MobileTogetherActivityBase.GetColorFromRGB(color));
        }
        setBitmap(result);
    }

    /**
     * The previous bitmap is recycled, so a bitmap returned earlier by getBitmap must not be used
     * after this call.
     */
    void setBitmap(Bitmap value) {
        if (null != bitmap) {
            bitmap.recycle();
        }

        bitmap = value;

        resetPath();
    }
}
