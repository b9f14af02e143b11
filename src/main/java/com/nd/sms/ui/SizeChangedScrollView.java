/*
 * Passes each size change of the scroll view to one optional listener after ScrollView has handled
 * it. The listener's boolean result is not used.
 */
package com.nd.sms.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells a listener when its size changes, e.g. when the soft keyboard opens.
 */
public class SizeChangedScrollView extends ScrollView {

    public interface OnSizeChangedListener {
        boolean onSizeChanged(View view, int w, int h, int oldw, int oldh);
    }

    private OnSizeChangedListener mListener;

    public SizeChangedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        // This replaces any earlier listener, and null stops the callbacks.
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With no listener set, size changes are handled only by ScrollView.
        if (mListener != null) {
            mListener.onSizeChanged(this, w, h, oldw, oldh);
        }
    }
}
