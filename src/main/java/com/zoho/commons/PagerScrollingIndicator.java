/*
 * Reads the attached RecyclerView's adapter count and its layout manager's first visible item each
 * time it draws, so it keeps no position of its own. The scroll listener only asks for a redraw,
 * while the adapter observer also re-measures, since the item count sets the row's width.
 * attachToRecyclerView detaches the earlier listener and observer first, so this view is
 * registered at most once. A dot's colour is blended between the faint and the accent colour by
 * how far the scroll has moved past the current item.
 */
package com.zoho.commons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.utils.ThemeUtils;

import display.ViewUtils;

/**
 * A row of dots, one per item of a horizontal RecyclerView used as a pager: the dot of the item
 * in view is drawn in the theme's accent colour, the others faint, and the highlight follows the
 * scroll. Drawn left to right; a caller mirrors the view for right-to-left layouts.
 */
public class PagerScrollingIndicator extends View {

    /**
     * The colour is set again for every dot before it is drawn.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int dotSize;
    private final int dotSpacing;
    private final int selectedColor;
    /**
     * Derived from the accent colour through ThemeUtils, so both dot colours follow the theme.
     */
    private final int dotColor;

    private RecyclerView recyclerView;
    private RecyclerView.Adapter<?> adapter;

    /**
     * Scrolling changes only which dot is lit, not the size, so a redraw is enough.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
            invalidate();
        }
    };

    /**
     * Range changes and moves are not overridden, so they neither re-measure nor redraw.
     */
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onChanged();
        }
    };

    public PagerScrollingIndicator(Context context) {
        this(context, null);
    }

    public PagerScrollingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotSize = ViewUtils.dpToPx(6f);
        dotSpacing = ViewUtils.dpToPx(6f);
        selectedColor = ThemeUtils.getAccentColor(context);
        dotColor = ThemeUtils.getColorWithAlpha(selectedColor, 30);
    }

    /**
     * Follows the RecyclerView (which needs a horizontal LinearLayoutManager) and its current
     * adapter; calling it again, with the same or another RecyclerView, replaces the last one.
     */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        detach();
        this.recyclerView = recyclerView;
        // The adapter is taken now; one set on the RecyclerView later is not followed until this
        // is called again.
        this.adapter = recyclerView.getAdapter();
        recyclerView.addOnScrollListener(scrollListener);
        // Without an adapter the count is 0, so the view measures to its padding and draws
        // nothing.
        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
        requestLayout();
        invalidate();
    }

    /**
     * Takes the listener and observer off the earlier RecyclerView and adapter so their callbacks
     * stop reaching this view.
     */
    private void detach() {
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(dataObserver);
        }
        recyclerView = null;
        adapter = null;
    }

    private int itemCount() {
        return adapter != null ? adapter.getItemCount() : 0;
    }

    /** The position in view, with the part scrolled towards the next item, e.g. 1.5 halfway from item 1 to 2. */
    private float currentPosition() {
        if (recyclerView == null || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return 0;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int first = layoutManager.findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) {
            return 0;
        }
        View firstView = layoutManager.findViewByPosition(first);
        // Without a laid-out first item the fraction can't be worked out, and a zero width would
        // divide by zero, so the whole position is returned.
        if (firstView == null || firstView.getWidth() == 0) {
            return first;
        }
        // The left edge goes negative as the first item scrolls off, e.g. left -150 on a 300-wide
        // item gives 0.5, so position 2.5 when first is 2; the clamp keeps the fraction within 0
        // to 1.
        float scrolled = -layoutManager.getDecoratedLeft(firstView) / (float) layoutManager.getDecoratedMeasuredWidth(firstView);
        return first + Math.max(0f, Math.min(1f, scrolled));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = itemCount();
        // Fits every dot and the gaps between them, e.g. 5 items give 5 dots and 4 gaps; with no
        // items only the padding.
        int width = getPaddingLeft() + getPaddingRight() + (count > 0 ? count * dotSize + (count - 1) * dotSpacing : 0);
        int height = getPaddingTop() + getPaddingBottom() + dotSize;
        // resolveSize keeps the size within the parent's constraints; the suggested minimum can
        // only widen it.
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = itemCount();
        // With one dot or none there is nothing to page through, though the view keeps its
        // measured size.
        if (count <= 1) {
            return;
        }
        float position = currentPosition();
        int current = (int) Math.floor(position);
        float fraction = position - current;
        float rowWidth = count * dotSize + (count - 1) * dotSpacing;
        // Centres the row in the padded area; when the view is narrower the row spills equally
        // past both sides.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = dotSize / 2f;
        for (int i = 0; i < count; i++) {
            // The current dot fades as the next lights up, e.g. at 2.25 dot 2 gets 0.75 of the
            // accent and dot 3 gets 0.25; on the last item there is no next dot to light.
            float highlight = i == current ? 1 - fraction : i == current + 1 ? fraction : 0;
            paint.setColor(blend(dotColor, selectedColor, highlight));
            canvas.drawCircle(left + i * (dotSize + dotSpacing) + radius, cy, radius, paint);
        }
    }

    /**
     * Blends each ARGB channel linearly: 0 gives from, 1 gives to, e.g. a channel going from 0 to
     * 200 at 0.25 gives 50.
     */
    private static int blend(int from, int to, float amount) {
        return Color.argb(
                Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * amount),
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * amount),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * amount),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * amount));
    }
}
