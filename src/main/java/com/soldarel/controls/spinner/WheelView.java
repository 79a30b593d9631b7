package com.soldarel.controls.spinner;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel picker. It shows setVisibleItems() rows of a WheelViewAdapter with the current
 * item in the middle row; the rows are dragged and flung with the finger and always come to rest
 * on a whole item. A tap on another row scrolls to it.
 * <p>The current item is always in [0, getItemsCount()) when the adapter has items (0 when it has
 * none). Every change of it, by touch or by code, is reported to the OnWheelChangedListeners.
 * <p>The rows are the adapter's views, laid out one under another in a private, unattached
 * LinearLayout (the "strip") that is drawn shifted by the scroll offset. All rows have the same
 * height: the taller of the adapter's first item, plain and focused.
 */
public class WheelView extends View
{
    /**
     * The number of rows wanted under wrap_content. setVisibleItems never lets it fall below 1.
     */
    private static final int DEFAULT_VISIBLE_ITEMS = 5;

    /** Row height used while no row can be measured (no adapter yet), in dp */
    private static final int DEFAULT_ITEM_HEIGHT_DP = 40;

    /** Thickness of the lines above and below the centre row, and of the frame, in dp */
    private static final int SELECTOR_LINE_DP = 2;
    private static final int FRAME_LINE_DP    = 1;

    /** Animation timing, in ms */
    private static final int FRAME_DELAY          = 15;
    /**
     * SNAP_DURATION is the length of a snap. An animated setCurrentItem takes SNAP_DURATION plus
     * DURATION_PER_ITEM per item, capped at MAX_SCROLL_DURATION. A move of 3 items takes 200 + 240
     * = 440 ms, and a move of 6 items would take 680 ms, so it is cut to 600.
     */
    private static final int SNAP_DURATION        = 200;
    private static final int DURATION_PER_ITEM    = 80;
    private static final int MAX_SCROLL_DURATION  = 600;

    /** Kinds of rows in the strip; each kind has its own pool of views to reuse */
    private static final int ROW_ITEM    = 0;
    private static final int ROW_FOCUSED = 1;
    private static final int ROW_EMPTY   = 2;

    /** What the scroller is driving: nothing, a fling, or a scroll to a whole item */
    private static final int MODE_IDLE  = 0;
    private static final int MODE_FLING = 1;
    private static final int MODE_SNAP  = 2;

    private WheelViewAdapter viewAdapter;
    private int visibleItems = DEFAULT_VISIBLE_ITEMS;
    /**
     * Kept in [0, count) by clampIndex, and 0 while there are no items.
     */
    private int currentItem;

    /** Row height in px; 0 until measured from the adapter's views */
    private int itemHeight;

    /** Widest row in px; -1 until measured */
    private int itemsWidth = -1;

    /**
     * How far (px) the rows are drawn below their rest position: positive while the content is
     * moved down, toward the earlier items. doScroll keeps it within half a row by moving
     * currentItem instead, so the current item is always the row nearest the centre.
     */
    private int scrollingOffset;

    /** True between onScrollingStarted and onScrollingFinished */
    private boolean scrollingPerformed;

    private int scrollMode = MODE_IDLE;

    /** Scroller position already applied; the scroller always starts at 0 */
    private int lastScrollerY;

    /** Sub-pixel part of the drag not yet applied */
    private float dragRemainder;

    /** The current touch began by stopping a fling or snap, so its tap selects nothing */
    private boolean touchStoppedScroll;

    /**
     * Only its Y is used. It is advanced by scrollStep, one frame every FRAME_DELAY ms.
     */
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    /**
     * On the main looper, because each step changes the view and tells listeners.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The strip of rows, and the kind of each of its children */
    private final LinearLayout itemsLayout;
    /**
     * stripKinds.get(i) is the kind of child i of itemsLayout. The two lists are filled and
     * cleared together.
     */
    private final List<Integer> stripKinds = new ArrayList<Integer>();
    /**
     * Views waiting to go back to the adapter as convertView, with one pool per kind, so a focused
     * view is only reused for the focused row.
     */
    private final List<List<View>> recycled = new ArrayList<List<View>>();
    /**
     * The item index of the strip's first child. It may be negative; those rows, like rows past
     * the last item, are empty.
     */
    private int stripFirst;
    /**
     * When set, the strip is rebuilt on the next draw.
     */
    private boolean stripDirty = true;

