/*
 * Factory helpers for property animations: an endlessly repeating sweep of a drawable's level, a
 * keyframed scale bounce, and a combined spin and shrink of a view. The level sweep animates
 * through levelProperty, a Property over Drawable.getLevel and setLevel, so the animator calls
 * those methods directly instead of looking them up by name.
 */
package com.ralvera;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.util.Property;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public final class LevelAnimators {
    public static final Property<Drawable, Integer> levelProperty =
        new Property<Drawable, Integer>(Integer.class, "level") {
            @Override
            public final Integer get(Drawable object) { return object.getLevel(); }

            @Override
            public final void set(Drawable object, Integer value) { object.setLevel(value); }
        };

    public static ValueAnimator createLevelAnimator(Drawable target, Interpolator interpolator) {
        final Keyframe startAngle = Keyframe.ofInt(0f, 0);
        // Drawable levels run from 0 to 10000, so one cycle sweeps the whole range.
        final Keyframe endAngle = Keyframe.ofInt(1f, 10000);
        final PropertyValuesHolder level = PropertyValuesHolder.ofKeyframe(levelProperty, startAngle, endAngle);

        final ObjectAnimator result = ObjectAnimator.ofPropertyValuesHolder(target, level);
        result.setInterpolator(interpolator);
        // With INFINITE repeats the animator runs until the caller cancels it.
        result.setRepeatCount(ObjectAnimator.INFINITE);
        return result;
    }

    public static ValueAnimator createBounceAnimator(View view) {
        final Keyframe[] kf = new Keyframe[5];
        // The first frame is scale 0, so the view starts invisible and pops in.
        kf[0] = Keyframe.ofFloat(0f, 0f);
        kf[1] = Keyframe.ofFloat(0.3f, 1.24f); // 24% larger
        kf[2] = Keyframe.ofFloat(0.5f, 0.80f); // smaller
        kf[3] = Keyframe.ofFloat(0.7f, 1.08f); // bit larger
        kf[4] = Keyframe.ofFloat(1f, 1f); // back to original
        // The same keyframes drive both axes, so the view scales uniformly.
        PropertyValuesHolder width = PropertyValuesHolder.ofKeyframe(View.SCALE_X, kf);
        PropertyValuesHolder height = PropertyValuesHolder.ofKeyframe(View.SCALE_Y, kf);

        ValueAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(view, width, height);
        pulse.setTarget(view);
        // Linear interpolation keeps the keyframe fractions as time fractions; the default
        // accelerate-decelerate interpolator would shift where the peaks fall.
        pulse.setInterpolator(new LinearInterpolator());

        return pulse;
    }

    public static ValueAnimator createSpinAndShrinkAnimator(View view) {
        final PropertyValuesHolder width = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.f, 0.f);
        final PropertyValuesHolder height = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.f, 0.f);
        final PropertyValuesHolder rot = PropertyValuesHolder.ofFloat(View.ROTATION, 0.f, 360.f);

        // No duration or interpolator is set here, so the animator's defaults apply, and the view
        // ends at scale 0 after one full turn.
        return ObjectAnimator.ofPropertyValuesHolder(view, width, height, rot);
    }
}
