/*
 * Builds a horizontal row of equally wide TextView tabs and keeps the one at mPosition
 * highlighted. The labels come from the arrayId attribute at construction or from setTexts later,
 * and either rebuilds every tab. A tap goes through mTabClickListener, which selects the tab and
 * then reports it. updateTabs sets how the tabs look, so every change of mPosition is followed by
 * it.
 */
package com.nd.sms.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nd.sms.R;

/**
 * A row of tabs, one per label, of which one is selected. A tap selects the tab and tells the
 * listener its position. Declared in layouts with the labels in app:arrayId, or given them by
 * setTexts.
 */
public class TabSwitcher extends LinearLayout {

    public interface OnItemClickLisener {
        void onItemClickLisener(View v, int position);
    }

    private int mPosition;
    /**
     * Drawable or color resource put behind the selected tab; it defaults to base_tab_selected_bg
     * when the attribute is missing.
     */
    private int mTabBackground;
    private OnItemClickLisener mListener;

    private final View.OnClickListener mTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position is the tab's index among this layout's children, which equals its
            // label's index in the last setTexts array.
            int position = indexOfChild(v);
            setSelectedPosition(position);
            if (mListener != null) {
                mListener.onItemClickLisener(v, position);
            }
        }
    };

    public TabSwitcher(Context context) {
        this(context, null);
    }

    public TabSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // A background given in the layout is kept; only a view without one gets the default
        // color.
        if (getBackground() == null) {
            setBackgroundResource(R.color.base_tab_switcher_bg);
        }
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.tabSwitcher);
        int arrayId = a.getResourceId(R.styleable.tabSwitcher_arrayId, 0);
        mPosition = a.getInt(R.styleable.tabSwitcher_selectedPosition, 0);
        mTabBackground = a.getResourceId(R.styleable.tabSwitcher_tabbackground,
                R.color.base_tab_selected_bg);
        a.recycle();
        if (arrayId != 0) {
            setTexts(getResources().getStringArray(arrayId));
        }
    }

    public void setTexts(String[] texts) {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        // Each side gets 8dp of padding, e.g. 12 px at density 1.5.
        int padding = Math.round(8 * density);
        for (String text : texts) {
            TextView tab = new TextView(getContext());
            tab.setText(text);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setPadding(padding, padding, padding, padding);
            tab.setClickable(true);
            tab.setOnClickListener(mTabClickListener);
            // Width 0 with weight 1 gives every tab the same share of the row.
            addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // A selection beyond the new labels falls back to the first tab; with an empty array that
        // leaves 0 and no tabs.
        if (mPosition >= texts.length) {
            mPosition = 0;
        }
        updateTabs();
    }

    public void setOnItemClickLisener(OnItemClickLisener listener) {
        mListener = listener;
    }

    public int getPosition() {
        return mPosition;
    }

    /** Selects a tab without telling the listener. */
    public void setSelectedPosition(int position) {
        // There is no range check, so a position outside the tabs leaves none highlighted.
        mPosition = position;
        updateTabs();
    }

    private void updateTabs() {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child must be a TextView; a view of another kind added to this layout would
            // fail this cast.
            TextView tab = (TextView) getChildAt(i);
            boolean selected = i == mPosition;
            tab.setSelected(selected);
            if (selected) {
                tab.setBackgroundResource(mTabBackground);
                tab.setTextColor(getResources().getColor(R.color.base_tab_text_selected));
            } else {
                tab.setBackgroundResource(0);
                tab.setTextColor(getResources().getColor(R.color.base_tab_text));
            }
        }
    }
}
