/*
 * A two-tab emoticon picker. After inflation it wires a pair of tab buttons that show either one
 * grid of default items or a paged set of text grids. It then fills the text list from a
 * string-array resource and sizes both panels for the current orientation. Text items are split
 * into fixed-size pages, each a GridView inside the ScrollLayout, and the PageControlView is bound
 * afterwards to show the position. The listener passed to setOnItemClickListener is shared by the
 * default grid and every text page.
 */
package com.nd.sms.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.nd.sms.R;
import com.nd.sms.activity.DefaultSmaleAdapter;
import com.nd.sms.activity.TextSmaleAdapter;
import com.nd.sms.util.DipUtil;

import java.util.ArrayList;
import java.util.List;

public class SmaleView extends LinearLayout {

	private Context mContext;

	private Button mBtnSmaleDefault;

	private Button mBtnSmaleSign;

	private ScrollLayout mScrollLayout;

	private GridView mSmaleDefaultGrid;

	private PageControlView mPageControlView;

	/**
	 * Default grid shape: 2x12 in landscape and 3x8 in portrait, so both orientations hold 24
	 * items.
	 */
	private static final int DEFAULT_SMALE_NUM_LINES_H = 2;

	private static final int DEFAULT_SMALE_NUM_COLUMNS_H = 12;

	private static final int DEFAULT_SMALE_NUM_LINES_V = 3;

	private static final int DEFAULT_SMALE_NUM_COLUMNS_V = 8;

	/**
	 * Text pages hold 2x7 = 14 items in landscape and 3x4 = 12 in portrait.
	 */
	private static final int SMALE_NUM_LINES_H = 2;

	private static final int SMALE_NUM_COLUMNS_H = 7;

	private static final int SMALE_NUM_LINES_V = 3;

	private static final int SMALE_NUM_COLUMNS_V = 4;

	/**
	 * Grid heights in dp, converted with DipUtil before use.
	 */
	private static final int SMALE_GRID_V_HEIGHT = 130;

	private static final int SMALE_GRID_H_HEIGHT = 90;

	private AdapterView.OnItemClickListener mOnItemClickListener;

	/**
	 * Text items; each text page shows one slice of this list.
	 */
	private List<String> mTextSmaleList = new ArrayList<String>();

	private View mVwSmaleDefault;

	private View mVwSmaleSign;

