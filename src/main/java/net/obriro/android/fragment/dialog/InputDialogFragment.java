/*
 * Builds a dialog with an optional image, a title, one text field inside a TextInputLayout and up
 * to three buttons whose labels and click listeners come from the caller. Each setter stores its
 * value and, once onCreateDialog has inflated mDialogView, applies it straight away;
 * onCreateDialog applies every value stored before then. The buttons only run the caller's
 * listeners, and pressing done on the keyboard clicks the positive button. getInputText reads the
 * field and needs the dialog to have been created.
 */
package net.obriro.android.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.calrebex.android.text.TextWatcherAdapter;
import com.google.android.material.textfield.TextInputLayout;

import net.obriro.android.CBPicassoManager;
import net.obriro.android.R;

public final class InputDialogFragment extends DialogFragment {
	
private Dialog mDialog;
private Uri mImage;
private View mDialogView;
private Button mPositiveButton;
private Button mNegativeButton;
private Button mNeutralButton;

private ImageView mImageView;
private TextView mTitleTextView;
private EditText mInputEditText;
private TextInputLayout mInputLayout;

private CharSequence mTitle;
private CharSequence mInputHint;
private CharSequence mInputError;
private CharSequence mPositiveButtonText;
private CharSequence mNegativeButtonText;
private CharSequence mNeutralButtonText;
private View.OnClickListener mPositiveButtonClickListener;
private View.OnClickListener mNegativeButtonClickListener;
private View.OnClickListener mNeutralButtonClickListener;
private DialogInterface.OnDismissListener mOnDismissListener;
private DialogInterface.OnCancelListener mOnCancelListener;
/**
 * Boxed so that null means no input type was set and the layout's own type is left in place.
 */
private Integer mInputType;

@Override
public Dialog onCreateDialog(Bundle savedInstanceState) {
	
	final Activity activity = getActivity();	
	final LayoutInflater inflater = (LayoutInflater)activity.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);	
	
	mDialogView = inflater.inflate(R.layout.fragment_dialog_input, null);
	
	mImageView = (ImageView)mDialogView.findViewById(R.id.image);
	mTitleTextView = (TextView)mDialogView.findViewById(R.id.text_title);
	mInputLayout = (TextInputLayout)mDialogView.findViewById(R.id.layout_input);
	mInputEditText = (EditText)mInputLayout.findViewById(R.id.edit_input);
	mPositiveButton = (Button)mDialogView.findViewById(R.id.button_positive);
	mNegativeButton = (Button)mDialogView.findViewById(R.id.button_negative);
	mNeutralButton = (Button)mDialogView.findViewById(R.id.button_neutral);
	
	// Applies any image stored before creation now that mDialogView is non-null.
	setImage(mImage);
	
	mInputEditText.addTextChangedListener(new TextWatcherAdapter() {
		
		@Override
		public final void afterTextChanged(Editable s) {
			
			// Any edit clears the error shown on the input layout.
			onInputTextChanged(s);
			
		}
		
	});
	
	if (null != mTitle) {
		
		mTitleTextView.setVisibility(View.VISIBLE);
		mTitleTextView.setText(mTitle);
		
	} else {
		
		mTitleTextView.setVisibility(View.GONE);
		
	}
	
	if (null != mInputHint) {
		
		mInputLayout.setHint(mInputHint);
		
	}
	
	if (null != mInputError) {
		
		mInputEditText.setError(mInputError);
		
	}
	
	if (null != mInputType) {
		
		mInputEditText.setInputType(mInputType);
		
	}
	
	mInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
			
			if (EditorInfo.IME_ACTION_DONE == actionId) {
				
				// Done on the keyboard runs the same listener as the positive button; returning
				// true consumes the action, and other actions fall through to default handling.
				mPositiveButton.performClick();
				
				return true;
				
			}
			
			return false;
			
		}
	});
	
	if (null != mPositiveButtonText) {
		
		mPositiveButton.setVisibility(View.VISIBLE);
		mPositiveButton.setText(mPositiveButtonText);
		// A button is shown only when it has text, and its listener is attached together with that
		// text.
		mPositiveButton.setOnClickListener(mPositiveButtonClickListener);
		
	} else {
		
		mPositiveButton.setVisibility(View.GONE);
		
	}
	
	if (null != mNegativeButtonText) {
		
		mNegativeButton.setVisibility(View.VISIBLE);
		mNegativeButton.setText(mNegativeButtonText);
		mNegativeButton.setOnClickListener(mNegativeButtonClickListener);
		
	} else {
		
		mNegativeButton.setVisibility(View.GONE);
		
	}
	
	if (null != mNeutralButtonText) {
		
		mNeutralButton.setVisibility(View.VISIBLE);
		mNeutralButton.setText(mNeutralButtonText);
		mNeutralButton.setOnClickListener(mNeutralButtonClickListener);
		
	} else {
		
		mNeutralButton.setVisibility(View.GONE);
		
	}
	
	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	
	builder.setView(mDialogView);
	
	mDialog = builder.create();
	
	return mDialog;
}

private void onInputTextChanged(Editable editable) {
	
	mInputLayout.setError(null);
	
}

