package com.nd.cloudsync.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.nd.sms.R;

/**
 * A panel that is pulled down from the top of the screen. Its layout holds two children: the
 * handle (id panelHandle), always shown, and the content (id panelContent), hidden until the
 * panel opens. Pulling the handle down, or tapping it, opens the panel; pulling it up, or
 * tapping it again, closes it. The listener hears when the panel has opened or closed.
 * Attributes: animationDuration (ms), openedHandle and closedHandle (the handle's background in
 * each state).
 */
public class Panel extends LinearLayout {

	public static interface OnPanelListener {
		public void onPanelOpened(Panel panel);

		public void onPanelClosed(Panel panel);
	}

	private View mHandle;
	private View mContent;
	private boolean mOpened = false;
	private boolean mAnimating = false;
	private int mDuration;
	private Drawable mOpenedHandle;
	private Drawable mClosedHandle;
	private OnPanelListener mListener;

	private final int mTouchSlop;
	private float mDownY;
	private boolean mDragged;

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Panel);
		mDuration = a.getInteger(R.styleable.Panel_animationDuration, 300);
		mOpenedHandle = a.getDrawable(R.styleable.Panel_openedHandle);
		mClosedHandle = a.getDrawable(R.styleable.Panel_closedHandle);
		a.recycle();
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnPanelListener(OnPanelListener listener) {
		mListener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mHandle = findViewById(R.id.panelHandle);
		mContent = findViewById(R.id.panelContent);
		if (mHandle == null || mContent == null) {
			throw new IllegalStateException("Panel needs the children panelHandle and panelContent");
		}
		// The content opens above the handle, which stays at the panel's lower edge.
		removeView(mHandle);
		addView(mHandle);
		mContent.setVisibility(GONE);
		updateHandle();
		mHandle.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onHandleTouch(event);
			}
		});
	}

	private boolean onHandleTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			mDragged = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - mDownY;
			if (!mDragged && Math.abs(dy) > mTouchSlop) {
				mDragged = true;
				if (dy > 0 && !mOpened) {
					open();
				} else if (dy < 0 && mOpened) {
					close();
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!mDragged) {
				mHandle.performClick();
				if (mOpened) {
					close();
				} else {
					open();
				}
			}
			return true;
		default:
			return false;
		}
	}

	private void open() {
		if (mOpened || mAnimating) {
			return;
		}
		mOpened = true;
		mContent.setVisibility(VISIBLE);
		updateHandle();
		// Slides the content in from above its place; its height is known only once measured.
		mContent.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		animate(-mContent.getMeasuredHeight(), 0, new Runnable() {
			public void run() {
				if (mListener != null) {
					mListener.onPanelOpened(Panel.this);
				}
			}
		});
	}

	private void close() {
		if (!mOpened || mAnimating) {
			return;
		}
		mOpened = false;
		animate(0, -mContent.getHeight(), new Runnable() {
			public void run() {
				mContent.setVisibility(GONE);
				updateHandle();
				if (mListener != null) {
					mListener.onPanelClosed(Panel.this);
				}
			}
		});
	}

	private void animate(int fromY, int toY, final Runnable end) {
		TranslateAnimation animation = new TranslateAnimation(0, 0, fromY, toY);
		animation.setDuration(mDuration);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				mAnimating = false;
				end.run();
			}
		});
		mAnimating = true;
		startAnimation(animation);
	}

	private void updateHandle() {
		Drawable d = mOpened ? mOpenedHandle : mClosedHandle;
		if (d != null) {
			mHandle.setBackgroundDrawable(d);
		}
	}
}
