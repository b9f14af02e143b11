/*
 * Slides a content child in or out by stepping its top margin each time a handle child is clicked.
 * The constructor reads the two child ids and the timing attributes, and onFinishInflate resolves
 * the children. The first click measures the content and derives a step size and a step count.
 * Each click queues all of its frames at once on a SlidingHandler, and each frame moves the margin
 * one step, between minus the content height and 0.
 */
package com.nd.sms.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nd.sms.R;

public class TwoViewSlider extends LinearLayout {
	private int slideTimes;
	private static final int MSG_ANIMATE = 1000;
	private Handler mHandler;
	private long mCurrentAnimationTime;
	private int animateDuration;
	private int frameDuration;
	/**
	 * Starts positive so that the first click measures the content; computeSliderTimes then makes
	 * it minus the content height.
	 */
	private int marginTop = 1;
	
	private int mPerSlideDistence;
	private int movePerHeight;
	private static final int ANIMATION_FRAME_DURATION = 1000 / 60;

	private View mHandle;
	private View mContent;
	private int mHandleId;
	private int mContentId;
	private boolean isShrink;
	private OnAnimationListener listener;
	private HandleClickListener handleClickListener;

	public TwoViewSlider(Context context) {
		super(context);
	}

	public TwoViewSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.TwoViewSlider);
		// Indices 0 to 3 are the handle id, content id, duration (default 400) and frame length
		// (default 16); a missing id makes construction fail.
		int handle = array.getResourceId(0, 0);
		if (handle == 0) {
			throw new IllegalArgumentException(
					"The handle attribute is required and must refer to a valid child.");
		}

		int content = array.getResourceId(1, 0);
		if (content == 0) {
			throw new IllegalArgumentException(
					"The content attribute is required and must refer to a valid child.");
		}

		animateDuration = array.getInteger(2, 400);
		frameDuration = array.getInteger(3, 16);
		mHandleId = handle;
		mContentId = content;
		isShrink = false;
		array.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}

	public void initView() {
		mHandle = findViewById(mHandleId);
		if (mHandle == null) {
			throw new IllegalArgumentException(
					"The handle attribute is must refer to an existing child.");
		}
		if (handleClickListener == null) {
			handleClickListener = new HandleClickListener();
		}
		mHandle.setOnClickListener(handleClickListener);

		mContent = findViewById(mContentId);
		if (mContent == null) {
			throw new IllegalArgumentException(
					"The content attribute is must refer to an existing child.");
		}
	}

	
	/**
	 * For example, 400/16 gives 25 frames. A content height of 110 gives a step of 4, but 110 -
	 * 100 = 10 exceeds 4, so the step becomes 5 and the frames become 110/5 = 22. A nonzero
	 * remainder would add one frame for a partial final step.
	 */
	public void computeSliderTimes(){
		if (marginTop > 0) {
			slideTimes = animateDuration / frameDuration;
			mPerSlideDistence = Math.abs(marginTop / slideTimes);
			if (marginTop - (mPerSlideDistence * slideTimes) > mPerSlideDistence ) {
				mPerSlideDistence++;
				slideTimes = marginTop / mPerSlideDistence;
			}
			if(marginTop%mPerSlideDistence != 0){
				++slideTimes;
			}
			// From now on marginTop holds the hidden (negative) top margin.
			marginTop = -marginTop;
		}
	
	}
	
	class HandleClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (marginTop > 0) {
				measureView(mContent);
				marginTop = mContent.getMeasuredHeight();
				computeSliderTimes();
			}
			boolean isContinute;
			if (listener != null) {
				// Returning false stops the click after measuring, but before any margin,
				// visibility or direction change.
				isContinute = listener.OnPreOpenAnimat();
				if (!isContinute) {
					return;
				}
			}

			if (mHandler == null) {
				mHandler = new SlidingHandler();
			}
			// Pending frames are dropped, so a click during an animation reverses it instead of
			// mixing two directions.
			mHandler.removeMessages(MSG_ANIMATE);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContent
					.getLayoutParams();

			// When isShrink is false, the content starts fully hidden at the negative margin, is
			// made visible and steps down to 0; otherwise it starts at 0 and steps back up.
			if (!isShrink) {
				movePerHeight = mPerSlideDistence;
				lp.topMargin = marginTop;
				mContent.setVisibility(View.VISIBLE);
			} else {
				movePerHeight = -mPerSlideDistence;
				lp.topMargin = 0;
			}
			mContent.setLayoutParams(lp);
			isShrink = !isShrink;
			long now = SystemClock.uptimeMillis();
			mCurrentAnimationTime = now;
			// Frames are queued at frameDuration spacing from the current uptime, so the listener
			// call below runs before the first frame moves anything.
			for(int i = 0; i < slideTimes; ++i){
				mCurrentAnimationTime += frameDuration;
				mHandler.sendMessageAtTime(
						mHandler.obtainMessage(MSG_ANIMATE),
						mCurrentAnimationTime);
			}
			if (listener != null) {
				listener.OnAfterOpenAnimat(TwoViewSlider.this);
			}

		}

	}

	class SlidingHandler extends Handler {
		@Override
		public void handleMessage(Message m) {
			switch (m.what) {
			case MSG_ANIMATE:
				doAnimation();

				break;

			default:
				break;
			}

		}
	}

	/**
	 * Clamps a margin that passed 0 when opening, or passed marginTop when closing, before
	 * stepping again. A step stops at 0 or marginTop, so the last frame ends there.
	 */
	public void doAnimation() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContent
				.getLayoutParams();
		if (movePerHeight > 0 && lp.topMargin > 0) {
			lp.topMargin = 0;
		} else {
			if (movePerHeight < 0 && lp.topMargin < marginTop) {
				lp.topMargin = marginTop;
			} else {
				lp.topMargin = Math.max(marginTop, Math.min(0, lp.topMargin + movePerHeight));
			}
			mContent.setLayoutParams(lp);
		}
	}

	/**
	 * Cancels queued frames and hides the content at once; clearing isShrink makes the next click
	 * open.
	 */
	public void close() {
		 if(mHandler != null){
		    mHandler.removeMessages(MSG_ANIMATE);
		 }
		mContent.setVisibility(View.GONE);
		isShrink = false;

	}

	public void setState(boolean isShrink) {
		this.isShrink = isShrink;
	}

	public boolean getState() {
		return isShrink;
	}

	/**
	 * Width comes from the child's own layout width with no parent bound; height is exact for a
	 * positive fixed height, otherwise unbounded, so the measured height is the natural content
	 * height.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	public void setOnAnimationListener(OnAnimationListener oal) {
		listener = oal;
	}

	public interface OnAnimationListener {
		public boolean OnPreOpenAnimat();

		public void OnAfterOpenAnimat(TwoViewSlider slider);
	}
}
