/*
 * Tracks one touch gesture over a square 3x3 grid and turns it into an ordered list of shared Cell
 * objects. Touch events feed addHit, which keeps mPattern free of repeats and fills in a dot
 * jumped over. mInProgress starts only once the finger reaches a dot, and lifting the finger then
 * hands the listener a copy of the list. The owner reacts through setDisplayMode and clearPattern.
 * onDraw paints from mPattern, the last finger position and the display mode.
 */
package com.nd.sms.secretbox.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots on which a pattern is drawn with one finger: touching a dot starts it, each
 * dot passed over is added once (a dot jumped over in a straight line is added on the way), and
 * lifting the finger reports the pattern. The pattern stays shown, in red when set to Wrong, until
 * the next touch.
 */
public class LockPatternView extends View {

	public enum DisplayMode {
		Correct, Wrong
	}

	/** One dot of the grid; there is one object per dot, so patterns compare with equals. */
	public static final class Cell {
		public final int row;
		public final int column;

		/**
		 * Built once when the class loads. of() only hands out these nine objects, so contains and
		 * List.equals work by identity.
		 */
		private static final Cell[][] sCells = new Cell[3][3];
		static {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					sCells[i][j] = new Cell(i, j);
				}
			}
		}

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public static Cell of(int row, int column) {
			// Row and column must be 0 to 2, or the array index throws.
			return sCells[row][column];
		}
	}

	public interface OnPatternListener {
		void onPatternDetected(List<Cell> pattern);
	}

	/**
	 * At most nine entries, since addHit never adds a dot twice.
	 */
	private final ArrayList<Cell> mPattern = new ArrayList<Cell>(9);
	private OnPatternListener mListener;
	private DisplayMode mDisplayMode = DisplayMode.Correct;
	/**
	 * True from the first dot reached until the finger lifts. It gates both the report to the
	 * listener and the trailing line drawn to the finger.
	 */
	private boolean mInProgress;
	/**
	 * Last touch position, kept for onDraw's line from the last dot to the finger.
	 */
	private float mX;
	private float mY;
	private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPathPaint.setStyle(Paint.Style.STROKE);
		mPathPaint.setStrokeCap(Paint.Cap.ROUND);
		mPathPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		mListener = listener;
	}

	public void setDisplayMode(DisplayMode mode) {
		mDisplayMode = mode;
		invalidate();
	}

	public void clearPattern() {
		mPattern.clear();
		mDisplayMode = DisplayMode.Correct;
		mInProgress = false;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The view is made square so the three cells per side are equal. When one side measures 0,
		// the other is used for both.
		int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
		if (size == 0) {
			size = Math.max(getMeasuredWidth(), getMeasuredHeight());
		}
		setMeasuredDimension(size, size);
	}

	private float cellSize() {
		// The smaller side is used, so even an unsquare view keeps the whole grid inside it, from
		// the top left corner.
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float centerOf(int index) {
		return cellSize() * (index + 0.5f);
	}

	/** The dot within reach of the point, or null. */
	private Cell hit(float x, float y) {
		// A dot counts as hit within 35% of a cell from its center, so the gaps between dots hit
		// nothing. For example, a 300 px view has 100 px cells and a reach of 35 px.
		float reach = cellSize() * 0.35f;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				float dx = x - centerOf(j);
				float dy = y - centerOf(i);
				if (dx * dx + dy * dy <= reach * reach) {
					return Cell.of(i, j);
				}
			}
		}
		return null;
	}

	private void addHit(float x, float y) {
		Cell cell = hit(x, y);
		// A dot already in the pattern is ignored, so crossing it again adds nothing and changes
		// no order.
		if (cell == null || mPattern.contains(cell)) {
			return;
		}
		if (!mPattern.isEmpty()) {
			Cell last = mPattern.get(mPattern.size() - 1);
			int dRow = cell.row - last.row;
			int dColumn = cell.column - last.column;
			// A middle dot exists only when each step is 0 or 2 cells. From (0,0), going to (0,2)
			// adds (0,1) and going to (2,2) adds (1,1). A knight move such as (0,0) to (1,2) has a
			// row step of 1 and adds nothing.
			if (Math.abs(dRow) != 1 && Math.abs(dColumn) != 1) {
				Cell middle = Cell.of(last.row + dRow / 2, last.column + dColumn / 2);
				if (!mPattern.contains(middle)) {
					mPattern.add(middle);
				}
			}
		}
		mPattern.add(cell);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		mX = event.getX();
		mY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch always wipes the previous pattern and its Wrong mode.
			clearPattern();
			addHit(mX, mY);
			// A touch landing between dots leaves the gesture waiting. The move branch starts it
			// as soon as the finger reaches a dot.
			mInProgress = !mPattern.isEmpty();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mInProgress) {
				// Points batched into this move event are replayed in order, so a fast swipe does
				// not skip dots between samples.
				for (int i = 0; i < event.getHistorySize(); i++) {
					addHit(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				addHit(mX, mY);
			} else {
				addHit(mX, mY);
				mInProgress = !mPattern.isEmpty();
			}
			break;
		case MotionEvent.ACTION_UP:
			// A lift with no dot reached reports nothing. The listener gets a copy, so the next
			// touch's clearPattern cannot empty the list it keeps.
			if (mInProgress) {
				mInProgress = false;
				if (mListener != null) {
					mListener.onPatternDetected(new ArrayList<Cell>(mPattern));
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture is dropped without telling the listener.
			clearPattern();
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = cellSize();
		// Red in Wrong mode and blue otherwise. The same color paints the lines and the chosen
		// dots, while unchosen dots stay gray.
		int color = mDisplayMode == DisplayMode.Wrong ? Color.RED : Color.rgb(0x2A, 0x7F, 0xD4);
		mPathPaint.setColor(color);
		// Line width is 8% of a cell, and dots have a radius of 15% of a cell.
		mPathPaint.setStrokeWidth(size * 0.08f);
		for (int i = 1; i < mPattern.size(); i++) {
			Cell a = mPattern.get(i - 1);
			Cell b = mPattern.get(i);
			canvas.drawLine(centerOf(a.column), centerOf(a.row), centerOf(b.column), centerOf(b.row),
					mPathPaint);
		}
		// While a gesture is in progress, a line also follows the finger from the last chosen dot.
		if (mInProgress && !mPattern.isEmpty()) {
			Cell last = mPattern.get(mPattern.size() - 1);
			canvas.drawLine(centerOf(last.column), centerOf(last.row), mX, mY, mPathPaint);
		}
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				mDotPaint.setColor(mPattern.contains(Cell.of(i, j)) ? color : Color.GRAY);
				canvas.drawCircle(centerOf(j), centerOf(i), size * 0.15f, mDotPaint);
			}
		}
	}
}
