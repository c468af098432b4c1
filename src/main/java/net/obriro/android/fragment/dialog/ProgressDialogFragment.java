/*
 * Shows a dialog with an optional title, an optional message and an optional cancel button whose
 * text and click listener come from setters. Each setter stores its value and, once the view
 * exists, updates the views directly, so the texts can change while the dialog is showing;
 * onCreateDialog applies the stored values, with null meaning hidden. Nothing is written to saved
 * state, and dismiss and cancel callbacks go to caller-set listeners with the stored dialog.
 */
package net.obriro.android.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.obriro.android.R;

public class ProgressDialogFragment extends DialogFragment {

	private Dialog mDialog;

	private View mDialogView;
	private TextView mTitleTextView;
	private TextView mMessageTextView;
	private DialogInterface.OnDismissListener mOnDismissListener;
	private DialogInterface.OnCancelListener mOnCancelListener;

	private CharSequence mTitle;
	private CharSequence mMessage;
	private Button mCancelButton;
	private CharSequence mCancelButtonText;
	private View.OnClickListener mCancelButtonClickListener;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A dialog that the system recreates, after a rotation for example, has lost its texts and
		// the listeners that only the caller sets, and the caller no longer holds it to close it, so
		// it is closed instead of shown.
		if (savedInstanceState != null) {
			// With showsDialog off, the fragment builds no dialog from its empty fields before
			// dismiss removes it.
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Activity context = getActivity();
		
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because the AlertDialog built below hosts the view.
		mDialogView = inflater.inflate(R.layout.fragment_dialog_progress, null);
		mTitleTextView = (TextView) mDialogView.findViewById(R.id.text_title);
		mMessageTextView = (TextView) mDialogView.findViewById(R.id.text_message);
		mCancelButton = (Button) mDialogView.findViewById(R.id.button_cancel);
		
		if (mTitle != null) {
			mTitleTextView.setVisibility(View.VISIBLE);
			mTitleTextView.setText(mTitle);
		} else {
			mTitleTextView.setVisibility(View.GONE);
		}
		if (mMessage != null) {
			mMessageTextView.setVisibility(View.VISIBLE);
			mMessageTextView.setText(mMessage);
		} else {
			mMessageTextView.setVisibility(View.GONE);
		}
		// Null text hides the button, and its listener is then not attached.
		if (mCancelButtonText != null) {
			mCancelButton.setVisibility(View.VISIBLE);
			mCancelButton.setText(mCancelButtonText);
			mCancelButton.setOnClickListener(mCancelButtonClickListener);
		} else {
			mCancelButton.setVisibility(View.GONE);
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(mDialogView);
		// Kept so the listener setters can install the fragment on it and the callbacks can pass
		// it on.
		mDialog = builder.create();
		return mDialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		if (mOnDismissListener != null) {
			// The listener gets the stored dialog rather than the argument.
			mOnDismissListener.onDismiss(mDialog);
		}
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		if (mOnCancelListener != null) {
			mOnCancelListener.onCancel(mDialog);
		}
	}

	/**
	 * The id is resolved through the fragment's getString, which needs the fragment attached; the
	 * CharSequence overload does not.
	 */
	public void setTitle(final int titleResId) {
		setTitle(getString(titleResId));
	}

	public void setTitle(final CharSequence title) {
		mTitle = title;

		// A non-null mDialogView means the views exist, so the shown title changes at once; null
		// hides it.
		if (mDialogView != null) {
			mTitleTextView.setVisibility((mTitle != null) ? View.VISIBLE : View.GONE);
			mTitleTextView.setText(mTitle);
		}
	}

	public void setMessage(final int messageResId) {
		setMessage(getString(messageResId));
	}

	/**
	 * Like setTitle, this updates a dialog already on screen and hides the message for null.
	 */
	public void setMessage(final CharSequence message) {
		mMessage = message;

		if (mDialogView != null) {
			mMessageTextView.setVisibility((mMessage != null) ? View.VISIBLE : View.GONE);
			mMessageTextView.setText(mMessage);
		}
	}
	
	public void setCancelButton(final int cancelButtonTextResId, View.OnClickListener clickListener) {
		setCancelButton(getString(cancelButtonTextResId), clickListener);
	}
	
	/**
	 * Null text hides the button; the click listener is replaced either way.
	 */
	public void setCancelButton(final CharSequence cancelButtonText, View.OnClickListener clickListener) {
		mCancelButtonText = cancelButtonText;
		mCancelButtonClickListener = clickListener;
		
		if (mDialogView != null) {
			mCancelButton.setVisibility((mCancelButtonText != null) ? View.VISIBLE : View.GONE);
			mCancelButton.setText(mCancelButtonText);
			mCancelButton.setOnClickListener(mCancelButtonClickListener);
		}
	}

	/**
	 * onDismiss calls this listener with the stored dialog.
	 */
	public void setOnDismissListener(final DialogInterface.OnDismissListener listener) {
		mOnDismissListener = listener;

		if (mDialog != null) {
			// If the dialog already exists, this fragment stays installed on it and forwards to the listener.
			mDialog.setOnDismissListener(this);
		}
	}

	public void setOnCancelListener(final DialogInterface.OnCancelListener listener) {
		mOnCancelListener = listener;

		if (mDialog != null) {
			// The fragment, not the caller's listener, goes on the dialog, so onCancel runs and
			// forwards.
			mDialog.setOnCancelListener(this);
		}
	}

}
