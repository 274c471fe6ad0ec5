/*
 * Scrollable tab row tied to a ViewPager: setViewPager installs a page listener and builds one
 * TextView tab per adapter page inside tabsContainer. While the pager scrolls, the listener keeps
 * currentPosition and currentPositionOffset up to date. These drive both the strip's own scroll in
 * scrollToChild and the sliding indicator drawn in onDraw. onPageSelected updates
 * selectedPosition, and updateTabStyles recolours the tabs from it. Until setViewPager runs,
 * tabCount is 0 and nothing is drawn.
 */
package com.dorvalor.camera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvalor.camera.R;

/**
 * Row of tabs for a ViewPager, one per page titled by the adapter's getPageTitle. Tapping a tab
 * shows its page; an indicator line under the tabs follows the pager while it scrolls, and the
 * selected tab's text takes selectedTabTextColor. Look set by the psts* attributes.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private final LinearLayout tabsContainer;
	private ViewPager pager;
	private int tabCount;
	/**
	 * Page at the left of the pager's current scroll, with currentPositionOffset as the fraction
	 * (0 to 1) moved toward the next page; onDraw interpolates the indicator from both.
	 */
	private int currentPosition = 0;
	private float currentPositionOffset = 0f;
	private int selectedPosition = 0;
	/**
	 * Last scroll position applied, so scrollToChild skips scrollTo calls that would not move the
	 * strip.
	 */
	private int lastScrollX = 0;

	private final Paint rectPaint = new Paint();
	private final Paint dividerPaint = new Paint();

	private int indicatorColor;
	private int underlineColor;
	private int dividerColor;
	private int indicatorHeight;
	private int underlineHeight;
	private int dividerPadding;
	private int tabPadding;
	private int scrollOffset;
	private int tabBackgroundResId;
	private boolean shouldExpand;
	private boolean textAllCaps;
	private int tabTextSize;
	private int tabTextColor = 0xFF666666;
	private int selectedTabTextColor;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill-viewport lets the tab row stretch to the strip's width, which the shouldExpand
		// weights need; setWillNotDraw(false) is required or the ViewGroup would skip onDraw and
		// the indicator.
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerSlidingTabStrip);
		indicatorColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsIndicatorColor, 0xFF666666);
		underlineColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsUnderlineColor, 0x1A000000);
		dividerColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsDividerColor, 0x1A000000);
		indicatorHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsIndicatorHeight, dp(3));
		underlineHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsUnderlineHeight, dp(1));
		dividerPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsDividerPadding, dp(12));
		tabPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsTabPaddingLeftRight, dp(24));
		scrollOffset = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsScrollOffset, dp(52));
		tabBackgroundResId = a.getResourceId(R.styleable.PagerSlidingTabStrip_pstsTabBackground, 0);
		shouldExpand = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsShouldExpand, false);
		textAllCaps = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsTextAllCaps, true);
		// Its default is the indicator colour, so this must be read after indicatorColor.
		selectedTabTextColor = a.getColor(R.styleable.PagerSlidingTabStrip_selectedTabTextColor, indicatorColor);
		a.recycle();

		// 14sp is converted to pixels once; updateTabStyles applies it with COMPLEX_UNIT_PX.
		tabTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				getResources().getDisplayMetrics());
		rectPaint.setAntiAlias(true);
		rectPaint.setStyle(Paint.Style.FILL);
		dividerPaint.setAntiAlias(true);
		dividerPaint.setStrokeWidth(dp(1));
	}

	private int dp(int value) {
		// Rounds to the nearest pixel: 3dp at density 1.5 is 4.5 + 0.5 = 5.0, giving 5.
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	/** Builds one tab per page of the pager's adapter, which must be set already. */
	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// This setter replaces any page-change listener already on the pager.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				currentPosition = position;
				currentPositionOffset = positionOffset;
				View tab = tabsContainer.getChildAt(position);
				// Scrolls past the tab's left edge by the scrolled share of its width: offset 0.5
				// on a 200px tab gives 100px.
				scrollToChild(position, tab == null ? 0 : (int) (positionOffset * tab.getWidth()));
				invalidate();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					// When scrolling stops, the strip snaps to the settled page with no partial
					// offset.
					scrollToChild(PagerSlidingTabStrip.this.pager.getCurrentItem(), 0);
				}
			}

			@Override
			public void onPageSelected(int position) {
				selectedPosition = position;
				updateTabStyles();
			}
		});
		// The pager's adapter must already be set, since tabs are built from it here.
		notifyDataSetChanged();
	}

	private void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		// Only setViewPager calls this, so the tab count is the adapter's count at that moment.
		tabCount = pager.getAdapter().getCount();
		for (int i = 0; i < tabCount; i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			CharSequence title = pager.getAdapter().getPageTitle(i);
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setFocusable(true);
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			if (tabBackgroundResId != 0) {
				tab.setBackgroundResource(tabBackgroundResId);
			}
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			// With shouldExpand, zero width and weight 1 share the strip equally among tabs;
			// otherwise each tab wraps its text and the strip scrolls.
			tabsContainer.addView(tab, shouldExpand
					? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		// Starts both the highlight and the indicator on the pager's current page, not on page 0.
		selectedPosition = currentPosition = pager.getCurrentItem();
		updateTabStyles();
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabCount; i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
			tab.setAllCaps(textAllCaps);
			tab.setTextColor(i == selectedPosition ? selectedTabTextColor : tabTextColor);
		}
	}

	private void scrollToChild(int position, int offset) {
		View tab = tabsContainer.getChildAt(position);
		// Also guards positions that have no tab view.
		if (tabCount == 0 || tab == null) {
			return;
		}
		int newScrollX = tab.getLeft() + offset;
		// Every target except the unscrolled first tab is kept scrollOffset pixels from the left
		// edge, so the previous tab stays partly visible; HorizontalScrollView.scrollTo clamps a
		// negative result to 0.
		if (position > 0 || offset > 0) {
			newScrollX -= scrollOffset;
		}
		if (newScrollX != lastScrollX) {
			lastScrollX = newScrollX;
			scrollTo(newScrollX, 0);
		}
	}

	/** Tab text size in pixels. */
	public void setTextSize(int textSizePx) {
		this.tabTextSize = textSizePx;
		// Restyles existing tabs; tabs built later get the size through notifyDataSetChanged.
		updateTabStyles();
	}

	/** Text colour of the tabs that are not selected. */
	public void setTextColorResource(int resId) {
		this.tabTextColor = getResources().getColor(resId);
		updateTabStyles();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Skipped in the layout editor preview, and when there are no tabs to measure.
		if (isInEditMode() || tabCount == 0) {
			return;
		}
		int height = getHeight();

		// indicator under the current tab, sliding toward the next one while the pager scrolls
		rectPaint.setColor(indicatorColor);
		View currentTab = tabsContainer.getChildAt(currentPosition);
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();
		// Linear blend toward the next tab: current 0–200, next 200–320, offset 0.25 gives left 50
		// and right 230.
		if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
			View nextTab = tabsContainer.getChildAt(currentPosition + 1);
			lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
			lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
		}
		canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);

		// underline across the whole strip
		rectPaint.setColor(underlineColor);
		// Drawn after the indicator, so it covers the indicator's bottom underlineHeight pixels
		// across the whole tab row.
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);

		// dividers between the tabs
		dividerPaint.setColor(dividerColor);
		// One divider fewer than tabs, at each tab's right edge and inset dividerPadding from the
		// top and bottom.
		for (int i = 0; i < tabCount - 1; i++) {
			View tab = tabsContainer.getChildAt(i);
			canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, dividerPaint);
		}
	}
}
