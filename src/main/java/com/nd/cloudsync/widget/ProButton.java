package com.nd.cloudsync.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that shows the progress of the work it started: the part done (0 to 100) is filled
 * from the left under its text.
 */
public class ProButton extends Button {
	private static final int PROGRESS_COLOR = 0x6640a0e0;

	private final Paint mPaint = new Paint();
	private int mProgress = 0;

	public ProButton(Context context) {
		this(context, null);
	}

	public ProButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public ProButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint.setColor(PROGRESS_COLOR);
		mPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * @param progress
	 *            0 to 100; 0 shows no fill
	 */
	public void setProgress(int progress) {
		if (progress < 0) {
			progress = 0;
		} else if (progress > 100) {
			progress = 100;
		}
		if (mProgress != progress) {
			mProgress = progress;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The background is already drawn; the fill goes between it and the text.
		if (mProgress > 0) {
			canvas.drawRect(0, 0, getWidth() * mProgress / 100f, getHeight(), mPaint);
		}
		super.onDraw(canvas);
	}
}
