/*
 * A progress bar that draws its current progress as white, 30-pixel "N%" text centred over the
 * bar. setProgress rebuilds the caption string and onDraw measures and centres it on each draw, so
 * the caption stays empty until setProgress is first called.
 */
package org.elmetra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressBarWithCaption extends ProgressBar {
	private String mCaption = "";
	private Paint mPaint = null;
	private Rect mCaptionBound = new Rect();

	public ProgressBarWithCaption(Context context) {
		super(context);
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(30f);
	}

	public ProgressBarWithCaption(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(30f);
	}

	public ProgressBarWithCaption(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(30f);
	}

	@Override
	public synchronized void setProgress(int progress) {
		// The caption is the raw progress value followed by "%", so it matches a true percentage
		// only when the bar's maximum is 100.
		mCaption = progress + "%";
		super.setProgress(progress);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		mPaint.getTextBounds(mCaption, 0, mCaption.length(), mCaptionBound);
		// Text bounds are measured from the baseline, so the top of the text is negative: with
		// width 200 and height 40, bounds centerX 30 and centerY -11 give x=70 and baseline y=31.
		int x = getWidth() / 2 - mCaptionBound.centerX();
		int y = getHeight() / 2 - mCaptionBound.centerY();

		canvas.drawText(mCaption, x, y, mPaint);
	}
}