@Override
public void onDismiss(DialogInterface dialog) {
	
	super.onDismiss(dialog);
	
	if (null != mOnDismissListener) {
		
		// The caller's listener receives the fragment's own mDialog rather than the dialog
		// argument.
		mOnDismissListener.onDismiss(mDialog);
		
	}
}

@Override
public final void onCancel(DialogInterface dialog) {
	
	super.onCancel(dialog);
	
	if (null != mOnCancelListener) {
		
		mOnCancelListener.onCancel(mDialog);
		
	}
	
}

public void setImage(String path) {
	
	setImage(null != path ? Uri.parse(path) : null);
	
}

public void setImage(Uri path) {
	
	mImage = path;
	
	if (null != mDialogView) {
		
		// A non-null URI is loaded with Picasso without the fade-in; null hides the image view.
		if (null != mImage) {
			
			mImageView.setVisibility(View.VISIBLE);
			
			CBPicassoManager.getInstance().getPicasso()
			.load(mImage)
			.noFade()
			.into(mImageView);
			
		} else {
			
			mImageView.setVisibility(View.GONE);
			
		}
		
	}
	
}

public void setTitle(int stringResourceId) {
	
	setTitle(getString(stringResourceId));
	
}

public void setTitle(CharSequence text) {
	
	mTitle = text;
	
	if (null != mDialogView) {
		
		// Passing null hides the title; any other text shows it.
		mTitleTextView.setVisibility(null != mTitle ? View.VISIBLE : View.GONE);
		mTitleTextView.setText(mTitle);		
		
	}
	
}

public void setInputHint(int stringResourceId) {
	
	setInputHint(getString(stringResourceId));
	
}

public void setInputHint(String text) {
	
	mInputHint = text;
	
	if (null != mDialogView) {
		
		// The hint goes on the TextInputLayout rather than the EditText.
		mInputLayout.setHint(mInputHint);
		
	}
	
}

public void setInputError(int stringResourceId) {
	
	setInputError(getString(stringResourceId));
	
}

public void setInputError(String text) {
	
	mInputError = text;
	
	if (null != mDialogView) {
		
		// Shown on the layout until the next edit, when onInputTextChanged clears it.
		mInputLayout.setError(text);
		
	}

}

public void setInputType(int type) {
	
	// Stored so onCreateDialog can reapply it if the view does not exist yet.
	mInputType = type;
	
	if (null != mDialogView) {
		
		mInputEditText.setInputType(mInputType);
		
	}
}

public void setPositiveButton(int stringResourceId, View.OnClickListener onClickListener) {
	
	setPositiveButton(getString(stringResourceId), onClickListener);
	
}

public void setPositiveButton(CharSequence text, View.OnClickListener onClickListener) {
	
	mPositiveButtonText = text;
	mPositiveButtonClickListener = onClickListener;
	
	if (null != mDialogView) {
		
		// A null label hides the button; the listener is replaced even when the button is hidden.
		mPositiveButton.setVisibility(null != mPositiveButtonText ? View.VISIBLE : View.GONE);
		mPositiveButton.setText(mPositiveButtonText);
		mPositiveButton.setOnClickListener(mPositiveButtonClickListener);
		
	}
	
}

public void setNegativeButton(int stringResourceId, View.OnClickListener onClickListener) {
	
	setNegativeButton(getString(stringResourceId), onClickListener);
	
}

public void setNegativeButton(CharSequence text, View.OnClickListener onClickListener) {
	
	mNegativeButtonText = text;
	mNegativeButtonClickListener = onClickListener;
	
	if (null != mDialogView) {
		
		mNegativeButton.setVisibility(null != mNegativeButtonText ? View.VISIBLE : View.GONE);
		mNegativeButton.setText(mNegativeButtonText);
		mNegativeButton.setOnClickListener(mNegativeButtonClickListener);
		
	}
	
}

public void setNeutralButton(int stringResourceId, View.OnClickListener onClickListener) {
	
	setNeutralButton(getString(stringResourceId), onClickListener);
	
}

public void setNeutralButton(CharSequence text, View.OnClickListener onClickListener) {
	
	mNeutralButtonText = text;
	mNeutralButtonClickListener = onClickListener;
	
	if (null != mDialogView) {
		
		mNeutralButton.setVisibility(null != mNeutralButtonText ? View.VISIBLE : View.GONE);
		mNeutralButton.setText(mNeutralButtonText);
		mNeutralButton.setOnClickListener(mNeutralButtonClickListener);
		
	}
	
}

public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
	
	mOnDismissListener = listener;
	
	if (null != mDialog) {
		
		// Re-registers the fragment itself on the live dialog so its onDismiss runs and forwards
		// to the caller's listener.
		mDialog.setOnDismissListener(this);
		
	}
	
}

public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
	
	mOnCancelListener = listener;
	
	if (null != mDialog) {
		
		// Same pattern as for dismiss: the fragment stays the dialog's cancel listener and relays
		// to the caller.
		mDialog.setOnCancelListener(this);
		
	}
	
}

public String getInputText() {
	
	// mInputEditText is set only in onCreateDialog, so this needs the dialog to have been created
	// first.
	return mInputEditText.getText().toString();
}
}
