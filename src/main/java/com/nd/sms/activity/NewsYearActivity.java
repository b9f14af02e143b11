/*
 * Shows an intro screen that fades in a text view, fades it out, swaps it for a dialog panel and
 * then closes itself. onCreate builds the views and a Handler that maps message codes 0 to 3 onto
 * these steps. onResume starts a background thread that posts those codes in order with delays, so
 * every view change still runs on the UI thread.
 */
package com.nd.sms.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.nd.sms.R;

public class NewsYearActivity extends ThemeBaseActivity {
    private TextView mSnake, mSmsPlaza;
    private View mDialogContet;
    private Context mContext;
    private Handler mHandler;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      setContentView(R.layout.news_year_introduce);
      mContext = this;
      mSnake = (TextView) findViewById(R.id.snake_tv);
      mSmsPlaza = (TextView) findViewById(R.id.sms_plaza_tv);
      String str = getString(R.string.news_plaza);
      // The string resource takes two %s slots: the first gets a line break plus an opening green
      // font tag, the second gets the closing tag, and Html.fromHtml renders the markup.
      str =String.format(str, "<br /><font color='green'>", "</font>");
      mSmsPlaza.setText(Html.fromHtml(str));     
      mDialogContet = findViewById(R.id.dialog_content);
      // Created in onCreate on the main thread, so this no-argument Handler delivers its messages
      // on the UI thread, where views may be touched.
      mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:    //显示并淡入
                mSnake.setVisibility(View.VISIBLE);
                mDialogContet.setVisibility(View.GONE);
                mSnake.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.alpha_in));
                break;
            case 1:    //淡出
                mSnake.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.alpha_out));
                break;
            case 2:    //显示对话框内容
                mSnake.setVisibility(View.GONE);
                mDialogContet.setVisibility(View.VISIBLE);
                break;
            case 3: //结束
                finish();
                break;
            }
        }      
      };
    }

    @Override
    protected void onResume() {
        super.onResume();
        new Thread(){
            @Override
            public void run() {
                try{
                    int i = 0;
                    // Timeline: code 0 at start, code 1 after 500 ms, code 2 after 1000 ms, then
                    // code 3 after a further 2500 ms, so the screen finishes about 3.5 s after
                    // resume. Each onResume starts a new run.
                    while(i < 2){
                        mHandler.sendEmptyMessage(i);
                        i++;
                        Thread.sleep(500);
                    }               
                    mHandler.sendEmptyMessage(i);
                    Thread.sleep(2500);
                    mHandler.sendEmptyMessage(i +1);
                }catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }            
        }.start();
    }
}
