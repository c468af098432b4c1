/*
 * Runs the activation-code step of onboarding. The text watcher reshapes typed input to the code
 * pattern, and the Activate button or the keyboard Done action checks the code's length.
 * Activation then runs as a chain: an optional server validation with a possible yes/no
 * confirmation, a single location fix, and a consume request. Each request runs in a loader whose
 * callback starts the next step. A successful consume stores the result, may open a celebration
 * screen, and then hands the result to the listener. The pending location listener is shared
 * between the fragment and the location callback under a lock on the location manager.
 */
package net.obriro.android.fragment;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.loader.content.Loader;

import com.calrebex.android.text.TextWatcherAdapter;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBCelebrationActivity;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBConsumeActivationCodeLoader;
import net.obriro.android.api.loader.CBValidateActivationCodeLoader;
import net.obriro.android.api.model.CBCelebration;
import net.obriro.android.api.model.CBCodeActivationResult;
import net.obriro.android.api.params.CBConsumeActivationCodeParams;
import net.obriro.android.api.params.CBValidateActivationCodeParams;
import net.obriro.android.fragment.dialog.AlertDialogFragment;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.Celebration;
import net.obriro.sdk.model.CodeActivationResult;
import net.obriro.sdk.model.CodeValidationResult;
import net.obriro.sdk.model.ResponseError;

import org.json.JSONObject;

public final class CBOnboardingActivationFragment extends CBBaseFragment {

	/**
	 * Callbacks to the host. The first receives the stored activation result, or null if the
	 * server returned no object; the other two forward the alternative buttons.
	 */
	public interface Listener {
		void onCodeActivationFinished(CBCodeActivationResult result);

		void onPurchaseButtonPressed();

		void onFreeButtonPressed();
	}

	/**
	 * Read from the application's resources at class initialization. Each '#' marks a digit
	 * position and each '-' a separator the watcher inserts. Its full length caps the field's
	 * length, and its length without dashes is the required code length.
	 */
	private static final String ACTIVATION_CODE_PATTERN = CBApplication.getInstance().getString(R.string.KActivationCodePattern);

	/**
	 * Infinite, so a location fix of any accuracy is accepted.
	 */
	private static final float ACTIVATION_CODE_LOCATION_MAX_ACCEPTED_ACCURACY = Float.POSITIVE_INFINITY;
	private static final long ACTIVATION_CODE_LOCATION_MAX_WAIT = 2000L;

	/**
	 * Increments the inherited counter at class initialization, so this request code differs from
	 * others drawn from the same counter.
	 */
	private static final int REQUEST_CODE_CELEBRATION = ++REQUEST_CODE_GENERATOR;

	private static final String EXTRA_CODE_ACTIVATION_RESULT = "EXTRA_CODE_ACTIVATION_RESULT";
	private static final String EXTRA_VALIDATION_CODE_PARAMS = "EXTRA_VALIDATION_CODE_PARAMS";
	private static final String EXTRA_ACTIVATION_CODE_PARAMS = "EXTRA_ACTIVATION_CODE_PARAMS";

	private Listener mListener;

	private final CBLocationManager mLocationManager = CBLocationManager.getInstance();

	/**
	 * Kept across recreation through the saved state, so the result is still available to report
	 * after the celebration activity returns.
	 */
	private CBCodeActivationResult mCodeActivationResult;
	/**
	 * Non-null only while activation is waiting for a location fix. It is guarded by synchronizing
	 * on mLocationManager.
	 */
	private LocationListener mPendingLocationListener;

	private EditText mActivationCodeEditText;
	private Button mActivateCodeButton;
	private TextView mActivationCodeErrorTextView;

	public CBOnboardingActivationFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			mCodeActivationResult = savedInstanceState.getParcelable(EXTRA_CODE_ACTIVATION_RESULT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_onboarding_activation, container, false);

		final CBLocalizationManager localizationManager = CBLocalizationManager.getInstance();

		final TextView titleTextView = (TextView) rootView.findViewById(R.id.text_title);
		titleTextView.setText(localizationManager.getString("activate_your_full_access_title"));

		final TextView subtitleTextView = (TextView) rootView.findViewById(R.id.text_subtitle);
		subtitleTextView.setText(localizationManager.getString("activate_your_full_access_subtitle"));

