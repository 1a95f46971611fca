/*
 * Turns a view's touch stream into swipe callbacks. onTouch clears swipeKind and feeds the event
 * to a GestureDetector. The detector's onFling sorts the motion by its stronger axis, calls one of
 * the four overridable methods and records the kind. onTouch then reads that kind to decide
 * whether to cancel the view's own touch handling. The detector keeps state between events, so one
 * listener should serve one view at a time.
 */
package biblia.audio.espanol.huerfanojoacim;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports swipes in four directions. Callers override the onSwipe methods.
 * Taps, long presses and scrolls pass through to the view; only the end of a recognised
 * horizontal swipe is taken away from it, so the row under the finger is not clicked.
 */
public class SwipeGestureListener implements View.OnTouchListener {

    /**
     * Both thresholds are raw pixels and are not scaled for screen density.
     */
    private static final int SWIPE_DISTANCE = 100;   // px
    private static final int SWIPE_VELOCITY = 100;   // px per second

    private final GestureDetector gestureDetector;
    // Set by onFling while the current event is being handled: 0 none, 1 horizontal, 2 vertical.
    private int swipeKind;

    public SwipeGestureListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // There is no start point to measure from when either event is missing.
                if (e1 == null || e2 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // The larger displacement picks the axis. For example, dx = -150 and dy = 40 is
                // horizontal and, if fast enough, a left swipe. Equal displacements go to the
                // vertical branch.
                if (Math.abs(dx) > Math.abs(dy)) {
                    // Distance and speed must both exceed 100. A 90 px move at any speed is
                    // ignored and returns false.
                    if (Math.abs(dx) > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY) {
                        swipeKind = 1;
                        if (dx < 0) {
                            onSwipeLeft();
                        } else {
                            onSwipeRight();
                        }
                        return true;
                    }
                } else if (Math.abs(dy) > SWIPE_DISTANCE && Math.abs(velocityY) > SWIPE_VELOCITY) {
                    swipeKind = 2;
                    if (dy < 0) {
                        onSwipeUp();
                    } else {
                        onSwipeDown();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Reset on every event, so only a fling recognised during this very event counts.
        swipeKind = 0;
        boolean handled = gestureDetector.onTouchEvent(event);
        if (handled && swipeKind == 1) {
            // A list sees a sideways move as a tap in progress: cancel it so no click or long
            // press follows, and keep the final event from it.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            // Sent straight to the view so its own handlers see the cancel. The copy from obtain
            // is then recycled back to the MotionEvent pool.
            v.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        // Vertical swipes were already scrolls: the view finishes them (and its fling) itself.
        return false;
    }

    /**
     * Empty by default, so subclasses override only the directions they need.
     */
    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }
}
