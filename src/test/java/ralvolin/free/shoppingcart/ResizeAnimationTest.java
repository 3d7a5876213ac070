/*
 * Checks ResizeAnimation by driving it by hand through three timestamps, with a linear
 * interpolator and a one-second duration. After each step it reads the view's layout height,
 * expecting 100, 200 and then 300.
 */
package ralvolin.free.shoppingcart;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resize animation steps a view's layout height from the start to the target. */
@RunWith(RobolectricTestRunner.class)
public class ResizeAnimationTest {

    @Test
    public void heightStepsFromStartToTarget() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(50, 100));
        ResizeAnimation animation = new ResizeAnimation(view, 300, 100);
        // The animation gets the view's 50 by 100 size and a 50 by 400 parent.
        animation.initialize(50, 100, 50, 400);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(1000);
        // With a start time of 0, the times passed to getTransformation are offsets from the
        // start.
        animation.setStartTime(0);
        int[] expected = {100, 200, 300};
        for (int i = 0; i < 3; i++) {
            // Times 0, 500 and 1000 ms give fractions 0, 0.5 and 1. Linearly, 100 + 200 × fraction
            // yields 100, 200 and 300.
            animation.getTransformation(i * 500, new Transformation());
            assertEquals(expected[i], view.getLayoutParams().height);
        }
    }
}
