/*
 * A CalendarView that, only on versions before Lollipop, recolors the month title and substitutes
 * a preferred height when the parent does not fix one. Every constructor runs initialize after the
 * superclass constructor. From Lollipop on, both behaviours fall straight through to CalendarView
 * unchanged.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.CalendarView;
import android.widget.TextView;

import java.lang.reflect.Field;

import net.obriro.android.CBApplication;
import net.obriro.android.R;
import net.obriro.android.util.CompatUtils;

public class CBCalendarView extends CalendarView {

    private static final int PREFERRED_HEIGHT_PRE_LOLLIPOP_DP = 250;

    public CBCalendarView(Context context) {
        super(context);
        initialize();
    }

    public CBCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CBCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private final void initialize()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //  Recolor the month name label pre-Lollipop
            try {
                // The month label is private to CalendarView, so it is reached by reflection
                // through its field name. A missing field or denied access is only logged, and the
                // label keeps its default color.
                Field field = CalendarView.class.getDeclaredField("mMonthName");
                if (field != null) {
                    field.setAccessible(true);
                    TextView monthLabel = (TextView) field.get(this);
                    monthLabel.setTextColor(CompatUtils.Resources.getColor(getResources(), R.color.KCharcoal));
                }
            } catch (NoSuchFieldException nsfe) {
                Log.e(CBApplication.LOG_TAG, nsfe.getMessage(), nsfe);
            } catch (IllegalAccessException iae) {
                Log.e(CBApplication.LOG_TAG, iae.getMessage(), iae);
            }
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            //  Use a preferred height unless the height is exact
            int specMode = MeasureSpec.getMode(heightMeasureSpec);
            int specSize = MeasureSpec.getSize(heightMeasureSpec);

            // A non-exact height becomes 250 dp, capped by an AT_MOST limit, and is passed on as
            // EXACTLY so CalendarView uses it as given. At density 2 that is 500 pixels, or 400
            // under a 400 pixel limit.
            if (specMode != MeasureSpec.EXACTLY) {
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PREFERRED_HEIGHT_PRE_LOLLIPOP_DP, getResources().getDisplayMetrics());
                if (specMode == MeasureSpec.AT_MOST) {
                    height = Math.min(height, specSize);
                }
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
