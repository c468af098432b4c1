/*
 * Lets the user choose when a reminder fires: tomorrow, in two days or in a week, at the
 * notification time from the session's user details, or at a custom date picked in a nested
 * DateTimeDialogFragment. The caller sets the texts, the maximum date, the listener and optional
 * animation info. Each setter stores its value and pushes it into the views once onCreateDialog
 * has inflated them, and setup() replays the stored values at that point. Checking an option
 * computes mScheduledDate and enables the positive button. The three action buttons report
 * schedule, cancel or delete to the Listener and then dismiss. With AnimationInfo set, the window
 * grows out of a screen rectangle when shown and shrinks back into it before the real dismissal.
 */
package net.obriro.android.fragment.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.UserDetails;

public final class ScheduleReminderDialogFragment extends DialogFragment {

    /**
     * Each callback runs just before the dialog is dismissed. onScheduleReminder is only called
     * when a date has been chosen, so its argument is never null.
     */
    public interface Listener {

        void onScheduleReminder(Date date);
        void onDeleteReminder();
        void onCancel();
    }

    /**
     * Screen rectangle the dialog grows from and shrinks back into. fromX and fromY are compared
     * with getLocationOnScreen results, so they are screen coordinates of the top-left corner.
     * fromWidth and fromHeight are in the same pixels as the decor view's size.
     */
    public static final class AnimationInfo {
        public int fromX;
        public int fromY;
        public int fromWidth;
        public int fromHeight;
    }

    /**
     * Milliseconds, used for both the grow and the shrink animation.
     */
    private static final int SHOW_HIDE_ANIMATION_DURATION = 300;

    /**
     * Evaluated when the instance is constructed, so a user session with details must already
     * exist then. Its notification hour and minute fix the time of day for every preset and for
     * the picker's default date.
     */
    private final UserDetails mUserDetails = CBApiManager.getInstance().getUserSession()
            .getUserDetails();

    /**
     * The texts are kept in fields so that the setters work before the views exist; setup() copies
     * them into the views later.
     */
    private CharSequence mTitleText;
    private CharSequence mDateText;
    private CharSequence mScheduleTomorrowText;
    private CharSequence mScheduleDaysText;
    private CharSequence mScheduleWeekText;
    private CharSequence mScheduleDateText;
    private CharSequence mPositiveButtonText;
    private CharSequence mNeutralButtonText;
    private CharSequence mNegativeButtonText;
    private Listener mListener;
    /**
     * Null means no usable choice yet; the positive path then calls no listener and only
     * dismisses.
     */
    private Date mScheduledDate = null;
    /**
     * Handed to the date picker as its end date; it is passed on unchanged, even when never set.
     */
    private Date mScheduleMaxDate;
    /**
     * Null means no animation. dismiss() clears it, which turns the call made at the end of the
     * shrink animation into the plain base dismissal.
     */
    private AnimationInfo mAnimationInfo;

