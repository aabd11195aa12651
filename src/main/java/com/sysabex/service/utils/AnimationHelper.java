/*
 * Computes touch-gesture kinematics and runs a fade animation. getAcceleration calls getSpeed
 * twice, and getSpeed calls getPointsDistance. All three work in raw screen pixels and event-time
 * milliseconds, so speeds are in pixels per millisecond. The animation side pairs a looping alpha
 * fade with a listener factory that clears the view's animation when it ends.
 */
package com.sysabex.service.utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimationHelper {
    public static float getAcceleration(MotionEvent prev, MotionEvent curr, MotionEvent nxt) {
        float a = 1;

        // Compute the time deltas:
        float dt1 = curr.getEventTime() - prev.getEventTime();
        float dt2 = nxt.getEventTime() - curr.getEventTime();

        // Compute the speeds:
        float v1 = getSpeed(prev, curr);
        float v2 = getSpeed(curr, nxt);
        // Calculate the acceleration over the time between the middles of the two intervals:
        a = (v2 - v1) / ((dt1 + dt2) / 2);

        return a;
    }

    public static float getSpeed(MotionEvent first, MotionEvent last) {
        // Compute the speed between those motion events.
        float d = getPointsDistance(last, first);
        float t = last.getEventTime() - first.getEventTime();
        // If both events share a timestamp, t is 0 and float division gives infinity, or NaN when
        // d is also 0.
        float v = d / t;

        return v;
    }

    public static float getPointsDistance(MotionEvent a, MotionEvent b) {
        float dx = b.getRawX() - a.getRawX();
        float dy = b.getRawY() - a.getRawY();
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public static void flickAnimation(final View view) {
        final AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        // Fades from fully transparent to opaque over 500 ms and restarts forever. The accelerate
        // interpolator keeps the view dim longer before it brightens.
        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setAnimationListener(AnimationHelper.getAnimationListener(view, null, null));
        view.startAnimation(anim);
    }

    public static Animation.AnimationListener getAnimationListener(final View view, final Runnable startCallback, final Runnable endCallback) {
        Animation.AnimationListener result = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing first detaches the finished animation before the end callback runs.
                // Either callback may be null, and a null callback is skipped.
                view.clearAnimation();
                if (endCallback != null) {
                    endCallback.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                if (startCallback != null)
                    startCallback.run();

            }
        };
        return result;
    }

}
