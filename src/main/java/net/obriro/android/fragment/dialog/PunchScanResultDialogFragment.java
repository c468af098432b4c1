package net.obriro.android.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.obriro.android.R;
import net.obriro.android.adapter.PunchcardsAdapter;
import net.obriro.android.adapter.PunchcardsScanResultAdapter;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.Punchcard;

/**
 * This dialog fragment is used to show the result of a punch scan. Result may
 * include a message to show to user.
 */
public final class PunchScanResultDialogFragment extends DialogFragment {

    /***********************************************************************************************
     * Fields
     **********************************************************************************************/

    /**
     * The view of this dialog.
     */
    private View                                  mDialogView;

    /**
     * The dialog.
     */
    private Dialog                                mDialog;

    /**
     * The message to show.
     */
    private TextView                              mMessageTextView;

    /**
     * The list of punchcards to show.
     */
    private ListView                              mPunchcardsListView;

    /**
     * The positive button of this dialog.
     */
    private Button                                mPositiveButton;

    /**
     * The neutral button of this dialog.
     */
    private Button                                mNeutralButton;

    /**
     * The message set to the dialog.
     */
    private String                                mMessage;

    /**
     * The punchcards set to the dialog.
     */
    private final List<Punchcard>                 mPunchcards     = new ArrayList<Punchcard>();

    /**
     * The adapter for the punchcards in the list.
     */
    private PunchcardsAdapter                     mPunchcardsAdapter;

    /**
     * The positive button text.
     */
    private CharSequence                          mPositiveButtonText;

    /**
     * The neutral button text.
     */
    private CharSequence                          mNeutralButtonText;

    /**
     * The positive button click listener.
     */
    private android.view.View.OnClickListener     mPositiveButtonClickListener;

    /**
     * The neutral button click listener.
     */
    private android.view.View.OnClickListener     mNeutralButtonClickListener;

    /**
     * The listener for punchcard item clicks.
     */
    private OnPunchcardItemClickListener          mOnPunchcardItemClickListener;

    /**
     * The dismiss listener.
     */
    private DialogInterface.OnDismissListener     mOnDismissListener;

    /**
     * The cancel listener.
     */
    private DialogInterface.OnCancelListener      mOnCancelListener;

    /**
     * The interface for listening to punchcard item clicks.
     */
    public static interface OnPunchcardItemClickListener {

        /**
         * Called when a punchcard item is clicked.
         * 
         * @param punchcard
         *            The punchcard.
         * @param view
         *            The view that was clicked.
         * @param position
         *            The position of the view in the list. 0-based.
         */
        void onPunchcardItemClick(
                Punchcard punchcard,
                View view,
                int position);
    }

    /***********************************************************************************************
     * Derived Methods
     **********************************************************************************************/

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public final Dialog onCreateDialog(
            Bundle savedInstanceState) {
        Activity activity;
        AlertDialog.Builder builder;

        activity = getActivity();

        // Inflated without a parent, so this layout's root takes no layout params from a
        // container. The AlertDialog hosts it as its custom view.
        mDialogView = activity.getLayoutInflater().inflate(R.layout.fragment_dialog_punch_scan_result, null);

        mMessageTextView = (TextView)mDialogView.findViewById(R.id.text_message);

        mPunchcardsListView = (ListView)mDialogView.findViewById(R.id.list_punchcards);

        mPositiveButton = (Button)mDialogView.findViewById(R.id.button_positive);
        mNeutralButton = (Button)mDialogView.findViewById(R.id.button_neutral);

        // The message view is shown only when the message has a positive length. Otherwise it is
        // GONE, so it takes no space in the layout.
        if (StringUtil.length(mMessage) > 0) {
            mMessageTextView.setVisibility(View.VISIBLE);
            mMessageTextView.setText(mMessage);
        }
        else {
            mMessageTextView.setVisibility(View.GONE);
        }

        // The adapter is given mPunchcards itself. setPunchcards refills that same final list in
        // place and then only notifies the adapter, so the list must never be swapped for a new
        // instance.
        mPunchcardsAdapter = new PunchcardsScanResultAdapter(activity, mPunchcards);
        mPunchcardsListView.setAdapter(mPunchcardsAdapter);
        mPunchcardsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            /*
             * (non-Javadoc)
             * 
             * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
             */
            @Override
            public void onItemClick(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {

                // The item comes from the list view's adapter at the clicked position and is cast
                // to Punchcard, so the adapter must only hold Punchcard items.
                onPunchcardItemClicked(
                        (Punchcard)mPunchcardsListView.getItemAtPosition(position),
                        view,
                        position);
            }
        });

