/*
 * Implements pull-to-refresh for a vertical LinearLayout. A header view is placed as the first
 * child with a negative top margin so it stays hidden, and dragging down on the content pushes
 * that margin toward zero. onInterceptTouchEvent takes over the gesture only when the content
 * child is at its top, and onTouchEvent then grows the margin in damped steps. On release, fling()
 * either animates to a fully shown header and calls the listener, or slides the header back. All
 * animation runs through the shared Scroller, which computeScroll turns into new top margins frame
 * by frame, and lastY is shared by both touch handlers so deltas carry across the hand-off.
 */
package com.nd.sms.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Scroller;

import com.nd.sms.R;
import com.nd.util.Log;

public class RefreshableView extends LinearLayout {
	public interface RefreshListener {
		public void onRefresh(RefreshableView view);
	}

	private static final String TAG = "LILITH";

	/**
	 * Resting top margin of the header in pixels. Its negation is also the header height, so at
	 * -60 the header sits exactly above the visible area and at 0 it is fully shown.
	 */
	private int refreshTargetTop = -60;
	private View refreshView;
	private Scroller scroller;
	private int lastY,lastX;
	private RefreshListener refreshListener;
	private Long refreshTime = null;

	private boolean isDragging = false;
	private boolean isRefreshEnabled = true;
	private boolean isRefreshing = false;
	private Context mContext;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context,attrs);
		mContext = context;
		init();
	}
	
	  /**
	   * Like the XML constructor, this one calls init() to create the scroller and header.
	   */
	  public RefreshableView(Context context) {
          super(context);
          mContext = context;
          init();
      }

  /**
   * Adds the header before any other child, which is why canScroll looks at index 1 for the
   * scrollable content.
   */
  private void init(){
	  scroller = new Scroller(mContext);
	  refreshView = LayoutInflater.from(mContext).inflate(R.layout.refresh_top_item, null);
	  LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, -refreshTargetTop);
	  lp.topMargin = refreshTargetTop;
	  lp.gravity = Gravity.CENTER;
	  addView(refreshView,lp);
  }
 

  @Override
  public boolean onTouchEvent(MotionEvent event) {
	  int moveY = (int) event.getRawY();
	  Log.v("onTouchEvent yy " , moveY+"");
	  switch (event.getAction()) {
		  case MotionEvent.ACTION_DOWN:
			  lastY = moveY;
			  Log.v("onTouchEvent", "down");
			  break;
		  case MotionEvent.ACTION_MOVE:
			  Log.i(TAG, "ACTION_MOVE");
			  // Positive m means the finger moved down since the last event.
			  int m = moveY - lastY;

			  // The margin is moved when the step is between 0 and 5 pixels or when no drag is
			  // flagged. doMovement itself ignores steps that are not positive.
			  if((m < 6 && m > -1) || (!isDragging)){
				  Log.i(TAG, " doMovement");
				  doMovement(m);
			  }

			  lastY = moveY;
			  Log.v("onTouchEvent", "move");
			  break;
		  case MotionEvent.ACTION_UP:
			  Log.i(TAG, "ACTION_UP");
			  // On release, how far the header was pulled decides between refreshing and
			  // retracting.
			  fling();
			  Log.v("onTouchEvent", "up");
			  break;
		  }
	  return true;
  }

  private void fling(){
	  LayoutParams lp = (LayoutParams)refreshView.getLayoutParams();
	  Log.i(TAG, "fling()" + lp.topMargin);
	  // A margin of 0 or more means the header was pulled fully into view, e.g. -60 plus enough
	  // damped drag to reach 0.
	  if(lp.topMargin >= 0){
		  refresh();
	  }else{
		  returnInitState();
	  }
  }

  private void returnInitState(){
	  LayoutParams lp = (LayoutParams)refreshView.getLayoutParams();
	  int i = lp.topMargin;
	  // Animates from the current margin to -60; e.g. from -30 the Scroller runs a dy of -30.
	  scroller.startScroll(0, i, 0, refreshTargetTop - i);
	  invalidate();
  }

  private void refresh(){
	  LayoutParams lp = (LayoutParams)refreshView.getLayoutParams();
	  int i = lp.topMargin;
	  // Animates the margin to 0 so the header rests fully visible while refreshing, even if it
	  // was pulled past 0.
	  scroller.startScroll(0, i, 0, 0-i);
	  invalidate();
	  
	  // isRefreshing is set only when a listener exists, and only after the callback returns.
	  if(refreshListener != null){
		  refreshListener.onRefresh(this);
		  isRefreshing = true;
	  }
  }
  
  /**
   * Called during drawing. Each frame copies the Scroller's current Y into the header's top margin
   * and invalidates again until the animation ends.
   */
  @Override
  public void computeScroll() {
	  if(scroller.computeScrollOffset()){
		  int i = scroller.getCurrY();
		  LayoutParams lp = (LayoutParams)refreshView.getLayoutParams();
		  // Clamps at the resting margin so the header never moves above its hidden position, e.g.
		  // a Y of -75 becomes -60.
		  int k = Math.max(i, refreshTargetTop);
		  lp.topMargin = k;
		  refreshView.setLayoutParams(lp);
		  refreshView.invalidate();
		  invalidate();
	  }
  }


  private void doMovement(int moveY){
	  int m = moveY;
	  LayoutParams lp = (LayoutParams)refreshView.getLayoutParams();
	  // Only downward steps grow the margin; upward steps leave it unchanged.
	  if(m > 0){
		float f1 = lp.topMargin;
		Log.v("domovement  topmargin " , f1+"");
		// Damps the drag to 30 percent: a 20 pixel step from -60 gives -60 + 6 = -54.
		float f2 = m*0.30f;
		Log.v("domovement  f2 " , f2+"");
		int i = (int) (f1+f2);
		Log.v("domovement  i " , i+"");
		lp.topMargin = i;
		refreshView.setLayoutParams(lp);
		refreshView.invalidate();
		invalidate();
	  }
  }
  
  public void setRefreshEnabled(boolean b){
	  isRefreshEnabled = b;
  }
  
  public void setRefreshListener(RefreshListener listener){
	  this.refreshListener = listener;
  }
  
  private void setRefreshTime(Long l){

  }
  
  private void setRefreshText(String s){

  }
  
  public void finishRefresh(){
	  Log.i(TAG, "执行了=====finishRefresh");
	  LayoutParams lp = (LayoutParams)refreshView.getLayoutParams();
	  int i = lp.topMargin;
	  // Scrolls by refreshTargetTop from wherever the margin is now, so starting from 0 the header
	  // ends at -60.
	  scroller.startScroll(0, i, 0, refreshTargetTop);
	  invalidate();
	  isRefreshing = false;
  }

  /**
   * Returning true takes the gesture from the child, and from then on onTouchEvent receives the
   * moves.
   */
  @Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		boolean b = false;
		int moveY = (int)e.getRawY();
		int action = e.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastY = (int)e.getRawY();
				Log.v("onInterceptTouchEvent ", "down");
				Log.v("onInterceptTouchEvent ", "lastY: " + lastY);
				break;
			case MotionEvent.ACTION_UP:
				Log.v("onInterceptTouchEvent", "up");
				break;
			case MotionEvent.ACTION_MOVE:
				// lastY is updated here too, so onTouchEvent continues from this position after
				// interception.
				int m = moveY - lastY;
				lastY = moveY;
				Log.v("onInterceptTouchEvent ", "move");
				Log.v("onInterceptTouchEvent ", "move y: " + moveY);
				Log.v("onInterceptTouchEvent ", "move m: " + moveY);
				boolean canScroll = canScroll();
				// Intercepts only on a downward step of more than 6 pixels while the content is at
				// its top and refreshing is enabled.
				if((m > 6) && canScroll && isRefreshEnabled){
					b = true;
				}
				break;
		}
		return b;
	}

	/**
	 * Reports whether the content child is scrolled to its very top. No content child, or a child
	 * that is neither a ListView nor a ScrollView, yields false.
	 */
	private boolean canScroll(){
		boolean canScroll = false;
		View childView;
		if(getChildCount() > 1){
			childView = this.getChildAt(1);
			if(childView instanceof ListView){
				Log.v("childview", "ListView");
				View first = ((ListView) childView).getChildAt(0);
				// With no child views the list's top padding is used, so an empty list counts as
				// being at the top.
				int top = first == null ? ((ListView) childView).getListPaddingTop() : first.getTop();
				int pad= ((ListView) childView).getListPaddingTop();
				// Allows up to 2 pixels of difference between the first row and the padding, and
				// also requires adapter position 0 to be the first visible one.
				if((Math.abs(top - pad)) < 3 && ((ListView) childView).getFirstVisiblePosition() == 0){
					canScroll = true;
					Log.v("childview", "ListView true");
				}
			}else if(childView instanceof ScrollView){
				Log.v("childview", "ScrollView ");
				if(((ScrollView) childView).getScrollY() == 0){
					canScroll = true;
					Log.v("childview", "ScrollView true");
				}
			}
		}
		return canScroll;
	}

}
