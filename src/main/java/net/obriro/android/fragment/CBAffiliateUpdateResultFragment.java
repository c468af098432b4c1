/*
 * Shows the outcome of an affiliate update as a localized message that carries the affiliate's
 * name. Its single button and back both report a dismissal to a Listener. The result arrives
 * through setUpdateAffiliateResult and is kept in the saved-state bundle. onActivityCreated
 * redraws it after recreation.
 */
package net.obriro.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.obriro.android.CBLocalizationManager;
import net.obriro.android.R;
import net.obriro.android.api.model.CBUpdateAffiliateResult;
import net.obriro.android.util.CompatUtils;

public final class CBAffiliateUpdateResultFragment extends CBBaseFragment {

	private static final String EXTRA_UPDATE_AFFILIATE_RESULT = "UPDATE_AFFILIATE_RESULT";

	private final View.OnClickListener mClickListener = new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				if (v.getId() == R.id.button_positive) {
					onDismiss();
				}
			}

		};

	private CBUpdateAffiliateResult mUpdateAffiliateResult;

	private Listener mListener;

	public interface Listener {

		public abstract void onDismiss();

	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			mUpdateAffiliateResult =
					(CBUpdateAffiliateResult)savedInstanceState.getParcelable(
					EXTRA_UPDATE_AFFILIATE_RESULT);
		}
	}

	@Override
	public final View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_affiliate_update_result, container, false);

		View positiveBtn = v.findViewById(R.id.button_positive);
		positiveBtn.setOnClickListener(mClickListener);

		return v;
    }

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without a result, the message text is left as inflated.
		if (mUpdateAffiliateResult != null) {
			setup();
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable(EXTRA_UPDATE_AFFILIATE_RESULT, mUpdateAffiliateResult);
	}

	/**
	 * This is not an override, so back is only treated as a dismiss when something calls it.
	 */
	public final void onBackPressed() {
		onDismiss();
	}

	private final void onDismiss() {
		Listener l = mListener;
		if (l != null) {
			l.onDismiss();
		}
	}

	private final void setup() {
		View v = getView();
		if (v == null) {
			return;
		}

		String message = null;
		if (mUpdateAffiliateResult != null) {
			// The format comes from the localization manager by key. Every "{affiliate_name}" in
			// it is replaced literally, so a format "Linked to {affiliate_name}" with name "N"
			// becomes "Linked to N".
			String messageFormat = CBLocalizationManager.getInstance().getString(
					"affiliate_code_set_to_full_access_user");
			message = messageFormat.replace("{affiliate_name}",
					mUpdateAffiliateResult.getAffiliateName());
		}

		TextView messageTextView = (TextView)v.findViewById(R.id.text_message);
		// A null message clears the text.
		messageTextView.setText((message != null) ? CompatUtils.Html.fromHtml(message) : null);
	}

	/**
	 * Null is accepted; if the fragment is added, setup then clears the message.
	 */
	public final void setUpdateAffiliateResult(CBUpdateAffiliateResult result) {
		mUpdateAffiliateResult = result;

		if (isAdded()) {
			setup();
		}
	}

	public final void setListener(Listener l) {
		mListener = l;
	}

}