        // A button is shown only if its text was set before the dialog was created. A null
        // listener leaves the visible button without a click action.
        if (mPositiveButtonText != null) {
            mPositiveButton.setVisibility(View.VISIBLE);
            mPositiveButton.setText(mPositiveButtonText);
            mPositiveButton.setOnClickListener(mPositiveButtonClickListener);
        }
        else {
            mPositiveButton.setVisibility(View.GONE);
        }

        if (mNeutralButtonText != null) {
            mNeutralButton.setVisibility(View.VISIBLE);
            mNeutralButton.setText(mNeutralButtonText);
            mNeutralButton.setOnClickListener(mNeutralButtonClickListener);
        }
        else {
            mNeutralButton.setVisibility(View.GONE);
        }

        // The buttons belong to the custom layout, not to AlertDialog's built-in buttons, so the
        // builder only gets the view.
        builder = new AlertDialog.Builder(activity);
        builder.setView(mDialogView);
        mDialog = builder.create();

        return mDialog;
    }

    /**
     * Called when the user clicks a punchcard.
     * 
     * @param punchcard
     *            The punchcard that was clicked.
     * @param view
     *            The view that was clicked.
     * @param position
     *            The position clicked. 0-based.
     */
    private final void onPunchcardItemClicked(
            Punchcard punchcard,
            View view,
            int position) {

        OnPunchcardItemClickListener listener;

        // The field is read once into a local so the null check and the call use the same
        // listener.
        listener = mOnPunchcardItemClickListener;
        if (listener != null) {
            listener.onPunchcardItemClick(punchcard, view, position);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.DialogFragment#onDismiss(android.content.DialogInterface)
     */
    @Override
    public void onDismiss(
            DialogInterface dialog) {

        DialogInterface.OnDismissListener listener;

        // The superclass runs first. The stored listener then gets mDialog rather than the dialog
        // passed in.
        super.onDismiss(dialog);

        listener = mOnDismissListener;
        if (listener != null) {
            listener.onDismiss(mDialog);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.DialogFragment#onCancel(android.content.DialogInterface)
     */
    @Override
    public final void onCancel(
            DialogInterface dialog) {
        DialogInterface.OnCancelListener listener;

        super.onCancel(dialog);

        listener = mOnCancelListener;
        if (listener != null) {
            listener.onCancel(mDialog);
        }
    }

    /***********************************************************************************************
     * Public Methods
     **********************************************************************************************/

    /**
     * Sets the message of the dialog.
     * 
     * @param message
     *            The message to set. May be null.
     */
    public final void setMessage(
            String message) {
        // Before onCreateDialog the value is only stored and applied when the views are built.
        // After that, the view is updated right away.
        mMessage = message;

        if (mMessageTextView != null) {
            mMessageTextView.setText(message);
            // The same visibility rule as onCreateDialog applies: a message with positive length
            // is shown, otherwise the view is GONE.
            mMessageTextView.setVisibility(StringUtil.length(mMessage) > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the punchcards to display in the dialog.
     * 
     * @param punchcards
     *            The punchcards to display. May be null or empty.
     */
    public final void setPunchcards(
            Collection<? extends Punchcard> punchcards) {

        // The list is cleared first, so null or empty input leaves the dialog with no punchcards
        // rather than the previous ones.
        mPunchcards.clear();

        if ((punchcards != null) && (punchcards.size() > 0)) {
            // The elements are copied into mPunchcards. The caller's collection itself is not
            // kept.
            mPunchcards.addAll(punchcards);
        }

        onPunchcardsChanged();
    }

    /**
     * Sets the punchcards to display in the dialog.
     * 
     * @param punchcards
     *            The punchcards to display. May be null or empty.
     */
    public final void setPunchcards(
            Punchcard[] punchcards) {

        // The list is cleared first, so a null or empty array leaves the dialog with no
        // punchcards.
        mPunchcards.clear();

        if (ArrayUtil.length(punchcards) > 0) {
            Collections.addAll(mPunchcards, punchcards);
        }

        onPunchcardsChanged();
    }

    /**
     * Called when the punchcards for the dialog have changed.
     */
    private final void onPunchcardsChanged() {
        // The adapter is null until onCreateDialog runs. In that case the new contents are picked
        // up when the adapter is built.
        if (mPunchcardsAdapter != null) {
            mPunchcardsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the listener for dismiss operation.
     * 
     * @param listener
     *            The listener to set.
     */
    public void setOnDismissListener(
            DialogInterface.OnDismissListener listener) {
        // The listener is stored for onDismiss. Once the dialog exists the fragment stays the
        // Dialog's own dismiss listener.
        mOnDismissListener = listener;

        if (mDialog != null) {
            mDialog.setOnDismissListener(this);
        }
    }

    /**
     * Sets the listener for cancel operation.
     * 
     * @param listener
     *            The listener to set.
     */
    public void setOnCancelListener(
            DialogInterface.OnCancelListener listener) {
        // The listener is stored for onCancel. Once the dialog exists the fragment stays the
        // Dialog's own cancel listener.
        mOnCancelListener = listener;

        if (mDialog != null) {
            mDialog.setOnCancelListener(this);
        }
    }

    /**
     * Sets the punchcard item click listener.
     * 
     * @param listener
     *            The listener to set.
     */
    public void setOnPunchcardItemClickListener(
            OnPunchcardItemClickListener listener) {
        mOnPunchcardItemClickListener = listener;
    }

    /**
     * Sets the text and click listener for the positive button.
     * 
     * @param resId
     *            The resource ID of the text to set to the button.
     * @param listener
     *            The click listener.
     */
    public void setPositiveButton(
            int resId,
            android.view.View.OnClickListener listener) {
        // getString needs the fragment to be attached to a context; otherwise it throws
        // IllegalStateException. A text-based overload avoids that before attachment.
        setPositiveButton(getString(resId), listener);
    }

    /**
     * Sets the text and click listener for the positive button.
     * 
     * @param text
     *            The positive button text.
     * @param listener
     *            The click listener.
     */
    public void setPositiveButton(
            CharSequence text,
            android.view.View.OnClickListener listener) {

        mPositiveButtonText = text;
        mPositiveButtonClickListener = listener;

        // A non-null mDialogView means onCreateDialog has found the buttons, so the change is
        // applied live. Before that it is only stored.
        if (mDialogView != null) {

            // Null text hides the button, the same rule onCreateDialog uses.
            mPositiveButton.setVisibility((mPositiveButtonText != null) ? View.VISIBLE : View.GONE);

            mPositiveButton.setText(mPositiveButtonText);
            mPositiveButton.setOnClickListener(mPositiveButtonClickListener);
        }
    }

    /**
     * Sets the text and click listener for the neutral button.
     * 
     * @param resId
     *            The resource ID of the text to set to the button.
     * @param listener
     *            The click listener.
     */
    public void setNeutralButton(
            int resId,
            android.view.View.OnClickListener listener) {
        // getString needs the fragment to be attached to a context; otherwise it throws
        // IllegalStateException.
        setNeutralButton(getString(resId), listener);
    }

    /**
     * Sets the text and click listener for the neutral button.
     * 
     * @param text
     *            The neutral button text.
     * @param listener
     *            The click listener.
     */
    public void setNeutralButton(
            CharSequence text,
            android.view.View.OnClickListener listener) {

        mNeutralButtonText = text;
        mNeutralButtonClickListener = listener;

        if (mDialogView != null) {
            // Null text hides the button, the same rule onCreateDialog uses.
            mNeutralButton.setVisibility((mNeutralButtonText != null) ? View.VISIBLE : View.GONE);

            mNeutralButton.setText(mNeutralButtonText);
            mNeutralButton.setOnClickListener(mNeutralButtonClickListener);
        }
    }
}
