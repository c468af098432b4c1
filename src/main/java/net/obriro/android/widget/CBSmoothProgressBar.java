/*
 * Indeterminate progress bar whose animated drawable is built in code from the app's dimension and
 * colour resources. It replaces any indeterminate drawable set up by the superclass constructor.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import net.obriro.android.R;

public class CBSmoothProgressBar extends SmoothProgressBar {
    public CBSmoothProgressBar(Context context) {
        this(context, null /* attrs */, 0 /* defStyle */);
    }

    public CBSmoothProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0 /* defStyle */);
    }

    public CBSmoothProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Resources resources = getResources();

        // Indeterminate mode makes the bar show the looping animation instead of a fixed progress
        // level.
        setIndeterminate(true);
        // Five sections cycle through the colours of the KProgressArray resource at 1.1 times the
        // base speed, eased by FastOutSlowInInterpolator, with gradients, mirroring and reversal
        // all off.
        SmoothProgressDrawable indeterminateDrawable = new SmoothProgressDrawable.Builder(context)
                .strokeWidth(resources.getDimensionPixelSize(R.dimen.KProgressStrokeWidth))
                .separatorLength(resources.getDimensionPixelSize(R.dimen.KProgressSeparatorLength))
                .sectionsCount(5)
                .colors(resources.getIntArray(R.array.KProgressArray))
                .speed(1.1f)
                .interpolator(new FastOutSlowInInterpolator())
                .gradients(false)
                .mirrorMode(false)
                .reversed(false)
                .build();
        setIndeterminateDrawable(indeterminateDrawable);
    }
}
