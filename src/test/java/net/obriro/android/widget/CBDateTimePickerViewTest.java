/*
 * Robolectric test that shows the reminder dialog fragment over a bare FragmentActivity and checks
 * the text of the date and time labels inside its date-time picker.
 */
package net.obriro.android.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import net.obriro.android.R;
import net.obriro.android.fragment.dialog.DateTimeDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The date-time picker of the reminder dialog takes its labels from the custom attributes that
 * the dialog's layout sets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CBDateTimePickerViewTest {

    @Test
    public void pickerInflatedFromTheDialogLayoutReadsItsAttributes() {
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The theme is set before the dialog is shown, so the dialog inflates its layout with the
        // app's styles.
        activity.setTheme(R.style.AppTheme);
        final DateTimeDialogFragment dialog = new DateTimeDialogFragment();
        dialog.show(activity.getSupportFragmentManager(), null);
        // show() only commits a fragment transaction; idling the main looper runs it, so
        // getDialog() and the picker's views exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        final View picker = dialog.getDialog().findViewById(R.id.picker_date_time);
        assertEquals("Date", ((TextView)picker.findViewById(R.id.label_date)).getText().toString());
        assertEquals("Time", ((TextView)picker.findViewById(R.id.label_time)).getText().toString());
    }
}