    private final Drawable centerDrawable;
    private final Drawable selectorDrawable;
    private final Drawable frameDrawable;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

    /**
     * Either callback measures again and clamps the current item. The observer is only ever
     * registered on the current adapter.
     */
    private final DataSetObserver dataObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            onItemsChanged();
        }

        @Override
        public void onInvalidated()
        {
            onItemsChanged();
        }
    };

    /** One animation step of the scroller; reposts itself until the scroll is over */
    private final Runnable scrollStep = new Runnable()
    {
        @Override
        public void run()
        {
            // A step that runs after the scroll was stopped does nothing.
            if (scrollMode == MODE_IDLE)
                return;
            scroller.computeScrollOffset();
            final int y = scroller.getCurrY();
            // The scroller gives positions counted from 0, so only the change since the last step
            // is applied. For example, positions 0, 14, 26 give deltas 14 and 12.
            final int delta = y - lastScrollerY;
            lastScrollerY = y;
            // A fling that reaches the first or last item ends at once. A snap is not cut short,
            // since it ends on a whole item.
            if (delta != 0 && doScroll(delta) && scrollMode == MODE_FLING)
                scroller.forceFinished(true);

            // A changing listener may have stopped or restarted the scroll meanwhile.
            if (scrollMode == MODE_IDLE)
                return;
            // A finished fling is followed by a snap, and the snap's end closes the scroll.
            if (!scroller.isFinished())
                postStep();
            else if (scrollMode == MODE_FLING)
                snap();
            else
            {
                // The offset is set to 0 at the end, which drops any pixel lost to rounding on the
                // way.
                scrollMode = MODE_IDLE;
                scrollingOffset = 0;
                invalidate();
                finishScrolling();
            }
        }
    };

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            // A touch stops a running fling or snap; the finger takes over from where it is.
            touchStoppedScroll = scrollMode != MODE_IDLE;
            if (touchStoppedScroll)
            {
                handler.removeCallbacks(scrollStep);
                scroller.forceFinished(true);
                scrollMode = MODE_IDLE;
            }
            // A new touch carries no fraction over from the last drag.
            dragRemainder = 0;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            startScrolling();
            // distanceY is positive when the finger moves up; the content follows the finger.
            dragRemainder -= distanceY;
            // Whole pixels are applied and the fraction is carried. Drags of distanceY -2.4 and
            // then -1.8 move the content 2 px and then 2 px, leaving 0.2.
            final int whole = (int) dragRemainder;
            dragRemainder -= whole;
            if (whole != 0)
                doScroll(whole);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // velocityY is in px per second and positive downward, the same sign as
            // scrollingOffset.
            fling((int) velocityY);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            // A tap that only stopped a fling or snap selects nothing.
            if (!touchStoppedScroll)
                onTap(e.getY());
            return true;
        }
    };

    public WheelView(Context context)
    {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    @SuppressWarnings("deprecation")
    public WheelView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, gestureListener);
        // A long press would swallow the drag that follows it.
        gestureDetector.setIsLongpressEnabled(false);

        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        // One pool per kind, indexed by ROW_ITEM to ROW_EMPTY, so the kinds must run from 0
        // without gaps.
        for (int kind = ROW_ITEM; kind <= ROW_EMPTY; kind++)
            recycled.add(new ArrayList<View>());

        // R is the package's own; its ids are pinned by res/values/public.xml.
        final Resources res = context.getResources();
        if (getBackground() == null) // a background set in the layout wins
            setBackgroundDrawable(res.getDrawable(R.drawable.wheel_bg_flat));
        // Drawn by onDraw around the rows, so they stay fixed while the rows move.
        centerDrawable = res.getDrawable(R.drawable.wheel_val_flat);
        selectorDrawable = res.getDrawable(R.drawable.value_selector);
        frameDrawable = res.getDrawable(R.drawable.value_selector_bk);
    }

    /**
     * Sets the adapter. The current index is kept, clamped to the new adapter's range; if that
     * changes it, the changing listeners are told.
     */
    public void setViewAdapter(WheelViewAdapter adapter)
    {
        // Any running scroll ends first: the offset goes back to 0 and the scroll listeners hear
        // onScrollingFinished.
        stopScrolling();
        if (viewAdapter != null)
            viewAdapter.unregisterDataSetObserver(dataObserver);
        viewAdapter = adapter;
        if (viewAdapter != null)
            viewAdapter.registerDataSetObserver(dataObserver);

        // Views made by the old adapter may not suit the new one.
        itemsLayout.removeAllViews();
        stripKinds.clear();
        for (List<View> pool : recycled)
            pool.clear();
        // This clamps the current item to the new count. With a null adapter it becomes 0, and
        // that change is reported.
        onItemsChanged();
    }

    /**
     * Sets how many rows the wheel asks to show (its height when laid out with wrap_content).
     */
    public void setVisibleItems(int count)
    {
        // A count below 1 becomes 1.
        visibleItems = Math.max(1, count);
        stripDirty = true;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem()
    {
        return currentItem;
    }

    public void setCurrentItem(int index)
    {
        setCurrentItem(index, false);
    }

    /**
     * Selects an item. An index out of range is clamped to the first or last item; with no items
     * nothing happens. Animated, the wheel scrolls there and the changing listeners hear of every
     * item that passes the centre; otherwise it jumps there at once with one change reported.
     */
    public void setCurrentItem(int index, boolean animated)
    {
        if (getItemsCount() == 0)
            return;
        index = clampIndex(index);

        // A wheel not on screen has nothing to animate.
        if (animated && getWindowToken() != null)
        {
            // The distance in px from where the content is now to the target's rest position.
            // Going from item 2 at offset 10 to item 5 with 40 px rows gives (2 - 5) * 40 - 10 =
            // -130, so the content moves up.
            final int distance = (currentItem - index) * getItemHeight() - scrollingOffset;
            if (distance != 0)
            {
                final int duration = SNAP_DURATION + DURATION_PER_ITEM * Math.abs(index - currentItem);
                runScroller(distance, Math.min(duration, MAX_SCROLL_DURATION));
                return;
            }
        }
        // Also reached off screen or when already there. Any scroll in progress is dropped before
        // the jump.
        stopScrolling();
        setCurrentValue(index);
    }

    public void addChangingListener(OnWheelChangedListener listener)
    {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener)
    {
        scrollingListeners.add(listener);
    }

    // ---------------------------------------------------------------- state

    private int getItemsCount()
    {
        return viewAdapter != null ? viewAdapter.getItemsCount() : 0;
    }

    private int clampIndex(int index)
    {
        final int count = getItemsCount();
        // With no items this gives 0, so currentItem stays 0.
        return count == 0 ? 0 : Math.max(0, Math.min(index, count - 1));
    }

    /** Sets the current item and reports the change, if it is one */
    private void setCurrentValue(int index)
    {
        // The same index reports nothing and draws nothing.
        if (index == currentItem)
            return;
        final int old = currentItem;
        currentItem = index;
        // The focused row moved, so the strip must be built again.
        stripDirty = true;
        invalidate();
        // A copy, so a listener may remove itself while being told.
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners))
            listener.onChanged(this, old, index);
    }

    /** The adapter or its data changed: measure again and clamp the current item */
    private void onItemsChanged()
    {
        // Zeroing the sizes makes getItemHeight and getItemsWidth measure the adapter's views
        // again.
        itemHeight = 0;
        itemsWidth = -1;
        stripDirty = true;
        // Listeners may hear of the clamp before the new layout has happened.
        setCurrentValue(clampIndex(currentItem));
        requestLayout();
        invalidate();
    }

    // ---------------------------------------------------------------- scrolling

    /**
     * Moves the content by delta px (positive = down), moving the current item as rows pass the
     * centre. The content stops at the first and last items.
     * @return true if it was stopped by an end
     */
    private boolean doScroll(int delta)
    {
        final int count = getItemsCount();
        final int height = getItemHeight();
        if (count == 0)
            return true;

        // Suppose rows are 40 px, item 3 is current and the offset is 10. A delta of 15 makes the
        // offset 25, which is past half a row, so steps becomes 1. Item 2 becomes current, and the
        // offset becomes 25 - 40 = -15.
        scrollingOffset += delta;
        // Rows that passed the centre; a row counts once it is more than half way past.
        int steps = scrollingOffset / height;
        // Java's % keeps the sign of scrollingOffset, so -25 gives a rest of -25, and steps goes
        // down by one.
        final int rest = scrollingOffset % height;
        if (rest > height / 2)
            steps++;
        else if (rest < -height / 2)
            steps--;
        // The clamp keeps the target within the items. Any scroll beyond an end is removed just
        // below.
        final int target = clampIndex(currentItem - steps);
        scrollingOffset -= (currentItem - target) * height;

        boolean atEnd = false;
        // Content pushed down past the first item, or up past the last, is put back flush, and the
        // scroll reports that it hit an end.
        if ((target == 0 && scrollingOffset > 0) || (target == count - 1 && scrollingOffset < 0))
        {
            scrollingOffset = 0;
            atEnd = true;
        }
        invalidate();
        // Last, as a listener may change the wheel again.
        setCurrentValue(target);
        return atEnd;
    }

    private void fling(int velocity)
    {
        final int count = getItemsCount();
        final int height = getItemHeight();
        if (count == 0)
            return;

        // How far the content may still go before the first or last item reaches the centre.
        final int maxY = currentItem * height - scrollingOffset;
        final int minY = -((count - 1 - currentItem) * height + scrollingOffset);
        startScrolling();
        lastScrollerY = 0;
        scrollMode = MODE_FLING;
        // Scroller coordinates start from 0, the same as lastScrollerY.
        scroller.fling(0, 0, 0, velocity, 0, 0, minY, maxY);
        // Make the fling end on a whole item, so the snap after it has nothing left to do.
        final int end = Math.round((float) (scroller.getFinalY() + scrollingOffset) / height) * height - scrollingOffset;
        // The end stays within the same limits the fling was given. If the scroller would end at
        // 95 with offset 0, it ends at 80 instead.
        scroller.setFinalY(Math.max(minY, Math.min(maxY, end)));
        postStep();
    }

    /** Scrolls back to rest on the current item, or finishes if already there */
    private void snap()
    {
        if (scrollingOffset == 0)
        {
            scrollMode = MODE_IDLE;
            finishScrolling();
            return;
        }
        // Run as a snap, so scrollStep ends it with the offset at 0.
        runScroller(-scrollingOffset, SNAP_DURATION);
    }

    /** Scrolls the content by distance px; it ends resting on a whole item */
    private void runScroller(int distance, int duration)
    {
        startScrolling();
        lastScrollerY = 0;
        // Animated selection also runs in this mode, so its end is not followed by another snap.
        scrollMode = MODE_SNAP;
        scroller.startScroll(0, 0, 0, distance, duration);
        postStep();
    }

    private void postStep()
    {
        // Removing first means there is never more than one step pending.
        handler.removeCallbacks(scrollStep);
        handler.postDelayed(scrollStep, FRAME_DELAY);
    }

    /** Stops any scroll at once, leaving the current item at rest in the centre */
    private void stopScrolling()
    {
        handler.removeCallbacks(scrollStep);
        scroller.forceFinished(true);
        scrollMode = MODE_IDLE;
        dragRemainder = 0;
        if (scrollingOffset != 0)
        {
            scrollingOffset = 0;
            invalidate();
        }
        // The listeners hear this only if a scroll had been started.
        finishScrolling();
    }

    private void startScrolling()
    {
        // Reported once per scroll, even when one scroll spans a drag, a fling and a snap.
        if (scrollingPerformed)
            return;
        scrollingPerformed = true;
        // A copy, so a listener may remove itself while being told.
        for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners))
            listener.onScrollingStarted(this);
    }

    private void finishScrolling()
    {
        if (!scrollingPerformed)
            return;
        scrollingPerformed = false;
        for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners))
            listener.onScrollingFinished(this);
    }

    // ---------------------------------------------------------------- touch

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // With no items, or while disabled, the whole gesture is declined and goes to the views
        // below.
        if (!isEnabled() || getItemsCount() == 0)
            return false;

        final int action = event.getActionMasked();
        // Keep a scrolling parent from taking over the drag.
        if (action == MotionEvent.ACTION_DOWN && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);

        gestureDetector.onTouchEvent(event);

        // A drag without fling, or a tap, leaves the scroller idle: come to rest on an item.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scrollMode == MODE_IDLE)
            snap();
        return true;
    }

    /** Selects the tapped row, scrolling to it */
    private void onTap(float y)
    {
        final int height = getItemHeight();
        // The distance of the tap from the middle of the centre row, after the content's shift.
        // With 40 px rows, 50 px below the middle rounds to 1, so the next item is chosen.
        final float fromCentre = y - getCentreRowTop() - height / 2f - scrollingOffset;
        final int index = currentItem + Math.round(fromCentre / height);
        if (index < 0 || index >= getItemsCount())
            return; // an empty row beyond the ends

        if (index != currentItem)
            setCurrentItem(index, true);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Ends any scroll before the view leaves the window: the pending step is removed and the
        // scroll listeners are told.
        stopScrolling();
        super.onDetachedFromWindow();
    }

    // ---------------------------------------------------------------- measuring

    private int dp(int value)
    {
        // Rounded to the nearest px; 2 dp at density 1.5 gives 3 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Measures a row without limits and returns its wanted width or height */
    private static int measure(View row, boolean width)
    {
        // The adapter may return null for a row, and that counts as 0.
        if (row == null)
            return 0;
        // Rows measured here live outside any parent; a TextView among them needs layout params
        // to take a later setText.
        if (row.getLayoutParams() == null)
            row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // UNSPECIFIED lets the row report its natural size.
        final int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        row.measure(unspecified, unspecified);
        return width ? row.getMeasuredWidth() : row.getMeasuredHeight();
    }

    private int getItemHeight()
    {
        // The height is cached only once it is positive.
        if (itemHeight > 0)
            return itemHeight;
        int height = 0;
        if (viewAdapter != null)
        {
            // The focused row may have a bolder style, so the taller of the two wins.
            if (viewAdapter.getItemsCount() > 0)
                height = Math.max(measure(viewAdapter.getItem(0, null, itemsLayout), false),
                        measure(viewAdapter.getFocusedItem(0, null, itemsLayout), false));
            else
                height = measure(viewAdapter.getEmptyItem(null, itemsLayout), false);
        }
        if (height <= 0)
            return dp(DEFAULT_ITEM_HEIGHT_DP); // not kept: try measuring again next time
        itemHeight = height;
        return height;
    }

    /** Width of the widest row, plain or focused */
    private int getItemsWidth()
    {
        if (itemsWidth >= 0)
            return itemsWidth;
        int width = 0;
        if (viewAdapter != null)
        {
            width = measure(viewAdapter.getEmptyItem(null, itemsLayout), true);
            View item = null;
            View focused = null;
            // This measures every item, plain and focused, passing the last views back as
            // convertView, so its cost grows with the number of items.
            for (int i = 0; i < viewAdapter.getItemsCount(); i++)
            {
                item = viewAdapter.getItem(i, item, itemsLayout);
                focused = viewAdapter.getFocusedItem(i, focused, itemsLayout);
                width = Math.max(width, Math.max(measure(item, true), measure(focused, true)));
            }
        }
        // Cached even when 0, because -1 alone means unmeasured.
        itemsWidth = width;
        return width;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // An exact width (a fixed size, or one the layout sets) saves measuring every item.
        final boolean exactWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY;
        int width = (exactWidth ? 0 : getItemsWidth()) + getPaddingLeft() + getPaddingRight();
        width = Math.max(width, getSuggestedMinimumWidth());
        // For example, 5 rows of 40 px with 8 px of padding top and bottom gives 216.
        int height = visibleItems * getItemHeight() + getPaddingTop() + getPaddingBottom();
        height = Math.max(height, getSuggestedMinimumHeight());
        // resolveSize lets an exact or at-most spec from the parent override the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The number of rows built around the current item depends on the height.
        stripDirty = true;
    }

    /** Top of the centre row, in view coordinates, when the content is at rest */
    private int getCentreRowTop()
    {
        final int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // With a height of 216, padding of 8 and 40 px rows, the content is 200 px and the centre
        // row starts at 8 + 80 = 88.
        return getPaddingTop() + (contentHeight - getItemHeight()) / 2;
    }

    // ---------------------------------------------------------------- drawing

    /**
     * Fills the strip with the rows from stripFirst down: enough above and below the current
     * item to cover the view even while the content is shifted by up to half a row.
     */
    private void buildStrip(int width, int rowHeight)
    {
        // Hands the old rows back to the pool of their kind before the strip is emptied.
        for (int i = 0; i < itemsLayout.getChildCount(); i++)
            recycled.get(stripKinds.get(i)).add(itemsLayout.getChildAt(i));
        itemsLayout.removeAllViews();
        stripKinds.clear();

        final int count = getItemsCount();
        // With a 216 px view and 40 px rows this is 216 / 2 / 40 + 1 = 3, so 7 rows are built.
        final int rowsAround = getHeight() / 2 / rowHeight + 1;
        stripFirst = currentItem - rowsAround;
        for (int index = stripFirst; index <= currentItem + rowsAround; index++)
        {
            final int kind = index < 0 || index >= count ? ROW_EMPTY : index == currentItem ? ROW_FOCUSED : ROW_ITEM;
            final List<View> pool = recycled.get(kind);
            // Reuses the last view pooled for this kind, if there is one.
            final View convertView = pool.isEmpty() ? null : pool.remove(pool.size() - 1);
            View row;
            if (kind == ROW_FOCUSED)
                row = viewAdapter.getFocusedItem(index, convertView, itemsLayout);
            else if (kind == ROW_ITEM)
                row = viewAdapter.getItem(index, convertView, itemsLayout);
            else
                row = viewAdapter.getEmptyItem(convertView, itemsLayout);
            if (row == null)
                row = new View(getContext()); // the adapter shows nothing for this row
            // Every row gets exactly rowHeight, whatever it measures on its own.
            itemsLayout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
            stripKinds.add(kind);
        }

        // The strip is never attached to a window, so it is measured and laid out here by hand.
        final int stripHeight = rowHeight * stripKinds.size();
        itemsLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(stripHeight, MeasureSpec.EXACTLY));
        itemsLayout.layout(0, 0, width, stripHeight);
        stripDirty = false;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        final int left = getPaddingLeft();
        final int right = getWidth() - getPaddingRight();
        final int top = getPaddingTop();
        final int bottom = getHeight() - getPaddingBottom();
        final int height = getItemHeight();
        final int centreTop = getCentreRowTop();

        // Highlight behind the centre row; it stays put while the rows move.
        centerDrawable.setBounds(left, centreTop, right, centreTop + height);
        centerDrawable.draw(canvas);

        if (viewAdapter != null && right > left)
        {
            // Rebuilt when marked dirty or when the width changed.
            if (stripDirty || itemsLayout.getWidth() != right - left)
                buildStrip(right - left, height);
            canvas.save();
            canvas.clipRect(left, top, right, bottom);
            // Item stripFirst sits (currentItem - stripFirst) rows above the current one, so the
            // strip starts that many rows above centreTop and is then moved by scrollingOffset. In
            // the example, 88 - 3 * 40 = -32.
            canvas.translate(left, centreTop + (stripFirst - currentItem) * height + scrollingOffset);
            itemsLayout.draw(canvas);
            canvas.restore();
        }

        // Selector lines on the top and bottom edges of the centre row
        final int line = dp(SELECTOR_LINE_DP);
        selectorDrawable.setBounds(left, centreTop, right, centreTop + line);
        selectorDrawable.draw(canvas);
        selectorDrawable.setBounds(left, centreTop + height - line, right, centreTop + height);
        selectorDrawable.draw(canvas);

        // Frame around the whole wheel
        final int frame = dp(FRAME_LINE_DP);
        final int w = getWidth();
        final int h = getHeight();
        // The frame is drawn over everything on the view's outer edge, ignoring padding.
        drawFrameEdge(canvas, 0, 0, w, frame);
        drawFrameEdge(canvas, 0, h - frame, w, h);
        drawFrameEdge(canvas, 0, 0, frame, h);
        drawFrameEdge(canvas, w - frame, 0, w, h);
    }

    private void drawFrameEdge(Canvas canvas, int left, int top, int right, int bottom)
    {
        frameDrawable.setBounds(left, top, right, bottom);
        frameDrawable.draw(canvas);
    }
}
