/*
 * Wraps a CBDateTimePickerView in a dialog with a positive and a negative button. Setters store
 * their value and push it to the views only once they exist; setup replays every stored value
 * right after onCreateDialog inflates the layout. A positive click passes the picker's date to the
 * Listener, whose return value decides whether the dialog closes, while a negative click notifies
 * the Listener and always closes.
 */
package net.obriro.android.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Date;

import net.obriro.android.R;
import net.obriro.android.widget.CBDateTimePickerView;

public final class DateTimeDialogFragment extends DialogFragment {
	
private Dialog mDialog;

private Button mPositiveButton;
private Button mNegativeButton;
private View mDialogView;

private CBDateTimePickerView mDateTimePickerView;

private Date mStartDate;
private Date mEndDate;
private Date mSelectedDate;
private CharSequence mPositiveButtonText;
private CharSequence mNegativeButtonText;

private Listener mListener;

private final View.OnClickListener mClickListener = new View.OnClickListener() {

	@Override
	public final void onClick(View v) {
		
		final int id = v.getId();
		
		if (id == R.id.button_negative) {
			
			onButtonNegativeClicked();
			
		} else if (id == R.id.button_positive) {
			
			onButtonPositiveClicked();
			
		}
		
	}
	
};

@Override
public final Dialog onCreateDialog(Bundle savedInstanceState) {
	
	final Activity activity = getActivity();

	final LayoutInflater inflater = activity.getLayoutInflater();
	
	mDialogView = inflater.inflate(R.layout.fragment_dialog_date_time, null);
	mDateTimePickerView = (CBDateTimePickerView)mDialogView.findViewById(R.id.picker_date_time);
	mPositiveButton = (Button)mDialogView.findViewById(R.id.button_positive);
	mNegativeButton = (Button)mDialogView.findViewById(R.id.button_negative);
	
	mPositiveButton.setOnClickListener(mClickListener);
	mNegativeButton.setOnClickListener(mClickListener);	
	
	setup();

	final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	
	builder.setView(mDialogView);

	mDialog = builder.create();
	
	return mDialog;
}

/**
 * Replays stored values through the public setters, which now see non-null views and apply them.
 */
private final void setup() {
	
	setStartDate(mStartDate);
	setEndDate(mEndDate);
	setSelectedDate(mSelectedDate);
	setPositiveButton(mPositiveButtonText);
	setNegativeButton(mNegativeButtonText);
	
}

public final void setStartDate(Date startDate) {
	
	mStartDate = startDate;
	
	if (null != mDateTimePickerView) {
		
		mDateTimePickerView.setStartDate(startDate);
		
	}
	
}

public final void setEndDate(Date endDate) {
	
	mEndDate = endDate;
	
	if (null != mDateTimePickerView) {
		
		mDateTimePickerView.setEndDate(endDate);
		
	}
	
}

public final void setSelectedDate(Date selectedDate) {
	
	mSelectedDate = selectedDate;
	
	if (null != mDateTimePickerView) {
		
		mDateTimePickerView.setDate(mSelectedDate);
		
	}
	
}

public final void setPositiveButton(CharSequence text) {
	
	mPositiveButtonText = text;
	
	if (null != mPositiveButton) {
		
		mPositiveButton.setText(mPositiveButtonText);
		// Visibility follows the text the button ends up with, so a null or zero-length label
		// hides the button.
		mPositiveButton.setVisibility(mPositiveButton.getText().length() > 0 ? View.VISIBLE : View.GONE);
		
	}
	
}

public final void setNegativeButton(CharSequence text) {
	
	mNegativeButtonText = text;
	
	if (null != mNegativeButton) {
		
		mNegativeButton.setText(mNegativeButtonText);
		mNegativeButton.setVisibility(mNegativeButton.getText().length() > 0 ? View.VISIBLE : View.GONE);
		
	}
	
}

private final void onButtonPositiveClicked() {
	
	boolean shouldDismiss = true;
	
	if (null != mListener) {
		
		// Returning false keeps the dialog open, for instance to reject a date; with no listener
		// the dialog always closes.
		shouldDismiss = mListener.onDateSelected(mDateTimePickerView.getDate());
		
	}
	
	if (shouldDismiss) {
		
		dismiss();
		
	}
	
}

private final void onButtonNegativeClicked() {
	
	if (null != mListener) {
		
		mListener.onCancel();
		
	}
	
	// The negative button dismisses whether or not a listener is set.
	dismiss();
	
}

public final void setListener(Listener listener) {
	
	mListener = listener;
	
}

public interface Listener {
	
	public boolean onDateSelected(Date date);
	public void onCancel();
}

}
