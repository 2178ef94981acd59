/*
 * Draws a stroked chevron pointing right, sized from a button's text size. Its color is either one
 * set through setColor or the button text color read when the drawable is built; resetColor goes
 * back to the latter.
 */
package com.jalnolix.mobiletogether.common;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.widget.Button;

@SuppressWarnings("deprecation")
class ButtonArrowDrawable extends Drawable
{	
	final Paint strokePaint;
	final Path arrowPath;
	final Button button;
	int defaultColor = -1;
	int color = -1;

	static final int UNSET = -1;

	ButtonArrowDrawable(Button button)
	{
		this.button = button;
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeJoin(Paint.Join.MITER);

		arrowPath = new Path();

		defaultColor = MobileTogetherActivityBase.s_m_ButtonTextColor;
	}

	@Override
	public void setAlpha(int alpha)
	{
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
	}

	@Override
	public int getOpacity() 
	{
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void draw(Canvas canvas) 
	{
		int width = getIntrinsicWidth();
		int height = getIntrinsicHeight();
		// A color equal to UNSET, including -1 passed to setColor, falls back to defaultColor.
		strokePaint.setColor(color != UNSET ? color : defaultColor);
		
		// Stroke thickness steps with size: a height of 24 gives 3, and any height from 30 up
		// gives 4.
		float strokeWidth = height<10 ? 1 : (height<20 ? 2 : (height<30 ? 3 : 4));
		strokePaint.setStrokeWidth(strokeWidth);

		arrowPath.reset();
		// The path runs from top-center to right-middle to bottom-center; height/2 is integer
		// division, so a height of 15 puts the tip at y=7.
		arrowPath.moveTo(0.5f*width, 0);
		arrowPath.lineTo(width, height/2);
		arrowPath.lineTo(0.5f*width, height);
		canvas.drawPath(arrowPath, strokePaint);
	}
	
	@Override
	public int getIntrinsicHeight() 
	{
		// Half the button's text size after truncation, e.g. 31.5px text gives 31/2 = 15.
		return (int)button.getTextSize() / 2;
	}
	
	@Override
	public int getIntrinsicWidth() 
	{
		return getIntrinsicHeight();
	}

	void setColor(int color) 
	{
		this.color = color;
	}

	void resetColor() 
	{
		this.color = UNSET;
	}
}
