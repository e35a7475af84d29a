package com.peltetia.mexplorer.libs.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.peltetia.mexplorer.libs.wheel.adapters.MXAbstractWheelTextAdapter;

import java.util.ArrayList;

/**
 * Vertical picker showing a few rows of the adapter's items, the current one in the middle
 * between two lines. Dragging with a finger moves the current item row by row; on release the
 * rows snap back to the current item.
 */
public class MXWheelView extends ViewGroup {
	private static final int VISIBLE_ITEMS = 5;

	private LinearLayout _itemsLayout;
	private MXAbstractWheelTextAdapter _viewAdapter;
	private int _currentItem;
	private int _itemHeight;
	/** Finger distance in px not yet turned into an item change; positive when moved down. */
	private float _scrollingOffset;
	private float _lastTouchY;
	private boolean _isScrollingPerformed;
	private GradientDrawable _topShadow, _bottomShadow;
	private Paint _linePaint = new Paint();
	private ArrayList<MXOnWheelChangedListener> _changingListeners = new ArrayList<MXOnWheelChangedListener>();
	private ArrayList<MXOnWheelScrollListener> _scrollingListeners = new ArrayList<MXOnWheelScrollListener>();

	public MXWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_itemsLayout = new LinearLayout(context);
		_itemsLayout.setOrientation(LinearLayout.VERTICAL);
		addView(_itemsLayout);
		_linePaint.setColor(Color.GRAY);
	}

	/**
	 * Colours of the gradient that fades the rows above and below the current one, from the
	 * edge towards the middle.
	 */
	public void setShadowColor(int start, int middle, int end) {
		int[] colors = new int[] {start, middle, end};
		_topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		_bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
		invalidate();
	}

	public void setViewAdapter(MXAbstractWheelTextAdapter viewAdapter) {
		_viewAdapter = viewAdapter;
		_itemsLayout.removeAllViews();
		for(int i = 0; i < viewAdapter.getItemsCount(); i++) {
			_itemsLayout.addView(viewAdapter.getItem(i));
		}
		_currentItem = 0;
		requestLayout();
	}

	public void addChangingListener(MXOnWheelChangedListener listener) {
		_changingListeners.add(listener);
	}

	public void addScrollingListener(MXOnWheelScrollListener listener) {
		_scrollingListeners.add(listener);
	}

	/**
	 * Moves to the item at index, kept within the adapter's items, and tells the changing
	 * listeners when it differs from the current one.
	 */
	public void setCurrentItem(int index) {
		if(_viewAdapter == null || _viewAdapter.getItemsCount() == 0) return;
		index = Math.max(0, Math.min(index, _viewAdapter.getItemsCount() - 1));
		if(index == _currentItem) return;
		int old = _currentItem;
		_currentItem = index;
		for(MXOnWheelChangedListener listener : _changingListeners) {
			listener.onChanged(this, old, index);
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The rows are measured at full height; the wheel itself shows VISIBLE_ITEMS of them.
		_itemsLayout.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int count = _itemsLayout.getChildCount();
		_itemHeight = count > 0 ? _itemsLayout.getMeasuredHeight() / count : 0;
		setMeasuredDimension(resolveSize(_itemsLayout.getMeasuredWidth(), widthMeasureSpec),
				resolveSize(_itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The current item's row sits in the middle, shifted by the finger's pending offset.
		int top = (b - t - _itemHeight) / 2 - _currentItem * _itemHeight + (int) _scrollingOffset;
		_itemsLayout.layout(0, top, r - l, top + _itemsLayout.getMeasuredHeight());
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int width = getWidth();
		int top = (getHeight() - _itemHeight) / 2;
		int bottom = top + _itemHeight;
		if(_topShadow != null) {
			_topShadow.setBounds(0, 0, width, top);
			_topShadow.draw(canvas);
			_bottomShadow.setBounds(0, bottom, width, getHeight());
			_bottomShadow.draw(canvas);
		}
		canvas.drawLine(0, top, width, top, _linePaint);
		canvas.drawLine(0, bottom, width, bottom, _linePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(_viewAdapter == null || _itemHeight == 0) return false;
		switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				_lastTouchY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if(!_isScrollingPerformed) {
					_isScrollingPerformed = true;
					for(MXOnWheelScrollListener listener : _scrollingListeners) {
						listener.onScrollingStarted(this);
					}
				}
				scroll(event.getY() - _lastTouchY);
				_lastTouchY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if(_isScrollingPerformed) {
					_isScrollingPerformed = false;
					_scrollingOffset = 0;
					requestLayout();
					for(MXOnWheelScrollListener listener : _scrollingListeners) {
						listener.onScrollingFinished(this);
					}
				}
				break;
		}
		return true;
	}

	/**
	 * Adds the finger's move; the current item becomes the row nearest the middle. At either end
	 * the rows do not move further.
	 */
	private void scroll(float dy) {
		_scrollingOffset += dy;
		int item = _currentItem - Math.round(_scrollingOffset / _itemHeight);
		item = Math.max(0, Math.min(item, _viewAdapter.getItemsCount() - 1));
		_scrollingOffset -= (_currentItem - item) * _itemHeight;
		setCurrentItem(item);
		if((_currentItem == 0 && _scrollingOffset > 0) || (_currentItem == _viewAdapter.getItemsCount() - 1 && _scrollingOffset < 0)) {
			_scrollingOffset = 0;
		}
		requestLayout();
	}
}
