/*
 * Draws a row of tab labels with a draggable slider label on top. The constructor reads tab count,
 * sizes, colours and drawables from styled attributes, builds both layers in createView, and
 * records each tab's left edge in tabFlags. Dragging the slider shifts its left margin through
 * move, which picks the tab under the slider's centre. On release, doClickEvent either clicks that
 * tab's label, so listeners set through setTabOnClickListener run, or snaps the slider back.
 * setCurrentDrayTab with layout enabled moves the slider to a tab, animating only when firstTab is
 * set.
 */
package com.nd.sms.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DragTab extends FrameLayout {
	private LinearLayout mBottomLayout, mTopLayout;// 底部各项目，顶部区域
	private List<TextView> mListTextViews;// 底部个项目数据
	private int mBtnCount;// Tab项目数
	private int bottomWidth, betweenWidth; // 底部宽，顶部宽
	private int bottomHeight, betweenheight; // 底部高，顶部高
	private int padding;
	private int textSize, bottomTextColor, betweenTextColor;
	private Drawable bottomImages, betweenImages;
	private TextView between; // 顶部界面
	private int currentTab = 0; // 当前标签页
	/**
	 * move resets this to -1, which makes the next setCurrentDrayTab place the slider without
	 * animation.
	 */
	private int firstTab = -1; // 拖动开始时的标签，以判断拖动方向
	private int[] tabFlags; // 标签页标志
	private int direction = 0; // 1:向右,-1向左
	/**
	 * width is the slot width used for every tab position, firstX is the x of the last touch down,
	 * and tab is the tab picked by the latest drag.
	 */
	private int width, firstX, betweenLeft, betweenRight, tab, leftMargin,
			rightMargin;
	private boolean firstAnimation = false;

	public DragTab(Context context) {
		super(context);
	}

	public DragTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.DragTab);
		// Attributes are read by index from the DragTab styleable. The fallbacks are 2 tabs, 90 by
		// 45 pixel tabs and slider, no padding, text size 14 and black text.
		mBtnCount = a.getInteger(0, 2);
		bottomWidth = a.getDimensionPixelSize(1,
				90);
		bottomHeight = a.getDimensionPixelSize(
				2, 45);
		betweenWidth = a.getDimensionPixelSize(
				3, 90);
		betweenheight = a.getDimensionPixelSize(
				4, 45);
		padding = a.getDimensionPixelSize(5, 0);
		textSize = a.getDimensionPixelSize(6, 14);
		bottomTextColor = a.getInteger(7,
				Color.BLACK);
		betweenTextColor = a.getInteger(8,
				Color.BLACK);
		bottomImages = a.getDrawable(9);
		betweenImages = a.getDrawable(10);
		// Slider positions are multiples of the bottom tab width.
		width = bottomWidth;
		tabFlags = new int[mBtnCount];
		createView(context);
		a.recycle();
	}

	private void createView(Context context) {
		mListTextViews = new ArrayList<TextView>();
		TextView tv;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mBottomLayout = new LinearLayout(context);
		mBottomLayout.setOrientation(LinearLayout.HORIZONTAL);
		mBottomLayout.setGravity(Gravity.CENTER);
		for ( int i = 0; i < mBtnCount; i++) {
			tv = new TextView(context);
			tv.setWidth(bottomWidth);
			tv.setHeight(bottomHeight);
			// Every tab except the last gets right padding.
			if (i != mBtnCount - 1)
				tv.setPadding(0, 0, padding, 0);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(textSize);
			tv.setTextColor(bottomTextColor);
			mBottomLayout.addView(tv);
			mListTextViews.add(tv);
		}

		mTopLayout = new LinearLayout(context);
		mTopLayout.setOrientation(LinearLayout.HORIZONTAL);
		// The 2-pixel left padding set here is subtracted in move when turning the slider's
		// position into a margin.
		mTopLayout.setPadding(2, 2, 0, 0);
		between = new TextView(context);
		between.setWidth(betweenWidth);
		between.setHeight(betweenheight);
		between.setTextSize(textSize);
		between.setTextColor(betweenTextColor);
		between.setBackgroundDrawable(betweenImages);
		between.setGravity(Gravity.CENTER);
		mTopLayout.addView(between);

		addView(mBottomLayout);
		addView(mTopLayout);

		for ( int i = 0; i < mBtnCount; i++) {
			// Left edge of tab i relative to the first tab; with width 90 and three tabs these are
			// 0, 90 and 180.
			tabFlags[i] = width * i;
		}
		between.setOnTouchListener(betweenTouchListener);
	}

	public int getCurrentDrayTab() {
		return currentTab;
	}

	public void setCurrentDrayTab(int curTab) {
		setCurrentDrayTab(curTab, false);
	}

	public void setBetweenText(int redId) {
		// Ids of 0 or less are ignored.
		if(redId>0){
			between.setText(redId);
		}
	}
	
	public void setBetweenText(String text) {
		// Null or empty text is ignored, and the current slider label stays.
		if(text!=null&&text.length()!=0){
			between.setText(text);
		}
	}
	
	public List<TextView> getTextViews() {
		return mListTextViews;
	}

	private void move(int scape) {
		firstTab = -1;
		firstAnimation = false;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) between
				.getLayoutParams();
		betweenLeft = between.getLeft() - mTopLayout.getPaddingLeft();
		betweenRight = between.getRight();
		// Both candidate edges are the slider's current edges shifted by the drag offset.
		leftMargin = betweenLeft + scape;
		rightMargin = betweenRight + scape;
		// Past either edge of the bottom row the slider is clamped there, and tab keeps its
		// earlier value.
		if (leftMargin < mBottomLayout.getLeft()) {
			lp.leftMargin = mBottomLayout.getLeft();
		} else if (rightMargin > mBottomLayout.getRight()) {
			lp.leftMargin = mBottomLayout.getRight() - width;
		} else {
			lp.leftMargin = leftMargin;
			for ( int i = 0; i < mBtnCount; i++) {
				// Picks the last tab whose left edge lies left of the slider centre; with width 90
				// and a margin of 100 the centre is 145, which passes 0 and 90 but not 180, so tab
				// becomes 1.
				if (leftMargin + width / 2 > tabFlags[i]) {
					tab = i;
				}
			}
		}
		// With false only the slider label changes; the current tab and its layout stay as they
		// were.
		setCurrentDrayTab(tab, false);
		between.setLayoutParams(lp);
	}

	/**
	 * 设置当前拉动的TAB位置
	 * 
	 * @param curTab
	 * @param isSetLayoutParams
	 *            in false is not layoutParams
	 */
	public void setCurrentDrayTab(int curTab, boolean isSetLayoutParams) {
		// curTab must be a valid index into the bottom labels.
		between.setText(mListTextViews.get(curTab).getText());
		if (isSetLayoutParams) {
			int numTab;
			if (currentTab > curTab) {
				direction = -1;
			} else if (currentTab < curTab) {
				direction = 1;
			} else {
				direction = 0;
			}
			// numTab is the tab distance, so moving from tab 0 to tab 2 with width 90 animates by
			// 180 pixels.
			numTab = Math.abs(currentTab - curTab);
			currentTab = curTab;
			// After a drag firstTab is -1, so the margin is set directly. Otherwise the top layout
			// is animated, and onAnimationEnd sets the final margin.
			if (firstTab != -1) { 
				if (direction == 1) {
					Log.v("***","right");
					animationStart(direction, 0, width * numTab);
				}
				if (direction == -1) {
					Log.v("***", "left");
					
					animationStart(direction, 0, -width * numTab);
				}
			}else {
			 
				setLayoutParams(width * currentTab);
			

			}
			 
			firstTab = currentTab;
		}
	}

	private void doClickEvent(int tab) {
		if (tab != currentTab) {
			// A different tab is reached by clicking its label, which leaves the move to that
			// label's listener; the same tab snaps the slider back to its slot.
			mListTextViews.get(tab).performClick();
		}else {
			currentTab = tab;
			setLayoutParams(width * currentTab);
		}
	}

	private void setLayoutParams(int leftMargin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) between
				.getLayoutParams();
		lp.leftMargin = leftMargin;
		between.setLayoutParams(lp);
	}

	/**
	 * 设置底部TAB项的click事件
	 * 
	 * @param listener
	 * @param tabNum
	 */
	public void setTabOnClickListener(OnClickListener listener,
			 int tabNum) {
		if (listener != null) {
			 
				if (tabNum >= 0 && tabNum < mBtnCount)
				mListTextViews.get(tabNum)
							.setOnClickListener(listener);
			 
		}
	}

	private OnTouchListener betweenTouchListener = new OnTouchListener() {
		 public boolean onTouch(View v, MotionEvent ev) {
			int action = ev.getAction();
			int moveX = ( int) ev.getX();
			// The offset is measured from the last down x and is used only on move events.
			int scape = moveX - firstX;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				
				firstX = ( int) ev.getX();
			 
				break;
			case MotionEvent.ACTION_MOVE:
			 
				move(scape);
				break;
			case MotionEvent.ACTION_UP:
			 
				doClickEvent(tab);
				// Recording currentTab here lets later setCurrentDrayTab calls animate.
				firstTab = currentTab;
				break;
			default:
				break;
			}

			return true;
		}

	};

	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		public void onAnimationEnd(Animation animation) {
			 // Sets the final margin once the translation ends, because the animation moves only
			 // the drawn image.
			 setLayoutParams(width*currentTab);
		}

		public void onAnimationRepeat(Animation animation) {

		}

		public void onAnimationStart(Animation animation) {

		}

	};
	private void animationStart(int direction, int start, int end) {

		 TranslateAnimation trans = null;
		if (direction == 1) {
			trans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.ABSOLUTE, end, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
		}
		if (direction == -1) {
			trans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.ABSOLUTE, end, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
		}
		trans.setAnimationListener(animationListener);
		// Fill-before is off and the duration is 500 ms; the translation applies to the slider's
		// parent, the top layout.
		trans.setFillBefore(false);
		trans.setDuration(500);
		((View) between.getParent()).startAnimation(trans);
	}

}
