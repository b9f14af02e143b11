/*
 * Draws a row of page indicator images for a ScrollLayout pager. bindScrollViewGroup reads the
 * pager's child count, draws the indicators for its current screen, and registers a screen-change
 * listener that redraws them. The row therefore follows swipes. Every redraw removes all indicator
 * views and builds new ones, and nothing is drawn unless the pager has at least two pages.
 */
package com.nd.sms.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nd.sms.R;
import com.nd.sms.util.DipUtil;

public class PageControlView extends LinearLayout {
	private Context context;
	/**
	 * Page count read once at bind time. Pages added or removed later are not seen until
	 * bindScrollViewGroup is called again.
	 */
	private int count;

	public PageControlView(Context context) {
		super(context);
		init(context);
	}

	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
	}

	/**
	 * Call this only after the pager's pages exist, because their count is read once here.
	 */
	public void bindScrollViewGroup(ScrollLayout scrollViewGroup) {

		this.count = scrollViewGroup.getChildCount();

		generatePageControl(scrollViewGroup.getCurScreen());
		scrollViewGroup
				.setOnScreenChangeListener(new ScrollLayout.OnScreenChangeListener() {

					@Override
					public void onScreenChange(int currentIndex) {

						generatePageControl(currentIndex);
					}
				});
		scrollViewGroup.setToScreen(scrollViewGroup.getCurScreen());
	}

	/**
	 * Maps the page index to one of three slots. With five pages, index 0 lights the first slot,
	 * index 4 the last, and indexes 1 to 3 the middle. With two pages the middle slot is never
	 * lit.
	 */
	private void generatePageControl(int currentIndex) {
		removeAllViews();

		int num = count;
		int pageSum = 3;
		// Each indicator gets 12 dp of horizontal and 1 dp of vertical padding, converted to
		// pixels for this context.
		int paddingH = DipUtil.dp2px(context, 12);
		int paddingV = DipUtil.dp2px(context, 1);

		if (num > 1) {
			// Always three indicators: first, middle (any inner page) and last
			int currentNum;
			if (currentIndex == 0) {
				currentNum = 0;
			} else if (currentIndex == num - 1) {
				currentNum = 2;
			} else {
				currentNum = 1;
			}

			for (int i = 0; i < pageSum; i++) {
				ImageView imageView = new ImageView(context);

				if (currentNum == i) {
					imageView.setImageResource(R.drawable.ic_index_page_s);
				} else {
					imageView.setImageResource(R.drawable.ic_index_page_n);
				}
				imageView.setPadding(paddingH, paddingV, paddingH,
						paddingV);
				addView(imageView);
			}
		}
	}
}
