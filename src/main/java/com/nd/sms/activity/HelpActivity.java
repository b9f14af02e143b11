/*
 * Shows a sequence of four help images in one ImageView and steps through them on horizontal
 * flings, using a GestureDetector fed from the view's touch listener. mIndex holds the current
 * position. A left fling past the last image closes the screen, a right fling stops at the first,
 * and a touch held still for a moment closes the screen at once.
 */
package com.nd.sms.activity;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.nd.sms.R;
import com.nd.util.Log;

/**
 * 帮助界面
 *
 */
public class HelpActivity extends ThemeBaseActivity{
	protected static final String TAG = "HelpActivity";
	/** 帮助图片 */
	private int[] mImageRes = new int[] { R.drawable.help, R.drawable.help1, R.drawable.help2, R.drawable.help3 };
	
	private GestureDetector mGestureDetector;
	
	/** 滑动的针脚 */
	private int mIndex = 0;
	
	private ImageView mImageView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		
		mImageView = (ImageView)findViewById(R.id.help_images);
		// The detector's onDown returns false, so the long-clickable view's own touch handling
		// claims the down event, and later move and up events still reach this listener and the
		// detector.
		mImageView.setLongClickable(true);
		mGestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {

			private static final int SWIPE_MIN_DISTANCE = 120; // 小于这个值不足以被认定是在滑动
			private static final int SWIPE_THRESHOLD_VELOCITY = 200;// 确定是滑动时，手指滑动的速度point/s
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				boolean handled = false;
				// A left fling needs the finger to travel more than 120 pixels leftwards at over
				// 200 pixels per second horizontally; e.g. moving from x=400 to x=250 covers 150,
				// which is enough.
				if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Fling left
					Log.d(TAG, "ViewFlipper left");
					mIndex++;
					// With four images mIndex runs from 0 to 3; a left fling at 3 makes it 4 and
					// finishes the screen instead of reading past the array.
					if(mIndex <= mImageRes.length-1) {
						mImageView.setImageResource(mImageRes[mIndex]);
					}else {
						finish();
					}
					handled = true;
				}
				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Fling right
					Log.d(TAG, "ViewFlipper right");
					mIndex--;
					if(mIndex>=0) {
						mImageView.setImageResource(mImageRes[mIndex]);
					}else {
						// At the first image a right fling leaves mIndex at 0 and shows nothing
						// new.
						mIndex=0;
					}
					handled = true;
				}
				return handled ;
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
				finish();
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
				
			}
			
		});
		
		mImageView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent evt) {
				return mGestureDetector.onTouchEvent(evt);// 委托给Gesture检测
			}
		});
	}
}