    private View mDialogView;
    private TextView mTitleTextView;
    private TextView mDateTextView;
    private RadioGroup mScheduleRadioGroup;
    private RadioButton mScheduleTomorrowButton;
    private RadioButton mScheduleDaysButton;
    private RadioButton mScheduleWeekButton;
    private RadioButton mScheduleDateButton;
    private Button mPositiveButton;
    private Button mNeutralButton;
    private Button mNegativeButton;
    private Dialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog that the system recreates, after a rotation for example, has lost the texts and
        // the listener that only the caller sets, so it is closed instead of shown.
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // Inflated without a parent, because the AlertDialog hosts the view through setView.
        mDialogView = activity.getLayoutInflater().inflate(R.layout.fragment_dialog_schedule_reminder, null);
        mTitleTextView = (TextView) mDialogView.findViewById(R.id.text_title);
        mDateTextView = (TextView) mDialogView.findViewById(R.id.text_date);
        mScheduleRadioGroup = (RadioGroup) mDialogView.findViewById(R.id.radio_group_schedule);
        mScheduleTomorrowButton = (RadioButton) mScheduleRadioGroup.findViewById(R.id.button_schedule_tomorrow);
        mScheduleDaysButton = (RadioButton) mScheduleRadioGroup.findViewById(R.id.button_schedule_days);
        mScheduleWeekButton = (RadioButton) mScheduleRadioGroup.findViewById(R.id.button_schedule_week);
        mScheduleDateButton = (RadioButton) mScheduleRadioGroup.findViewById(R.id.button_schedule_date);
        mPositiveButton = (Button) mDialogView.findViewById(R.id.button_positive);
        mNeutralButton = (Button) mDialogView.findViewById(R.id.button_neutral);
        mNegativeButton = (Button) mDialogView.findViewById(R.id.button_negative);
        mScheduleRadioGroup.setOnCheckedChangeListener(mCheckedChangeListener);
        // The custom-date button also needs a click listener: checking it changes no date, and
        // tapping an already checked radio button fires no checked change, so this click is what
        // opens the picker every time.
        mScheduleDateButton.setOnClickListener(mClickListener);
        mPositiveButton.setOnClickListener(mClickListener);
        mNeutralButton.setOnClickListener(mClickListener);
        mNegativeButton.setOnClickListener(mClickListener);
        // Setters called before this point only stored their text; now that the views exist, they
        // are applied.
        setup();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(mDialogView);
        mDialog = builder.create();
        // The grow animation is started from the show callback, since it works on the dialog
        // window's decor view and its place on screen.
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ScheduleReminderDialogFragment.this.onShow();
            }
        });
        return mDialog;
    }

    private void setup() {
        setTitle(mTitleText);
        setDate(mDateText);
        setScheduleTomorrowText(mScheduleTomorrowText);
        setScheduleDaysButton(mScheduleDaysText);
        setScheduleWeekText(mScheduleWeekText);
        setScheduleDateText(mScheduleDateText);
        setPositiveButton(mPositiveButtonText);
        setNeutralButton(mNeutralButtonText);
        setNegativeButton(mNegativeButtonText);
    }

    public void setAnimationInfo(AnimationInfo animationInfo) {
        mAnimationInfo = animationInfo;
    }

    public void setScheduleMaxDate(Date date) {
        mScheduleMaxDate = date;
    }

    /**
     * A null or empty text hides the view with GONE, so it takes no space; for example
     * setTitle("") removes the title row.
     */
    public void setTitle(CharSequence text) {
        mTitleText = text;
        if (mTitleTextView != null) {
            mTitleTextView.setText(text);
            mTitleTextView.setVisibility(mTitleTextView.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void setDate(CharSequence text) {
        mDateText = text;
        if (mDateTextView != null) {
            mDateTextView.setText(text);
            mDateTextView.setVisibility(mDateTextView.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Unlike the title, date and buttons, the radio options keep their visibility even when the
     * label is empty.
     */
    public void setScheduleTomorrowText(CharSequence text) {
        mScheduleTomorrowText = text;
        if (mScheduleTomorrowButton != null) {
            mScheduleTomorrowButton.setText(text);
        }
    }

    public void setScheduleDaysButton(CharSequence text) {
        mScheduleDaysText = text;
        if (mScheduleDaysButton != null) {
            mScheduleDaysButton.setText(text);
        }
    }

    public void setScheduleWeekText(CharSequence text) {
        mScheduleWeekText = text;
        if (mScheduleWeekButton != null) {
            mScheduleWeekButton.setText(text);
        }
    }

    public void setScheduleDateText(CharSequence text) {
        mScheduleDateText = text;
        if (mScheduleDateButton != null) {
            mScheduleDateButton.setText(text);
        }
    }

    /**
     * An empty or null text hides the button, so a caller can leave out an action such as delete.
     */
    public void setPositiveButton(CharSequence text) {
        mPositiveButtonText = text;
        if (mPositiveButton != null) {
            mPositiveButton.setText(text);
            mPositiveButton.setVisibility(mPositiveButton.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void setNeutralButton(CharSequence text) {
        mNeutralButtonText = text;
        if (mNeutralButton != null) {
            mNeutralButton.setText(text);
            mNeutralButton.setVisibility(mNeutralButton.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void setNegativeButton(CharSequence text) {
        mNegativeButtonText = text;
        if (mNegativeButton != null) {
            mNegativeButton.setText(text);
            mNegativeButton.setVisibility(mNegativeButton.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The pivot is set to 0,0 so that scaling keeps the top-left corner fixed and the translation
     * alone moves that corner onto the origin. Example: origin (100,400) sized 200x50, window at
     * (40,300) sized 640x480 gives translation (60,100) and scale (0.3125, about 0.104). The view
     * then animates to translation 0 and scale 1 over 300 ms.
     */
    private void onShow() {
        if (mAnimationInfo != null) {
            View decorView = mDialog.getWindow().getDecorView();
            int[] location = new int[2];
            decorView.getLocationOnScreen(location);
            decorView.setPivotX(0);
            decorView.setPivotY(0);
            decorView.setTranslationX(mAnimationInfo.fromX - location[0]);
            decorView.setTranslationY(mAnimationInfo.fromY - location[1]);
            decorView.setScaleX((float) mAnimationInfo.fromWidth / (float) decorView.getWidth());
            decorView.setScaleY((float) mAnimationInfo.fromHeight / (float) decorView.getHeight());
            decorView.clearAnimation();
            decorView.animate()
                .translationX(0)
                .translationY(0)
                .scaleX(1)
                .scaleY(1)
                .setDuration(SHOW_HIDE_ANIMATION_DURATION)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
        }
    }

    private final RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            ScheduleReminderDialogFragment.this.onCheckedChanged(checkedId);
        }
    };

    /**
     * Each change first restores the custom-date button's label to the stored text.
     */
    private void onCheckedChanged(int checkedId) {
        setScheduleDateText(mScheduleDateText);
        switch (checkedId)
        {
            // The group was cleared, so the choice is dropped and the positive button is disabled.
            case View.NO_ID:
                mScheduledDate = null;
                mPositiveButton.setEnabled(false);
                break;
            // Leaves the date and the positive button as they were; the actual date comes from the
            // picker that the click handler opens.
            case R.id.button_schedule_date:
                break;
            default:
                // Presets start from today at the user's notification time, with seconds and
                // milliseconds zeroed, and are then shifted by whole days. Example: notification
                // time 09:30 on Monday gives Tuesday 09:30 for tomorrow and next Monday 09:30 for
                // a week. Calendar.add rolls over month ends, so Jan 31 plus one day is Feb 1.
                Calendar cal = GregorianCalendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                cal.set(Calendar.HOUR_OF_DAY, mUserDetails.getNotificationTimeHours());
                cal.set(Calendar.MINUTE, mUserDetails.getNotificationTimeMinutes());
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                switch (checkedId)
                {
                    case R.id.button_schedule_tomorrow:
                        cal.add(Calendar.DATE, 1);
                        break;
                    case R.id.button_schedule_days:
                        cal.add(Calendar.DATE, 2);
                        break;
                    case R.id.button_schedule_week:
                        cal.add(Calendar.DATE, 7);
                        break;
                    // Any other id keeps today at the notification time.
                    default:
                        break;
                }
                mScheduledDate = cal.getTime();
                mPositiveButton.setEnabled(true);
                break;
        }
    }

    /**
     * One listener serves the custom-date radio button and the three action buttons, dispatching
     * on the view id.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_schedule_date:
                    onScheduleDateButtonPressed();
                    break;
                case R.id.button_positive:
                    onPositiveButtonPressed();
                    break;
                case R.id.button_neutral:
                    onNeutralButtonPressed();
                    break;
                case R.id.button_negative:
                    onNegativeButtonPressed();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The minimum date is today at midnight, so today can be picked in the picker. The default
     * selection is today at the notification time, or tomorrow if that time has already passed.
     * Example: notification time 08:00 and a current time of 10:15 give tomorrow 08:00.
     */
    private void onScheduleDateButtonPressed() {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        final Date mMinimumDate = cal.getTime();
        cal.set(Calendar.HOUR_OF_DAY, mUserDetails.getNotificationTimeHours());
        cal.set(Calendar.MINUTE, mUserDetails.getNotificationTimeMinutes());
        if (cal.getTimeInMillis() < System.currentTimeMillis()) {
            cal.add(Calendar.DATE, 1);
        }
        Date mStartDate = cal.getTime();

        final DateTimeDialogFragment fragment = new DateTimeDialogFragment();
        fragment.setStartDate(mMinimumDate);
        fragment.setEndDate(mScheduleMaxDate);
        fragment.setSelectedDate(mStartDate);
        fragment.setPositiveButton(getString(R.string.KOk));
        fragment.setNegativeButton(getString(R.string.KCancel));
        fragment.setListener(new DateTimeDialogFragment.Listener() {
            @Override
            public boolean onDateSelected(Date date) {
                // The picker allows earlier times today, so a past moment is rejected here with a
                // toast. It returns false without storing the date.
                if (date.getTime() < System.currentTimeMillis()) {
                    Toast.makeText(ScheduleReminderDialogFragment.this.getActivity(), getString(R.string.KErrCannotSetReminderInThePast), Toast.LENGTH_LONG).show();
                    return false;
                }
                // An accepted date is stored and reported at once through the positive path, which
                // also closes this dialog.
                mScheduledDate = date;
                onPositiveButtonPressed();
                return true;
            }

            @Override
            public void onCancel() {
                // Cancelling the picker cancels the whole reminder dialog, and the listener gets
                // onCancel.
                onNeutralButtonPressed();
            }
        });
        // Shown as a separate dialog fragment on top of this one.
        fragment.show(getFragmentManager(), null);
    }

    private void onPositiveButtonPressed() {
        if (mListener != null && mScheduledDate != null) {
            mListener.onScheduleReminder(mScheduledDate);
        }
        dismiss();
    }

    private void onNeutralButtonPressed() {
        if (mListener != null) {
            mListener.onCancel();
        }
        dismiss();
    }

    private void onNegativeButtonPressed() {
        if (mListener != null) {
            mListener.onDeleteReminder();
        }
        dismiss();
    }

    /**
     * Dismissals that start from the dialog itself also go through dismiss(), so they use the same
     * shrink-back animation. The base class also calls this when it tears the view down once the
     * state is saved, on a rotation for example; the fragment is then kept, so nothing is dismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!isStateSaved()) {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        // Without animation info, for example on the second call made at the end of the shrink
        // animation, this is the plain base dismissal.
        if (mAnimationInfo == null) {
            super.dismiss();
        } else {
            // Animate back to the origin first; the animation end calls dismiss() again with no animation info.
            View decorView = mDialog.getWindow().getDecorView();
            int[] location = new int[2];
            decorView.getLocationOnScreen(location);
            decorView.setPivotX(0);
            decorView.setPivotY(0);
            decorView.clearAnimation();
            decorView.animate()
                .translationX(mAnimationInfo.fromX - location[0])
                .translationY(mAnimationInfo.fromY - location[1])
                .scaleX((float) mAnimationInfo.fromWidth / (float) decorView.getWidth())
                .scaleY((float) mAnimationInfo.fromHeight / (float) decorView.getHeight())
                .setDuration(SHOW_HIDE_ANIMATION_DURATION)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ScheduleReminderDialogFragment.this.dismiss();
                    }
                })
                .start();
            // Cleared right after start, because the animator already holds its target values. The
            // end callback, and any onDismiss triggered by the base dismissal, then take the plain
            // path and cannot start another animation.
            mAnimationInfo = null;
        }
    }

    public Listener getListener() {
        return mListener;
    }

    /**
     * It may be set at any time before a button is pressed; with a null listener, the buttons only
     * dismiss.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }
}
