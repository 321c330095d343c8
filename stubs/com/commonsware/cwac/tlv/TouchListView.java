// Stand-in for com.commonsware.cwac.tlv.TouchListView (CWAC TouchListView, not served by a registry):
// a ListView whose rows are dragged by their grabber view. Releasing a row over another row reports
// DropListener.drop(from, to); releasing it dragged sideways past half the list's width reports
// RemoveListener.remove(which).
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class TouchListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private int grabberId = -1;
    private DropListener dropListener;
    private RemoveListener removeListener;
    private View dragView;
    private int dragFrom = INVALID_POSITION;
    private float downX;
    private float downY;

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGrabberId(int grabberId) {
        this.grabberId = grabberId;
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void setRemoveListener(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (position != INVALID_POSITION) {
                View row = getChildAt(position - getFirstVisiblePosition());
                View grabber = row.findViewById(grabberId);
                if (grabber != null) {
                    Rect hit = new Rect();
                    grabber.getDrawingRect(hit);
                    offsetDescendantRectToMyCoords(grabber, hit);
                    if (hit.contains((int) ev.getX(), (int) ev.getY())) {
                        dragView = row;
                        dragFrom = position;
                        downX = ev.getX();
                        downY = ev.getY();
                        return true;
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragView == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragView.setTranslationX(removeListener != null ? Math.max(0, ev.getX() - downX) : 0);
                dragView.setTranslationY(ev.getY() - downY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragView.setTranslationX(0);
                dragView.setTranslationY(0);
                dragView = null;
                if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    break;
                }
                if (removeListener != null && ev.getX() - downX > getWidth() / 2f) {
                    removeListener.remove(dragFrom);
                } else if (dropListener != null) {
                    int to = pointToPosition(getWidth() / 2, (int) ev.getY());
                    if (to == INVALID_POSITION) {
                        to = ev.getY() < downY ? getFirstVisiblePosition() : getLastVisiblePosition();
                    }
                    if (to != dragFrom && to != INVALID_POSITION) {
                        dropListener.drop(dragFrom, to);
                    }
                }
                break;
        }
        return true;
    }
}
