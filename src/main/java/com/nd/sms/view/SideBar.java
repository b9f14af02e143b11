package com.nd.sms.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.nd.sms.R;

/**
 * The A-Z index beside the contact list: '#' and the letters, top to bottom. Touching or dragging
 * over a letter scrolls the list to the position its adapter's SectionIndexer gives for that
 * letter.
 */
public class SideBar extends View {
    private char[] letters;
    private ListView list;
    private Paint paint = new Paint();

    public SideBar(Context context) {
        super(context);
        init();
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        letters = new char[27];
        letters[0] = '#';
        for (int i = 1; i < letters.length; i++) {
            letters[i] = (char) ('A' + i - 1);
        }
        paint.setAntiAlias(true);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setListView(ListView _list) {
        list = _list;
    }

    private SectionIndexer getSectionIndexer() {
        if (list == null) {
            return null;
        }
        ListAdapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setBackgroundDrawable(null);
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            setBackgroundResource(R.drawable.bg_side_bar_s);
        }
        int height = getHeight();
        if (height <= 0) {
            return true;
        }
        int idx = (int) (event.getY() / ((float) height / letters.length));
        if (idx >= letters.length) {
            idx = letters.length - 1;
        } else if (idx < 0) {
            idx = 0;
        }
        SectionIndexer sectionIndexer = getSectionIndexer();
        if (sectionIndexer != null) {
            int position = sectionIndexer.getPositionForSection(letters[idx]);
            if (position != -1) {
                list.setSelection(position);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float heightCenter = (float) getHeight() / letters.length;
        paint.setTextSize(Math.min(heightCenter * 0.8f, getWidth() * 0.8f));
        float widthCenter = getMeasuredWidth() / 2f;
        for (int i = 0; i < letters.length; i++) {
            canvas.drawText(String.valueOf(letters[i]), widthCenter, heightCenter * (i + 1) - heightCenter * 0.2f, paint);
        }
        super.onDraw(canvas);
    }
}
