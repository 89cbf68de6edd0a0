/* Stand-in for the scroll bar library of this package, which no registry serves here. */
package com.turingtechnologies.materialscrollbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * A scroll bar over the right edge of a RecyclerView, added to the list's parent (a FrameLayout or
 * RelativeLayout); a new bar replaces an earlier one of the same list. The thumb follows the list
 * and dragging it scrolls the list; while the list moves, the first visible row's text shows.
 */
public class DragScrollBar extends View {
    private final RecyclerView list;
    private final boolean lightOnTouch;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int barWidth, thumbHeight, bubble;
    private Indicator indicator;
    private boolean indicatorOnScroll, dragging, showText;

    private final Runnable hideText = new Runnable() {
        @Override
        public void run() {
            showText = false;
            invalidate();
        }
    };

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            if (dy != 0 && indicatorOnScroll && !dragging)
                showTextAWhile();
            invalidate();
        }
    };

    /** With lightOnTouch the thumb turns white while it is dragged. */
    public DragScrollBar(Context context, RecyclerView list, boolean lightOnTouch) {
        super(context);
        this.list = list;
        this.lightOnTouch = lightOnTouch;
        float density = context.getResources().getDisplayMetrics().density;
        barWidth = (int) (24 * density);
        thumbHeight = (int) (48 * density);
        bubble = (int) (56 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(24 * density);
        if (list.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) list.getParent();
            for (int i = parent.getChildCount() - 1; i >= 0; i--) {
                View child = parent.getChildAt(i);
                if (child instanceof DragScrollBar && ((DragScrollBar) child).list == list) {
                    list.removeOnScrollListener(((DragScrollBar) child).scrollListener);
                    parent.removeViewAt(i);
                }
            }
            // Wide enough for the text left of the bar; touches off the thumb pass on to the list.
            int width = barWidth + 2 * bubble, height = ViewGroup.LayoutParams.MATCH_PARENT;
            if (parent instanceof RelativeLayout) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                parent.addView(this, lp);
            } else
                parent.addView(this, new FrameLayout.LayoutParams(width, height, Gravity.END));
        }
        list.addOnScrollListener(scrollListener);
    }

    /** With showOnScroll the text shows while the list scrolls, not only while the thumb is dragged. */
    public void addIndicator(Indicator indicator, boolean showOnScroll) {
        this.indicator = indicator;
        this.indicatorOnScroll = showOnScroll;
    }

    private void showTextAWhile() {
        showText = true;
        removeCallbacks(hideText);
        postDelayed(hideText, 1000);
    }

    private boolean scrollable() {
        return list.computeVerticalScrollRange() > list.computeVerticalScrollExtent();
    }

    private float thumbTop() {
        float range = list.computeVerticalScrollRange() - list.computeVerticalScrollExtent();
        float fraction = Math.min(1f, list.computeVerticalScrollOffset() / range);
        return list.getTop() - getTop() + fraction * (list.getHeight() - thumbHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!scrollable())
            return;
        float top = thumbTop(), right = getWidth();
        paint.setColor(dragging && lightOnTouch ? Color.WHITE : Color.GRAY);
        canvas.drawRoundRect(new RectF(right - barWidth / 2f, top, right - barWidth / 4f, top + thumbHeight), 4, 4, paint);

        View first = list.getChildAt(0);
        if (!(showText || dragging) || indicator == null || list.getAdapter() == null || first == null)
            return;
        int position = list.getChildAdapterPosition(first);
        String text = position == RecyclerView.NO_POSITION ? null : indicator.getText(list.getAdapter(), position);
        if (text == null || text.isEmpty())
            return;
        float width = Math.min(Math.max(bubble, paint.measureText(text) + bubble / 2f), 2 * bubble);
        float left = right - barWidth - width;
        top = Math.max(list.getTop() - getTop(), top + (thumbHeight - bubble) / 2f);
        paint.setColor(Color.DKGRAY);
        canvas.drawRoundRect(new RectF(left, top, left + width, top + bubble), bubble / 4f, bubble / 4f, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, left + width / 2f, top + bubble / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (event.getX() < getWidth() - barWidth || !scrollable()
                        || Math.abs(event.getY() - thumbTop() - thumbHeight / 2f) > thumbHeight)
                    return false;
                dragging = true;
                removeCallbacks(hideText);
                getParent().requestDisallowInterceptTouchEvent(true);
                // falls through: the thumb jumps to the finger
            case MotionEvent.ACTION_MOVE:
                scrollListTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                showTextAWhile();
                invalidate();
                return true;
        }
        return false;
    }

    /** Puts the row at the finger's share of the track at the top of the list. */
    private void scrollListTo(float y) {
        RecyclerView.Adapter adapter = list.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0)
            return;
        float fraction = (y - (list.getTop() - getTop()) - thumbHeight / 2f) / (list.getHeight() - thumbHeight);
        int target = Math.round(Math.max(0f, Math.min(1f, fraction)) * (adapter.getItemCount() - 1));
        if (list.getLayoutManager() instanceof LinearLayoutManager)
            ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(target, 0);
        else
            list.scrollToPosition(target);
        invalidate();
    }
}
