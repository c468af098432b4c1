/*
 * Builds a dialog with an optional title, an optional message and a vertical stack of buttons, all
 * given as resource ids through setters before the dialog is created. onCreateDialog inflates a
 * layout, hides each part that was not set, and creates one themed button per stored entry,
 * placing each below the previous one with ConstraintSet. Title, message and button entries
 * survive recreation as ints and parallel int arrays written in onSaveInstanceState and read back
 * in onCreate. The listeners are not saved, so after recreation they stay null until set again;
 * dismiss and cancel callbacks are forwarded to them with the stored dialog.
 */
package net.obriro.android.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.DialogFragment;

import java.util.LinkedList;
import java.util.List;

import net.obriro.android.CBApplication;
import net.obriro.android.R;
import net.obriro.android.widget.CBButton;

public class MultiAlertDialogFragment extends DialogFragment {

	private static final int BUTTON_SPACING_DP = 10;
	private static final String STATE_TITLE = "multi_alert_title";
	private static final String STATE_MESSAGE = "multi_alert_message";
	private static final String STATE_BUTTON_IDS = "multi_alert_button_ids";
	private static final String STATE_BUTTON_LABELS = "multi_alert_button_labels";
	private static final String STATE_BUTTON_STYLES = "multi_alert_button_styles";
	/**
	 * 10 dp is converted to pixels once, when the class loads, using the application's display
	 * metrics; at density 2.0 this gives 20 px, and at 1.5 it gives 15 px after the int cast
	 * truncates.
	 */
	private static final int BUTTON_SPACING = (int) TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP,
			BUTTON_SPACING_DP,
			CBApplication.getInstance().getResources().getDisplayMetrics()
	);

	private Dialog mDialog;

	private View mDialogView;
	private TextView mTitleTextView;
	private TextView mMessageTextView;
	private ConstraintLayout mButtonsContainer;

	/**
	 * Integer.MIN_VALUE means not set, and onCreateDialog hides the matching view for it.
	 */
	private int mTitleResId = Integer.MIN_VALUE;
	private int mMessageResId = Integer.MIN_VALUE;
	/**
	 * List order is top-to-bottom button order; each id becomes a view id and a constraint target,
	 * so ids must differ from one another.
	 */
	private final List<ButtonInfo> mButtonInfoList = new LinkedList<>();

	private DialogInterface.OnDismissListener mOnDismissListener;
	private DialogInterface.OnCancelListener mOnCancelListener;
	private View.OnClickListener mOnClickListener;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restoring only when the button-ids key written by onSaveInstanceState is present leaves
		// values set before creation untouched on any other bundle.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_BUTTON_IDS)) {
			mTitleResId = savedInstanceState.getInt(STATE_TITLE, Integer.MIN_VALUE);
			mMessageResId = savedInstanceState.getInt(STATE_MESSAGE, Integer.MIN_VALUE);
			final int[] ids = savedInstanceState.getIntArray(STATE_BUTTON_IDS);
			final int[] labels = savedInstanceState.getIntArray(STATE_BUTTON_LABELS);
			final int[] styles = savedInstanceState.getIntArray(STATE_BUTTON_STYLES);
			// Clearing first keeps entries already added to this instance from being doubled.
			mButtonInfoList.clear();
			// The three arrays were written together with one length, so index i of each forms one
			// button.
			for (int i = 0; i < ids.length; i++) {
				mButtonInfoList.add(new ButtonInfo(ids[i], labels[i], styles[i]));
			}
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_TITLE, mTitleResId);
		outState.putInt(STATE_MESSAGE, mMessageResId);
		// A Bundle holds int arrays, so the list is flattened into three parallel arrays; two
		// buttons give ids {a, b}, labels {la, lb} and styles {sa, sb}.
		final int size = mButtonInfoList.size();
		final int[] ids = new int[size];
		final int[] labels = new int[size];
		final int[] styles = new int[size];
		int i = 0;
		for (final ButtonInfo buttonInfo : mButtonInfoList) {
			ids[i] = buttonInfo.mId;
			labels[i] = buttonInfo.mLabelResId;
			styles[i] = buttonInfo.mStyleId;
			i++;
		}
		outState.putIntArray(STATE_BUTTON_IDS, ids);
		outState.putIntArray(STATE_BUTTON_LABELS, labels);
		outState.putIntArray(STATE_BUTTON_STYLES, styles);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Context context = getActivity();

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because the AlertDialog built below hosts the view.
		mDialogView = inflater.inflate(R.layout.fragment_dialog_multi_alert, null);
		mTitleTextView = mDialogView.findViewById(R.id.text_title);
		mMessageTextView = mDialogView.findViewById(R.id.text_message);
		mButtonsContainer = mDialogView.findViewById(R.id.container_buttons);

		if (mTitleResId == Integer.MIN_VALUE) {
			mTitleTextView.setVisibility(View.GONE);
		} else {
			mTitleTextView.setVisibility(View.VISIBLE);
			mTitleTextView.setText(mTitleResId);
		}
		if (mMessageResId == Integer.MIN_VALUE) {
			mMessageTextView.setVisibility(View.GONE);
		} else {
			mMessageTextView.setVisibility(View.VISIBLE);
			mMessageTextView.setText(mMessageResId);
		}
		// With no buttons added, the whole container is hidden.
		if (mButtonInfoList.size() == 0) {
			mButtonsContainer.setVisibility(View.GONE);
		} else {
			mButtonsContainer.setVisibility(View.VISIBLE);

			// The container's id anchors the first button's top and every button's left and right
			// sides.
			final int buttonContainerViewId = mButtonsContainer.getId();
			// MIN_VALUE means no button placed yet, which selects the container-top anchor with
			// zero margin.
			int previousButtonId = Integer.MIN_VALUE;
			for (final ButtonInfo buttonInfo : mButtonInfoList) {
				// Wrapping the context with the entry's style resource applies that theme to this
				// button only.
				final CBButton button = new CBButton(new ContextThemeWrapper(context, buttonInfo.mStyleId));
				// ConstraintSet addresses views by id, so the id must be set before connecting.
				button.setId(buttonInfo.mId);
				button.setText(buttonInfo.mLabelResId);
				// Uses the listener current at creation time; setOnClickListener updates buttons
				// created later.
				button.setOnClickListener(mOnClickListener);
				mButtonsContainer.addView(
						button,
						new ConstraintLayout.LayoutParams(
								ConstraintLayout.LayoutParams.MATCH_PARENT,
								ConstraintLayout.LayoutParams.WRAP_CONTENT
						)
				);

				// Cloning after each addView captures the constraints of the buttons already
				// placed plus the new child, so applyTo keeps the earlier buttons where they are.
				final ConstraintSet constraintSet = new ConstraintSet();
				constraintSet.clone(mButtonsContainer);

				// Add constraints to fill out the horizontal width of the container
				constraintSet.connect(
						buttonInfo.mId,
						ConstraintSet.LEFT,
						buttonContainerViewId,
						ConstraintSet.LEFT,
						0
				);
				constraintSet.connect(
						buttonInfo.mId,
						ConstraintSet.RIGHT,
						buttonContainerViewId,
						ConstraintSet.RIGHT,
						0
				);
				// Add constraints to link together this button to the others vertically
				constraintSet.connect(
						buttonInfo.mId,
						ConstraintSet.TOP,
						(previousButtonId != Integer.MIN_VALUE) ? previousButtonId : buttonContainerViewId,
						(previousButtonId != Integer.MIN_VALUE) ? ConstraintSet.BOTTOM : ConstraintSet.TOP,
						(previousButtonId != Integer.MIN_VALUE) ? BUTTON_SPACING : 0
				);

				// For buttons A, B and C: A's top meets the container top with margin 0, B's top
				// meets A's bottom with BUTTON_SPACING, and C's top meets B's bottom likewise.
				constraintSet.applyTo(mButtonsContainer);

				// The next button's top is tied to this one.
				previousButtonId = buttonInfo.mId;
			}
		}

		// The builder is given only the custom view, so title, message and buttons all come from
		// the inflated layout.
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(mDialogView);
		// Kept so the listeners receive this dialog and the setters can reach it once it exists.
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
	 * Only stored; it shows when onCreateDialog next runs and does not change a dialog that
	 * already exists.
	 */
	public void setTitle(final int titleResId) {
		mTitleResId = titleResId;
	}

	public void setMessage(final int messageResId) {
		mMessageResId = messageResId;
	}

	/**
	 * Appended after existing buttons; it takes effect at the next onCreateDialog.
	 */
	public void addButton(final int id, final int labelResId, final int styleResId) {
		ButtonInfo buttonInfo = new ButtonInfo(id, labelResId, styleResId);
		mButtonInfoList.add(buttonInfo);
	}

	/**
	 * When the dialog exists, the fragment itself is installed as its dismiss listener so
	 * onDismiss forwards to the stored listener.
	 */
	public void setOnDismissListener(final DialogInterface.OnDismissListener listener) {
		mOnDismissListener = listener;
		if (mDialog != null) {
			mDialog.setOnDismissListener(this);
		}
	}

	/**
	 * When the dialog exists, the caller's listener is set on it directly; onCancel forwards to
	 * the same stored field.
	 */
	public void setOnCancelListener(final DialogInterface.OnCancelListener listener) {
		mOnCancelListener = listener;
		if (mDialog != null) {
			mDialog.setOnCancelListener(mOnCancelListener);
		}
	}

	/**
	 * Every current child of the button container gets the new listener, so buttons already
	 * created pick it up; before creation only the field is set.
	 */
	public final void setOnClickListener(final View.OnClickListener listener) {
		mOnClickListener = listener;
		if (mButtonsContainer != null) {
			final int childCount = mButtonsContainer.getChildCount();
			for (int i = 0; i < childCount; i++) {
				mButtonsContainer.getChildAt(i).setOnClickListener(mOnClickListener);
			}
		}
	}

	/**
	 * Immutable entry holding a view id, a label string resource and a style resource.
	 */
	private final static class ButtonInfo {

		final int mId;
		final int mLabelResId;
		final int mStyleId;

		ButtonInfo(final int id, final int labelResId, final int styleId) {
			mId = id;
			mLabelResId = labelResId;
			mStyleId = styleId;
		}

	}

}
