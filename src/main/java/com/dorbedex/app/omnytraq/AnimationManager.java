package com.dorbedex.app.omnytraq;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * Animates a tile from its last shown values to its new ones with a ValueAnimator.
 */
public class AnimationManager {

    private static final long DURATION_MILLIS = 400;

    /** Animations run unless the system has turned animators off. */
    public boolean useAnimation() {
        return ValueAnimator.areAnimatorsEnabled();
    }

    public void prepareAnimated(final Animated animated) {
        if (!animated.hasAnimatedValuesChanged()) {
            return;
        }
        List<PropertyValuesHolder> values = new ArrayList<>();
        animated.prepareAnimatedValues(values);
        animated.saveAnimatedValues();
        if (values.isEmpty()) {
            animated.showFirstAnimatedValues();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(values.toArray(new PropertyValuesHolder[0]));
        animator.setDuration(DURATION_MILLIS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animated.onAnimationUpdate(animation);
            }
        });
        animator.start();
    }

    /** A tile whose shown values can be animated. */
    public interface Animated {
        boolean hasAnimatedValuesChanged();

        void prepareAnimatedValues(List<PropertyValuesHolder> values);

        void showFirstAnimatedValues();

        void saveAnimatedValues();

        void onAnimationUpdate(ValueAnimator animation);
    }
}
