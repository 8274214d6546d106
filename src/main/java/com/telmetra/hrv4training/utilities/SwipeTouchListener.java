/*
 * Turns raw touches on a view into left or right swipe callbacks. onTouch hands every event to a
 * GestureDetector, whose listener classifies flings and calls onSwipeRight or onSwipeLeft. Both
 * are empty here, so subclasses override them to act.
 */
package com.telmetra.hrv4training.utilities;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public SwipeTouchListener(Context ctx){
        gestureDetector = new GestureDetector(ctx, new SwipeGestureListener());
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        /**
         * Returning true on the down event makes onTouch consume it, so the view keeps receiving
         * the rest of the gesture and a fling can be detected.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            // Either event can be null, for instance when the detector never saw the initial down;
            // such flings are ignored.
            if(e2 == null || e1 == null)
                return result;

            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();

            // Only mostly-horizontal flings count. Example: diffX = -150, diffY = 40, velocityX =
            // -500 passes both 100 thresholds and calls onSwipeLeft. Vertical flings return false.
            if(Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    result = true;
                }
            }
            return result;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent){
        // The detector's result is returned, so true consumes the event.
        return gestureDetector.onTouchEvent(motionEvent);
    }

    public void onSwipeRight(){

    }

    public void onSwipeLeft(){

    }
}
