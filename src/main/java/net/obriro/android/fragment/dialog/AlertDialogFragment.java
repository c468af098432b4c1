/*
 * Shows a dialog with an optional image, title, message and up to three buttons in a custom
 * layout. Each setter stores its value in a field and, once onCreateDialog has inflated the view,
 * also pushes it straight to the matching view, so values can be set before or after the dialog is
 * built. onCreateDialog applies the stored values, hiding any part whose value is null, and wraps
 * the view in an AlertDialog. Dismiss and cancel events reach the registered listeners through the
 * fragment's own onDismiss and onCancel, which pass the built dialog rather than the interface
 * they received.
 */
package net.obriro.android.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.obriro.android.CBPicassoManager;
import net.obriro.android.R;

public class AlertDialogFragment extends DialogFragment
{
    /**
     * View references stay null until onCreateDialog inflates the layout; the setters touch them
     * only after checking mDialogView.
     */
    private Button mPositiveButton = null;
    private Button mNegativeButton = null;
    private Button mNeutralButton = null;

    private ImageView mImageView = null;
    private TextView mTitleTextView = null;
    private TextView mMessageTextView = null;

    /**
     * The dialog built in onCreateDialog; it is the object handed to the dismiss and cancel
     * listeners, and a non-null value tells the listener setters that a dialog already exists.
     */
    private Dialog mDialog = null;
    /**
     * A non-null value is the signal every setter uses to decide whether the views exist and must
     * be updated now.
     */
    private View mDialogView = null;

    /**
     * Values kept across the view's lifetime so onCreateDialog can apply whatever was set before
     * the layout existed.
     */
    private Uri mImage = null;
    private CharSequence mTitle = null;
    private CharSequence mMessage = null;

    private CharSequence mPositiveButtonText = null;
    private CharSequence mNegativeButtonText = null;
    private CharSequence mNeutralButtonText = null;

    /**
     * Click listeners are stored with the button texts; onCreateDialog attaches one only when its
     * button has text.
     */
    private View.OnClickListener mPositiveButtonClickListener = null;
    private View.OnClickListener mNegativeButtonClickListener = null;
    private View.OnClickListener mNeutralButtonClickListener = null;

    private DialogInterface.OnDismissListener mOnDismissListener = null;
    private DialogInterface.OnCancelListener mOnCancelListener = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Activity activity = getActivity();
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the AlertDialog supplies the container once the view
        // is set on the builder.
        mDialogView = inflater.inflate(R.layout.fragment_dialog_alert,null);
        mImageView = (ImageView)mDialogView.findViewById(R.id.image);
        mTitleTextView = (TextView)mDialogView.findViewById(R.id.text_title);
        mMessageTextView = (TextView)mDialogView.findViewById(R.id.text_message);
        mPositiveButton = (Button)mDialogView.findViewById(R.id.button_positive);
        mNegativeButton = (Button)mDialogView.findViewById(R.id.button_negative);
        mNeutralButton = (Button)mDialogView.findViewById(R.id.button_neutral);

        // Apply the values that may have been set before the view existed.
        if (mTitle != null)
        {
            mTitleTextView.setVisibility(View.VISIBLE);
            mTitleTextView.setText(mTitle);
        }
        else
        {
            mTitleTextView.setVisibility(View.GONE);
        }

        if (mImage != null)
        {
            mImageView.setVisibility(View.VISIBLE);
            // The image loads asynchronously through the shared Picasso instance; noFade shows it
            // without the fade-in animation.
            CBPicassoManager.getInstance().getPicasso()
                .load(mImage)
                .noFade()
                .into(mImageView);
        }
        else
        {
            mImageView.setVisibility(View.GONE);
        }

        if (mMessage != null)
        {
            mMessageTextView.setVisibility(View.VISIBLE);
            mMessageTextView.setText(mMessage);
        }
        else
        {
            mMessageTextView.setVisibility(View.GONE);
        }

        // A button whose text is null is hidden and gets no click listener here, so setting only a
        // listener leaves the button gone.
        if (mPositiveButtonText != null)
        {
            mPositiveButton.setVisibility(View.VISIBLE);
            mPositiveButton.setText(mPositiveButtonText);
            mPositiveButton.setOnClickListener(mPositiveButtonClickListener);
        }
        else
        {
            mPositiveButton.setVisibility(View.GONE);
        }

        if (mNegativeButtonText != null)
        {
            mNegativeButton.setVisibility(View.VISIBLE);
            mNegativeButton.setText(mNegativeButtonText);
            mNegativeButton.setOnClickListener(mNegativeButtonClickListener);
        }
        else
        {
            mNegativeButton.setVisibility(View.GONE);
        }

