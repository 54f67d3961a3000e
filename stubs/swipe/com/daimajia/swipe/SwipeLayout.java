/*
 * Stand-in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout), whose served build rests on the
 * old support-library RecyclerView: only the members the app calls, plus what the adapters' item
 * manager needs. A FrameLayout whose last child (the surface) is dragged to the left to uncover
 * its first child (the bottom view, at the right edge); let go, it snaps open past half the
 * bottom view's width and closed otherwise.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    public enum Status { Middle, Open, Close }

    /** Told when a drag leaves the layout open or closed. */
    public interface SwipeListener {
        void onSettled(SwipeLayout layout, boolean open);
    }

    private final int touchSlop;
    private boolean rightSwipeEnabled = true;
    private boolean opened;
    private boolean dragging;
    private float downX;
    private float startX;
    private SwipeListener listener;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setRightSwipeEnabled(boolean enabled) {
        rightSwipeEnabled = enabled;
    }

    public Status getOpenStatus() {
        // Middle here means only that a drag is under way, whatever the offset, unlike the
        // library, which derives the status from where the surface sits.
        return dragging ? Status.Middle : opened ? Status.Open : Status.Close;
    }

    public void setSwipeListener(SwipeListener listener) {
        this.listener = listener;
    }

    /** Opens or closes at once, without telling the listener. */
    public void setOpen(boolean open) {
        opened = open;
        place();
    }

    private View surface() {
        return getChildAt(getChildCount() - 1);
    }

    private int range() {
        return getChildAt(0).getWidth();
    }

    private void place() {
        surface().setTranslationX(opened ? -range() : 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!dragging) place();
    }

    /** Starts the drag once the finger has moved sideways past the touch slop. */
    private boolean drag(MotionEvent event) {
        if (!dragging && rightSwipeEnabled && Math.abs(event.getX() - downX) > touchSlop) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            startX = surface().getTranslationX();
            dragging = false;
            return false;
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && drag(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (drag(event)) {
                    surface().setTranslationX(Math.max(-range(), Math.min(0, startX + event.getX() - downX)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    setOpen(surface().getTranslationX() < -range() / 2f);
                    if (listener != null) listener.onSettled(this, opened);
                }
                break;
            default:
        }
        return true;
    }
}