	public SmaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/**
	 * mBtnSmaleSign is looked up only after the default button's listener is created. This works
	 * because the listener reads the field only when it is clicked.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mVwSmaleDefault = findViewById(R.id.vw_smale_default);


		mSmaleDefaultGrid = (GridView) findViewById(R.id.gridview);
		DefaultSmaleAdapter defaultSmaleAdapter = new DefaultSmaleAdapter(mContext);
		mSmaleDefaultGrid.setAdapter(defaultSmaleAdapter);

		mVwSmaleSign = findViewById(R.id.vw_smale_sign);
		mBtnSmaleDefault = (Button) findViewById(R.id.btn_smale_default);
		mBtnSmaleDefault.setSelected(true);
		mBtnSmaleDefault.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mBtnSmaleDefault.setSelected(true);
				mBtnSmaleSign.setSelected(false);
				mVwSmaleDefault.setVisibility(View.VISIBLE);
				mVwSmaleSign.setVisibility(View.GONE);		
			}
		});

		mBtnSmaleSign = (Button) findViewById(R.id.btn_smale_sign);
		mBtnSmaleSign.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mBtnSmaleDefault.setSelected(false);
				mBtnSmaleSign.setSelected(true);
				mVwSmaleDefault.setVisibility(View.GONE);
				mVwSmaleSign.setVisibility(View.VISIBLE);
			}
		});

		mScrollLayout = (ScrollLayout) findViewById(R.id.vw_scrolllayout);
		mPageControlView = (PageControlView) findViewById(R.id.vw_pagecontrol);

		// Loads the array only into an empty list, so the entries are not appended twice.
		if (mTextSmaleList.isEmpty()) {
			String[] lists = getResources().getStringArray(R.array.text_smiley_texts);
			for (int i = 0; i < lists.length; i++) {
				mTextSmaleList.add(lists[i]);
			}
		}
		// Both methods set the same ScrollLayout height for the orientation.
		ResetTextSmaleView();
		ResetDefaultSmaleView();
	}

	private void ResetTextSmaleView() {
		int pageSize;
		int numcolumns;
		int height;
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			pageSize = SMALE_NUM_LINES_H * SMALE_NUM_COLUMNS_H;
			numcolumns = SMALE_NUM_COLUMNS_H;
			height = SMALE_GRID_H_HEIGHT;
		} else {
			pageSize = SMALE_NUM_LINES_V * SMALE_NUM_COLUMNS_V;
			numcolumns = SMALE_NUM_COLUMNS_V;	
			height = SMALE_GRID_V_HEIGHT;
		}
		mScrollLayout.getLayoutParams().height = DipUtil.dp2px(mContext, height);

		// Rounds up so a partial last page still gets a grid. For example, 30 texts in portrait
		// give 30 / 12 = 2.5, so 3 pages. An empty list gives 0 pages.
		int pageNo = (int) Math.ceil(mTextSmaleList.size() / (float) pageSize);

		// Reuse existing pages, add missing ones and drop the surplus
		GridView grid;
		int i;
		for (i = 0; i < pageNo; i++) {
			// Existing children are taken to be GridViews with a TextSmaleAdapter, as created in
			// this branch.
			if (i >= mScrollLayout.getChildCount()) {
				grid = (GridView)LayoutInflater.from(mContext).inflate(R.layout.smale_text_grid, null);
				grid.setAdapter(new TextSmaleAdapter(mContext, mTextSmaleList, i, pageSize));
				mScrollLayout.addView(grid);
			} else {
				grid = (GridView) mScrollLayout.getChildAt(i);
				TextSmaleAdapter adapter = (TextSmaleAdapter)grid.getAdapter();
				adapter.resetList(mTextSmaleList, i, pageSize);
			}
			grid.setNumColumns(numcolumns);
		}
		// Drops leftover pages. For example, if 3 children exist and 2 are needed, the child at
		// index 2 is removed.
		if (pageNo < mScrollLayout.getChildCount()) {
			mScrollLayout.removeViews(pageNo, mScrollLayout.getChildCount() - pageNo);
		}

		// Bound last, because the indicator reads the child count only at bind time.
		mPageControlView.bindScrollViewGroup(mScrollLayout);
	}

	private void ResetDefaultSmaleView() {
		int pageSize;
		int numcolumns;
		int height;
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			pageSize = DEFAULT_SMALE_NUM_LINES_H * DEFAULT_SMALE_NUM_COLUMNS_H;
			numcolumns = DEFAULT_SMALE_NUM_COLUMNS_H;	
			height = SMALE_GRID_H_HEIGHT;
		} else {
			pageSize = DEFAULT_SMALE_NUM_LINES_V * DEFAULT_SMALE_NUM_COLUMNS_V;
			numcolumns = DEFAULT_SMALE_NUM_COLUMNS_V;	
			height = SMALE_GRID_V_HEIGHT;
		}
		// The default panel is 20 dp taller than its grid, so 150 dp in portrait and 110 dp in
		// landscape.
		mVwSmaleDefault.getLayoutParams().height = DipUtil.dp2px(mContext, 20 + height);
		mSmaleDefaultGrid.setNumColumns(numcolumns);
		DefaultSmaleAdapter defaultSmaleAdapter = (DefaultSmaleAdapter) mSmaleDefaultGrid.getAdapter();
		// Both orientations give 24 items, so only the column count changes the grid's shape.
		defaultSmaleAdapter.resetList(pageSize);
		mScrollLayout.getLayoutParams().height = DipUtil.dp2px(mContext, height);
	}

	/**
	 * Only grids present at call time receive the listener, so call this after onFinishInflate has
	 * built the pages.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
		this.mSmaleDefaultGrid.setOnItemClickListener(mOnItemClickListener);
		for(int i=0; i < this.mScrollLayout.getChildCount(); i++) {
			GridView grid = (GridView) this.mScrollLayout.getChildAt(i);
			grid.setOnItemClickListener(mOnItemClickListener);
		}
	}
}
