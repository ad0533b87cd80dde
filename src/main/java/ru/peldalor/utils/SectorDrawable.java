/*
 * Draws a pie-slice part of a bitmap: the bitmap is stretched over the bounds through a shader,
 * and only the wedge between the start and sweep angles is filled. onBoundsChange rebuilds the
 * shader matrix and the wedge path, so nothing is drawn until bounds are set.
 */
package ru.peldalor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class SectorDrawable extends Drawable {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();
    private final Path mPath = new Path();
    /**
     * Set as the paint's shader, so the path is filled with bitmap pixels; CLAMP repeats edge
     * pixels beyond the bitmap.
     */
    private final Shader mShader;
    private final RectF mSrcRect = new RectF();
    private final RectF mDstRect = new RectF();

    private float sweepAngle;
    private float startAngle;
    private float offset_x;
    private float offset_y;

    public SectorDrawable(Bitmap bitmap) {
        mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint.setShader(mShader);
        mSrcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public SectorDrawable(Bitmap bitmap, float _startAngle, float _sweepAngle, float _offset_x, float _offset_y) {
        this(bitmap);
        startAngle = _startAngle;
        sweepAngle = _sweepAngle;
        offset_x = _offset_x;
        offset_y = _offset_y;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        updateMatrix(bounds);

        updatePath();
    }

    private void updateMatrix(Rect bounds) {
        mDstRect.set(bounds);
        // FILL scales each axis separately, so a 100x50 bitmap in 200x200 bounds is stretched 2x
        // and 4x rather than kept at its aspect ratio.
        mMatrix.setRectToRect(mSrcRect, mDstRect, Matrix.ScaleToFit.FILL);
        mShader.setLocalMatrix(mMatrix);
    }

    private void updatePath() {
        Rect bounds = getBounds();
        // The oval loses offset_x on the right and offset_y at the bottom, which moves its centre
        // by half of each. For example, bounds 0..200 with offset_x 20 give an oval spanning
        // 0..180 and a centre of 90 = 100 - 10.
        float centerX = bounds.exactCenterX() - offset_x / 2;
        float centerY = bounds.exactCenterY() - offset_y / 2;

        mPath.reset();
        RectF wrap = new RectF(mDstRect.left, mDstRect.top, mDstRect.right - offset_x, mDstRect.bottom - offset_y);

        mPath.moveTo(centerX, centerY);
        // addArc starts its own contour, so lineTo joins the arc's end to the centre and the fill
        // closes back to the arc start, giving a wedge. Angles are in degrees, with 0 at three
        // o'clock and positive values clockwise.
        mPath.addArc(wrap, startAngle, sweepAngle);
        mPath.lineTo(centerX, centerY);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        throw new UnsupportedOperationException("Not implemented.");
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }
}