		mActivationCodeEditText = (EditText) rootView.findViewById(R.id.edit_activation_code);
		mActivationCodeEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(ACTIVATION_CODE_PATTERN.length()) });
		mActivationCodeEditText.requestFocus();
		mActivationCodeEditText.addTextChangedListener(mActivationCodeTextWatcher);
		mActivationCodeEditText.setOnEditorActionListener(mActivationCodeTextActionListener);

		mActivateCodeButton = (Button) rootView.findViewById(R.id.button_activate);
		mActivateCodeButton.setOnClickListener(mClickListener);

		mActivationCodeErrorTextView = (TextView) rootView.findViewById(R.id.text_error);

		rootView.findViewById(R.id.text_help).setOnClickListener(mClickListener);

		final Button purchaseButton = (Button) rootView.findViewById(R.id.button_purchase);
		purchaseButton.setText(localizationManager.getString("activate_your_full_access_purchase_button_label"));
		purchaseButton.setOnClickListener(mClickListener);

		final Button freeButton = (Button) rootView.findViewById(R.id.button_free);
		freeButton.setText(localizationManager.getString("activate_your_full_access_free_button_label"));
		freeButton.setOnClickListener(mClickListener);

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops a pending location request when the fragment pauses. A later fix then finds the
		// field null and does not start the consume request, so the user must press Activate
		// again.
		synchronized (mLocationManager) {
			if (mPendingLocationListener != null) {
				mLocationManager.stopLocationUpdatesAsync(mPendingLocationListener);
				mPendingLocationListener = null;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any result from the celebration screen, whatever its result code, completes activation.
		if (requestCode == REQUEST_CODE_CELEBRATION) {
			onCelebrationFinished();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable(EXTRA_CODE_ACTIVATION_RESULT, mCodeActivationResult);
	}

	@NonNull
	@Override
	public Loader onCreateLoader(int loaderId, Bundle params) {

		// The params bundle is the one built by validateCode or activateCode.
		if (loaderId == CBValidateActivationCodeLoader.LOADER_ID) {

			final CBValidateActivationCodeParams validateParams = params.getParcelable(EXTRA_VALIDATION_CODE_PARAMS);
			return new CBValidateActivationCodeLoader(getActivity(), validateParams);
		}

		if (loaderId == CBConsumeActivationCodeLoader.LOADER_ID) {

			final CBConsumeActivationCodeParams consumeActivationParams = params.getParcelable(EXTRA_ACTIVATION_CODE_PARAMS);
			return new CBConsumeActivationCodeLoader(getActivity(), consumeActivationParams);
		}

		return super.onCreateLoader(loaderId, params);
	}

	@Override
	public void onLoadFinished(@NonNull Loader loader, Object result) {

		final int loaderId = loader.getId();
		// The finished loader is destroyed before dispatching. A later initLoader with the same ID
		// then creates a fresh loader with new params instead of redelivering this old result.
		getLoaderManager().destroyLoader(loaderId);

		if (loaderId == CBValidateActivationCodeLoader.LOADER_ID) {

			final CBValidateActivationCodeLoader validationLoader = (CBValidateActivationCodeLoader) loader;
			final CBValidateActivationCodeParams params = validationLoader.getParams();
			final CBApiLoadResult<CodeValidationResult> loadResult = (CBApiLoadResult<CodeValidationResult>) result;
			onValidateCodeFinished(params, loadResult);
			return;
		}

		if (loaderId == CBConsumeActivationCodeLoader.LOADER_ID) {

			final CBApiLoadResult<CodeActivationResult> loadResult = (CBApiLoadResult<CodeActivationResult>) result;
			onActivateCodeFinished(loadResult);
			return;
		}

		super.onLoadFinished(loader, result);
	}

	@Override
	public void onLoaderReset(@NonNull Loader loader) {

		final int loaderId = loader.getId();
		getLoaderManager().destroyLoader(loaderId);
	}

	/**
	 * Reformats the field in place against the pattern. For example, with a pattern "##-##",
	 * typing "123" gives "12-3" because a dash is inserted at index 2. Backspacing "12-3" to "12-"
	 * gives "12" because the trailing dash is dropped.
	 */
	private void onActivationCodeEditTextChanged(final Editable editable) {

		final InputFilter[] filters = editable.getFilters();
		// Filters are lifted while editing, so the length filter cannot reject the inserted
		// dashes. They are restored at the end.
		editable.setFilters(new InputFilter[0]);

		final String pattern = ACTIVATION_CODE_PATTERN;

		for (int i = 0; i < editable.length(); i++) {

			final char p = pattern.charAt(i);

			if (p == '#') {

				if (!Character.isDigit(editable.charAt(i))) {

					editable.delete(i, i + 1);
					// Steps back so the character that slid into this index is checked too.
					i--;
				}

			} else if (p == '-') {

				if (editable.charAt(i) != '-') {

					editable.insert(i, "-");
				}
			}
		}

		final int editableLen = editable.length();
		// A dash never stays last. This lets backspace remove a separator together with the digit
		// before it.
		if (editableLen > 0) {

			if (editable.charAt(editableLen - 1) == '-') {

				editable.delete(editableLen - 1, editableLen);
			}
		}

		editable.setFilters(filters);
	}

	/**
	 * Hides the keyboard first, and stops before any request if the code has the wrong length.
	 */
	private void onActivateButtonPressed() {

		hideKeyboard(mActivateCodeButton, 0);

		final String code = validate();
		if (code == null) {
			return;
		}

		onActivate(code, false);
	}

	/**
	 * Called with confirmed true after validation or the confirmation dialog, so a validated code
	 * goes straight to activateCode instead of being validated again.
	 */
	private void onActivate(final String code, boolean confirmed) {

		// Codes starting with "99" are validated before being consumed, unless already confirmed
		if ((confirmed) || (!code.startsWith("99"))) {

			activateCode(code, null);

		} else {

			validateCode(code);
		}
	}

	private void validateCode(final String code) {

		// The progress indicator is keyed by the loader class, matching the hide call in
		// onValidateCodeFinished.
		showIndeterminateProgress(CBValidateActivationCodeLoader.class.hashCode());

		final CBValidateActivationCodeParams params = new CBValidateActivationCodeParams();
		params.setCode(code);

		final Bundle loaderParams = new Bundle();
		loaderParams.putParcelable(EXTRA_VALIDATION_CODE_PARAMS, params);

		getLoaderManager().initLoader(CBValidateActivationCodeLoader.LOADER_ID, loaderParams, this);
	}

	private void onValidateCodeFinished(final CBValidateActivationCodeParams params,
	                                    final CBApiLoadResult<CodeValidationResult> loadResult) {

		hideIndeterminateProgress(CBValidateActivationCodeLoader.class.hashCode());

		final HttpResponse<CodeValidationResult> response = loadResult.getResult();

		// Only HTTP 200 counts as a valid code. Any other status, or a missing response, falls to
		// the error branch.
		if ((response != null) && (response.getCode() == 200)) {

			onCodeValidated(params, response.getObject());

		} else {

			String msg = null;

			// Parses the error body as JSON and uses the first error's message. Any failure while
			// parsing is logged, and the generic validation error string is shown instead.
			try {

				final String json = (response != null) && (response.getData() != null) && (response.getData().length > 0)
						? new String(response.getData()) : null;

				final ResponseError errorResponse = json != null ? new ResponseError(new JSONObject(json)) : null;

				final ResponseError.Error[] errors = errorResponse != null ? errorResponse.getErrors() : null;
				if ((errors != null) && (errors.length > 0)) {

					msg = errors[0].getMessage();
				}

			} catch (Throwable e) {

				Log.e(LOG_TAG, e.getMessage(), e);
			}

			// The toast is skipped when the fragment is not visible.
			if (isVisible()) {

				Toast.makeText(getActivity(), msg != null ? msg : getString(R.string.KErrCodeValidation), Toast.LENGTH_LONG).show();
			}
		}
	}

	private void onCodeValidated(final CBValidateActivationCodeParams params, final CodeValidationResult validationResult) {

		// With confirmation required, the user is asked with the server's message. Yes re-enters
		// onActivate as confirmed, and No only dismisses the dialog.
		if (validationResult.isConfirmationRequired()) {

			final String msg = validationResult.getConfirmationMessage();
			if (StringUtil.length(msg) > 0) {

				// Showing the dialog is posted to the main handler, so the fragment transaction
				// runs after the loader callback returns instead of inside it.
				getMainHandler().post(new Runnable() {

					@Override
					public void run() {

						final AlertDialogFragment alertDialog = new AlertDialogFragment();

						final OnClickListener clickListener = new OnClickListener() {

							@Override
							public void onClick(View v) {

								alertDialog.dismiss();

								if (v.getId() == R.id.button_positive) {

									onActivate(params.getCode(), true);
								}
							}
						};

						alertDialog.setTitle(null);
						alertDialog.setMessage(msg);
						alertDialog.setNegativeButton(getString(R.string.KNo), clickListener);
						alertDialog.setPositiveButton(getString(R.string.KYes), clickListener);

						alertDialog.show(getFragmentManager(), null);
					}
				});
			}

		} else {

			onActivate(params.getCode(), true);
		}
	}

	/**
	 * Runs in two passes. A call with a null location only starts a single high-accuracy location
	 * request. When a fix arrives, the listener calls this method again with it, and that pass
	 * builds the consume params with the coordinates and starts the loader.
	 */
	private void activateCode(final String code, Location location) {

		showIndeterminateProgress(CBConsumeActivationCodeLoader.class.hashCode());

		if (location == null) {

			synchronized (mLocationManager) {

				// Drops any earlier pending request so that only one listener can trigger
				// activation.
				if (mPendingLocationListener != null) {
					mLocationManager.stopLocationUpdatesAsync(mPendingLocationListener);
					mPendingLocationListener = null;
				}

				mPendingLocationListener = new LocationListener() {

					@Override
					public void onLocationChanged(Location location) {

						synchronized (mLocationManager) {

							if (location != null) {

								// Stops updates before acting, since only the first fix is used.
								mLocationManager.stopLocationUpdatesAsync(this);

								// The null check skips the consume request if onPause or a newer
								// request already replaced or cleared this listener. Clearing the
								// field first keeps a second callback from activating twice.
								if (mPendingLocationListener != null) {
									mPendingLocationListener = null;
									activateCode(code, location);
								}
							}
						}
					}
				};

				// The request asks for one update with no interval or displacement limits. The
				// wait limit and the accepted accuracy are passed from the constants.
				GeoUtils.tryUpdateLocation(
						new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
								.setInterval(0)
								.setFastestInterval(0)
								.setSmallestDisplacement(0)
								.setNumUpdates(1),
						mPendingLocationListener,
						ACTIVATION_CODE_LOCATION_MAX_WAIT,
						ACTIVATION_CODE_LOCATION_MAX_ACCEPTED_ACCURACY,
						true,
						true);
			}

			return;
		}

		final CBConsumeActivationCodeParams params = new CBConsumeActivationCodeParams();
		params.setCode(code);
		params.setLatitude(location.getLatitude());
		params.setLongitude(location.getLongitude());

		final Bundle loaderParams = new Bundle();
		loaderParams.putParcelable(EXTRA_ACTIVATION_CODE_PARAMS, params);

		getLoaderManager().initLoader(CBConsumeActivationCodeLoader.LOADER_ID, loaderParams, this);
	}

	private void onActivateCodeFinished(final CBApiLoadResult<CodeActivationResult> loadResult) {

		hideIndeterminateProgress(CBConsumeActivationCodeLoader.class.hashCode());

		final HttpResponse<CodeActivationResult> response = loadResult.getResult();

		// Only HTTP 201 counts as a consumed code. Errors are reported the same way as in
		// validation, with the activation error string as the fallback.
		if ((response != null) && (response.getCode() == 201)) {

			onCodeActivated(response.getObject());

		} else {

			String msg = null;

			try {

				final String json = (response != null) && (response.getData() != null) && (response.getData().length > 0)
						? new String(response.getData()) : null;

				final ResponseError errorResponse = json != null ? new ResponseError(new JSONObject(json)) : null;

				final ResponseError.Error[] errors = errorResponse != null ? errorResponse.getErrors() : null;
				if ((errors != null) && (errors.length > 0)) {

					msg = errors[0].getMessage();
				}

			} catch (Throwable e) {

				Log.e(LOG_TAG, e.getMessage(), e);
			}

			if (isVisible()) {

				Toast.makeText(getActivity(), msg != null ? msg : getString(R.string.KErrCodeActivation), Toast.LENGTH_LONG).show();
			}
		}
	}

	private void onCodeActivated(final CodeActivationResult codeActivationResult) {

		// Stored before branching, so onFinished reports it either now or after the celebration
		// activity returns.
		mCodeActivationResult = codeActivationResult != null ? new CBCodeActivationResult(codeActivationResult) : null;

		final Celebration celebration = mCodeActivationResult != null ? mCodeActivationResult.getCelebration() : null;
		final CBCelebration cb = celebration != null ? CBCelebration.ParcelableBuilder.build(celebration) : null;
		// The celebration screen is shown only when the result carries a celebration. Otherwise a
		// success toast is shown and the listener is notified at once.
		if (cb != null) {

			onShowCelebration(cb);

		} else {

			if (isVisible()) {

				Toast.makeText(getActivity(), getString(R.string.KActivationSuccessful), Toast.LENGTH_LONG).show();
			}

			onFinished();
		}
	}

	private void onShowCelebration(final CBCelebration celebration) {

		final Intent i = new Intent(getActivity(), CBCelebrationActivity.class);
		i.putExtra("CELEBRATION", celebration);

		startActivityForResult(i, REQUEST_CODE_CELEBRATION);
	}

	private void onCelebrationFinished() {

		onFinished();
	}

	private void onFinished() {

		if (mListener != null) {

			mListener.onCodeActivationFinished(mCodeActivationResult);
		}
	}

	/**
	 * Returns the code without dashes, or null after flagging the field. Only the length is
	 * checked, since the text watcher already keeps non-digits out of digit positions.
	 */
	private String validate() {

		final String code = mActivationCodeEditText.getText().toString().replaceAll("-", "");

		if (!validateActivationCode(code)) {

			mActivationCodeEditText.setError(getString(R.string.KErrInvalidActivationCode));
			mActivationCodeEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);

			return null;
		}

		mActivationCodeEditText.setError(null);
		mActivationCodeEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		return code;
	}

	private boolean validateActivationCode(final String code) {

		if ((code != null) && (code.length() > 0)) {

			final String pattern = ACTIVATION_CODE_PATTERN.replaceAll("-", "");
			// For example, a pattern "##-##" needs exactly 4 characters once dashes are removed.
			if (code.length() == pattern.length()) {

				return true;
			}
		}

		return false;
	}

	private void onHelpTextPressed() {

		// The dialog has only an OK button, which dismisses it.
		final AlertDialogFragment alertDialog = new AlertDialogFragment();

		final OnClickListener clickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (v.getId() == R.id.button_positive) {

					alertDialog.dismiss();
				}
			}
		};

		alertDialog.setTitle(null);
		alertDialog.setMessage(
				CBLocalizationManager.getInstance().getString("activate_your_full_access_whats_this"));
		alertDialog.setPositiveButton(getString(R.string.KOk), clickListener);

		alertDialog.show(getFragmentManager(), null);
	}

	private void onPurchaseButtonPressed() {

		if (mListener != null) {

			mListener.onPurchaseButtonPressed();
		}
	}

	private void onFreeButtonPressed() {

		if (mListener != null) {

			mListener.onFreeButtonPressed();
		}
	}

	public void setListener(final Listener listener) {

		mListener = listener;
	}

	/**
	 * Any edit clears the error marker. The watcher detaches itself while reformatting, so its own
	 * edits do not call it again recursively.
	 */
	private final TextWatcherAdapter mActivationCodeTextWatcher = new TextWatcherAdapter() {

		@Override
		public void afterTextChanged(final Editable s) {

			mActivationCodeEditText.setError(null);
			mActivationCodeEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

			mActivationCodeEditText.removeTextChangedListener(this);
			onActivationCodeEditTextChanged(s);
			mActivationCodeEditText.addTextChangedListener(this);
		}
	};

	/**
	 * The keyboard's Done action acts like the Activate button. Other actions are left to the
	 * default handling.
	 */
	private final EditText.OnEditorActionListener mActivationCodeTextActionListener = new EditText.OnEditorActionListener() {

		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

			if (actionId == EditorInfo.IME_ACTION_DONE) {

				onActivateButtonPressed();
				return true;
			}

			return false;
		}
	};

	private final OnClickListener mClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			final int viewId = v.getId();
			switch (viewId) {
				case R.id.button_activate:
					onActivateButtonPressed();
					break;
				case R.id.text_help:
					onHelpTextPressed();
					break;
				case R.id.button_purchase:
					onPurchaseButtonPressed();
					break;
				case R.id.button_free:
					onFreeButtonPressed();
					break;
			}
		}
	};
}
