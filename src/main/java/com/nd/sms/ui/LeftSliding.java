/*
 * Slides a content view in and out from the left by stepping its left margin between minus its
 * width and zero. setContent records the width and can start the view hidden. A click on the
 * handle picks the direction from the current margin, swaps the handle icon and starts a task
 * whose progress updates move the margin on the UI thread. The listener hears when an end position
 * is reached. setContent must run before the first click, since the click reads the stored view.
 */
package com.nd.sms.ui;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nd.sms.R;
import com.nd.util.Log;

public class LeftSliding{

 
 /**
  * Must be nonzero: its absolute value is both the pixel step and the milliseconds slept between
  * steps.
  */
 private int mSpeed=10;//滑动的速度
 private int mWidth=0;
 private View mContent;
 private OnPanelStatusChangedListener onPanelStatusChangedListener;
 
 public void setSpeed(int speed){
  this.mSpeed=speed;
 }

 /**
  * 功能：设置内容view，并根据status设置其初始位置
  * @param content
  * @param status true表示隐藏content（左边距为负的宽度），false表示保持原位置
  */
 public void setContent(View content,boolean status) {
  mContent=content;
  LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) content.getLayoutParams();
  mWidth=lp.width;
  if (status) {//隐藏content部分
   lp.leftMargin=-lp.width;
   content.setLayoutParams(lp);
  }
 }
 
 
 /**
  * 功能：设置handle的点击事件，从而控制content部分的显示与隐藏
  * @param handle
  */
 public void setHandle(View handle) {
  handle.setOnClickListener(new View.OnClickListener() {
   
   @Override
   public void onClick(View v) {
    Log.v("aasa",v.getClass()+"************");
    LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) mContent.getLayoutParams();
    if (lp.leftMargin<0) {//隐藏状态，点击后显示
     ((ImageView)v).setImageResource(R.drawable.shortcut_sms);
     new AsynMove().execute(mSpeed);
    }else if (lp.leftMargin>=0) {//显示状态，点击后隐藏
     ((ImageView)v).setImageResource(R.drawable.shortcut_img_sms);
     new AsynMove().execute(-mSpeed);
    }
   }
  });
 }
 
 /**
  * 功能：滑动
  * 思路：每次加或减一个mSpeed,即为每次滑动的时间间隔。
  */
 class AsynMove extends AsyncTask<Integer, Integer, Void>{

  @Override
  protected Void doInBackground(Integer... params) {
   int times;//滑动的次数
   // The step count is the width divided by the speed, rounded up. Width 100 and speed 30 give 4
   // steps: the margin goes -70, -40, -10, then is clamped to 0.
   if (mWidth%Math.abs(params[0].intValue())==0) {
    times=mWidth/Math.abs(params[0].intValue());
   }else {
    times=mWidth/Math.abs(params[0].intValue())+1;
   }
   for (int i=0;i<times;i++) {
    publishProgress(params);
    try {
     Thread.sleep(Math.abs(params[0].intValue()));
    } catch (InterruptedException e) {
     e.printStackTrace();
     // An interrupt ends the move early, leaving the margin where the last step put it.
     break;
    }
   }
   return null;
  }
  
  @Override
  protected void onProgressUpdate(Integer... params) {
   LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) mContent.getLayoutParams();
   if (params[0].intValue()<0) {
    // Clamping keeps the margin between minus the width and zero when the final step overshoots.
    lp.leftMargin=Math.max(lp.leftMargin + params[0].intValue(), -mWidth);
   }else {
    lp.leftMargin=Math.min(lp.leftMargin + params[0].intValue(), 0);
   }
   if (lp.leftMargin==0&&onPanelStatusChangedListener!=null) {
    onPanelStatusChangedListener.onPanelOpened(mContent);
   }else if (lp.leftMargin==-mWidth&&onPanelStatusChangedListener!=null) {
    onPanelStatusChangedListener.onPanelClosed(mContent);
   }
   mContent.setLayoutParams(lp);
  }
 }
 //显示状态改变监听器
 public void setOnPanelStatusChangedListener(OnPanelStatusChangedListener onPanelStatusChangedListener){
  this.onPanelStatusChangedListener=onPanelStatusChangedListener;
 }
 
 public interface OnPanelStatusChangedListener{
  public void onPanelOpened(View view);
  public void onPanelClosed(View view);
 }
}