        if (mNeutralButtonText != null)
        {
            mNeutralButton.setVisibility(View.VISIBLE);
            mNeutralButton.setText(mNeutralButtonText);
            mNeutralButton.setOnClickListener(mNeutralButtonClickListener);
        }
        else
        {
            mNeutralButton.setVisibility(View.GONE);
        }

        // The custom view carries the title, message and buttons, so the builder's own title and
        // button setters are not used.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(mDialogView);

        mDialog = builder.create();
        return mDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // The framework handling runs first; the stored listener then receives mDialog, not the
        // dialog argument.
        super.onDismiss(dialog);

        if (mOnDismissListener != null)
        {
            mOnDismissListener.onDismiss(mDialog);
        }
    }

    /**
     * Declared final, so subclasses cannot change how cancellation is forwarded.
     */
    @Override
    public final void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);

        if (mOnCancelListener != null)
        {
            mOnCancelListener.onCancel(mDialog);
        }
    }

    public void setImage(String imageUrl)
    {
        // A null URL becomes a null Uri, which hides the image view; any other string is parsed as
        // given.
        setImage(imageUrl != null ? Uri.parse(imageUrl) : null);
    }

    public void setImage(Uri uri)
    {
        mImage = uri;

        if (mDialogView != null)
        {
            if (mImage != null)
            {
                mImageView.setVisibility(View.VISIBLE);

                CBPicassoManager.getInstance().getPicasso()
                    .load(mImage)
                    .noFade()
                    .into(mImageView);
            }
            else
            {
                mImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * getString resolves through the fragment's context, so the resource-id overloads need the
     * fragment to be attached; the CharSequence overloads do not.
     */
    public void setTitle(int stringResId)
    {
        setTitle(getString(stringResId));
    }

    public void setTitle(CharSequence title)
    {
        mTitle = title;

        if (mDialogView != null)
        {
            // Passing null both hides the view and clears its text.
            mTitleTextView.setVisibility(mTitle != null ? View.VISIBLE : View.GONE);
            mTitleTextView.setText(mTitle);
        }
    }

    public void setMessage(int stringResId)
    {
        setMessage(getString(stringResId));
    }

    public void setMessage(CharSequence message)
    {
        mMessage = message;

        if (mDialogView != null)
        {
            mMessageTextView.setVisibility(mMessage != null ? View.VISIBLE : View.GONE);
            mMessageTextView.setText(mMessage);
        }
    }

    public void setPositiveButton(int stringResId, View.OnClickListener listener)
    {
        setPositiveButton(getString(stringResId), listener);
    }

    public void setPositiveButton(CharSequence text, View.OnClickListener listener)
    {
        // The listener is stored even when the text is null; the setter below then attaches it to
        // a hidden button.
        mPositiveButtonText = text;
        mPositiveButtonClickListener = listener;

        if (mDialogView != null)
        {
            mPositiveButton.setVisibility(mPositiveButtonText != null ? View.VISIBLE : View.GONE);
            mPositiveButton.setText(mPositiveButtonText);
            mPositiveButton.setOnClickListener(mPositiveButtonClickListener);
        }
    }

    public void setNegativeButton(int stringResId, View.OnClickListener listener)
    {
        setNegativeButton(getString(stringResId), listener);
    }

    public void setNegativeButton(CharSequence text, View.OnClickListener listener)
    {
        mNegativeButtonText = text;
        mNegativeButtonClickListener = listener;

        if (mDialogView != null)
        {
            mNegativeButton.setVisibility(mNegativeButtonText != null ? View.VISIBLE : View.GONE);
            mNegativeButton.setText(mNegativeButtonText);
            mNegativeButton.setOnClickListener(mNegativeButtonClickListener);
        }
    }

    public void setNeutralButton(int stringResId, View.OnClickListener listener)
    {
        setNeutralButton(getString(stringResId), listener);
    }

    public void setNeutralButton(CharSequence text, View.OnClickListener listener)
    {
        mNeutralButtonText = text;
        mNeutralButtonClickListener = listener;

        if (mDialogView != null)
        {
            mNeutralButton.setVisibility(mNeutralButtonText != null ? View.VISIBLE : View.GONE);
            mNeutralButton.setText(mNeutralButtonText);
            mNeutralButton.setOnClickListener(mNeutralButtonClickListener);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener)
    {
        // The stored listener is only called from this fragment's onDismiss.
        mOnDismissListener = listener;

        // The listener is only reached through this fragment's onDismiss, so an existing dialog
        // keeps the fragment as its own dismiss listener.
        if (mDialog != null)
        {
            mDialog.setOnDismissListener(this);
        }
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener)
    {
        // Mirrors setOnDismissListener: the fragment stays the dialog's cancel listener and
        // forwards to the stored one in onCancel.
        mOnCancelListener = listener;

        if (mDialog != null)
        {
            mDialog.setOnCancelListener(this);
        }
    }

}
