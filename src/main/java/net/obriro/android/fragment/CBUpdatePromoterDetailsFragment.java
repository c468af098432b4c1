/*
 * Shows a form where a promoter edits a display name and a short code, then sends both to the
 * server. The code field copies a stripped form of the name until the user edits it by hand. When
 * a short-URL root is configured and an affiliate exists, a preview shows that root plus the
 * affiliate code plus the promoter code. Save runs local checks, disables the inputs and starts a
 * loader. Its result either notifies the listener or puts server errors on the matching fields or
 * in toasts.
 */
package net.obriro.android.fragment;

import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.content.Loader;

import com.calrebex.android.text.TextWatcherAdapter;
import com.calrebex.android.util.SafeComparator;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBColors;
import net.obriro.android.CBConfigsManager;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBSetPromoterDetailsLoader;
import net.obriro.android.api.params.CBSetPromoterDetailsParams;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.StringUtil;
import net.obriro.android.widget.CBEditText;
import net.obriro.sdk.model.Affiliate;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.Promoter;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.UserDetails;

import org.json.JSONObject;

public final class CBUpdatePromoterDetailsFragment extends CBBaseFragment {

	/**
	 * Bundle key that updatePromoterDetails uses to store the request params and onCreateLoader
	 * uses to read them back.
	 */
	private static final String EXTRA_SET_PROMOTER_DETAILS_PARAMS = "SET_PROMOTER_DETAILS_PARAMS";
	
	/**
	 * Callback that fires only after the server answers the save with HTTP 200.
	 */
	public interface Listener {
		
		void onPromoterDetailsUpdated();
	}
	
	private final CBLocalizationManager mLocalizationManager = CBLocalizationManager.getInstance();

	/**
	 * Both values are read once, in the constructor, from the current session; a null promoter
	 * leaves both fields empty.
	 */
	private final Affiliate mAffiliate;
	
	private final Promoter mPromoter;
	
	/**
	 * Null or empty means the URL group is hidden and the code watcher skips the preview.
	 * Otherwise it ends with the affiliate code and a slash.
	 */
	private final String mShortUrlRoot;
	
	private CBEditText mPromoterNameEditText;
	
	private CBEditText mPromoterCodeEditText;
	
	private TextView mPromoterUrlPreviewTextView;
	
	private Button mSaveButton;
	
	private Listener mListener;
	
	// ----
	// event handling
	// ----
	
	private final View.OnClickListener mClickListener;
	
	private final TextView.OnEditorActionListener mEditorActionListener;
	
	private final TextWatcher mPromoterNameTextWatcher;
	
	private final TextWatcher mPromoterCodeTextWatcher;
	
	public CBUpdatePromoterDetailsFragment() {
		
		// The session and user-details chain is read without null checks, so a session with user
		// details must already exist when the fragment is built.
		UserDetails user_details = CBApiManager.getInstance().getUserSession().getUserDetails();
		mAffiliate = user_details.getAffiliate();
		mPromoter = user_details.getPromoter();

		String short_url_root = CBConfigsManager.getInstance().getString("short_url_root");
		// With config root "abc" and affiliate code "xy", this gives "abc/xy/". A root "abc/"
		// gives the same result because no second slash is added. An empty root is kept as it is,
		// and a missing affiliate clears it to null.
		if (StringUtil.length(short_url_root) > 0) {
			if (mAffiliate != null) {
				short_url_root +=
						(short_url_root.endsWith("/") ? "" : "/") +
						mAffiliate.getCode() + "/";
			} else {
				short_url_root = null;
			}
		}
		mShortUrlRoot = short_url_root;
		
		// ----
		// event handling
		// ----

		mClickListener = new View.OnClickListener() {
			
			@Override
			public final void onClick(final View v) {
				
				// The name and code labels move focus and the keyboard to their edit fields; the
				// save button starts a save.
				switch (v.getId()) {
				
					case R.id.text_promoter_name: {
						
						mPromoterNameEditText.requestFocus();
						showKeyboard(mPromoterNameEditText, 0);
						
						break;
					}
					
					case R.id.text_promoter_code: {
						
						mPromoterCodeEditText.requestFocus();
						showKeyboard(mPromoterCodeEditText, 0);
						
						break;
					}
					
					case R.id.button_save: {
						
						onSaveButtonPressed();
						
						break;
					}
				}
			}
		};
		
		// Done on the code field submits the form; the name field never consumes the action.
		mEditorActionListener = new TextView.OnEditorActionListener() {
			
			public boolean onEditorAction(final TextView view, final int action_id, final KeyEvent event) {
				
				switch (view.getId()) {
				
					case R.id.edit_promoter_name: {
						
						return onPromoterNameEditAction(action_id);
					}
					
					case R.id.edit_promoter_code: {
						
						return onPromoterCodeEditAction(action_id);
					}
				}
				
				return false;
			}
		};
		
		mPromoterNameTextWatcher = new TextWatcherAdapter() {
			
			// Set just before each name edit, so onTextChanged knows whether the code still
			// tracked the name before the user typed.
			private boolean mUpdateCodeEditText;
			
			@Override
			public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
				
				// keep the code following the name only while it still equals the sanitized name
				final String name = mPromoterNameEditText.getText().toString();
				final String promoter_code = mPromoterCodeEditText.getText().toString();
				// Example: name "Jo Smith" and code "JoSmith" match after stripping, so typing "!"
				// updates the code to "JoSmith" again. If the user has changed the code to "js",
				// they no longer match and the link stays broken.
				mUpdateCodeEditText = 
						SafeComparator.STRING.compare(
								name.replaceAll("[^A-Za-z-_0-9.]", ""), 
								promoter_code) == 0;
			}
			
			@Override
			public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				
				// The first edit after a validation or server error clears the message, the icon
				// and the red divider. getView() must be non-null here.
				if (mPromoterNameEditText.hasError()) {
					mPromoterNameEditText.setError(null);
					mPromoterNameEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
					getView().findViewById(R.id.divider_promoter_name).setBackgroundColor(CBColors.DIVIDER);
				}
				if (mUpdateCodeEditText) {
					// Setting the code text fires the code watcher, which in turn refreshes the
					// URL preview.
					mPromoterCodeEditText.setText(
							mPromoterNameEditText.getText().toString().replaceAll("[^A-Za-z-_0-9.]", ""));
				}
			}
		};
		
		mPromoterCodeTextWatcher = new TextWatcherAdapter() {
			
			@Override
			public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				
				if (mPromoterCodeEditText.hasError()) {
					mPromoterCodeEditText.setError(null);
					mPromoterCodeEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
					getView().findViewById(R.id.divider_promoter_code).setBackgroundColor(CBColors.DIVIDER);
				}
				// An empty code shows the tip text in place of a partial URL.
				if (StringUtil.length(mShortUrlRoot) > 0) {
					final String code = mPromoterCodeEditText.getText().toString();
					if (StringUtil.length(code) > 0) {
						mPromoterUrlPreviewTextView.setText(mShortUrlRoot + code);
					} else {
						mPromoterUrlPreviewTextView.setText(mLocalizationManager.getString("become_promoter_url_tip"));
					}
				}
			}
		};
	}
	
	// ----
	// event handling
	// ----
	
	private final boolean onPromoterNameEditAction(final int action_id) {
		
		// Returning false lets the default IME handling run, for example moving on to the next
		// field.
		return false;
	}
	
	private final boolean onPromoterCodeEditAction(final int action_id) {
		
		if (action_id == EditorInfo.IME_ACTION_DONE) {
						
			// Returning true below marks Done as handled, so the keyboard does not process it
			// again.
			onSaveButtonPressed();
			
			return true;
		}
		
		return false;
	}
	
	private final void onSaveButtonPressed() {
		
		// Hides the keyboard and logs the submit before validation, so the event is logged even
		// when the checks fail.
		hideKeyboard(mSaveButton, 0);
		
		// logging
		
		CBLogger.getInstance().log(new CBEvent(EventType.BECOME_PROMOTER_SUBMITTED));
		
		updatePromoterDetails();
	}
	
	/**
	 * Both checks run even if the first fails, so both fields can show errors at the same time.
	 */
	private final boolean validate() {
		
		final String name = mPromoterNameEditText.getText().toString();
		final String code = mPromoterCodeEditText.getText().toString();
		
		boolean valid = true;
		
		if (!validatePromoterName(name)) {
			
			mPromoterNameEditText.setError(getString(R.string.KErrPromoterNameInvalid));
			mPromoterNameEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(
					0, 0, R.drawable.icon_validation_error, 0);
			getView().findViewById(R.id.divider_promoter_name).setBackgroundColor(CBColors.ERROR);
			
			valid = false;
		}
		if (!validatePromoterCode(code)) {
			
			mPromoterCodeEditText.setError(getString(R.string.KErrPromoterCodeInvalid));
			mPromoterCodeEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(
					0, 0, R.drawable.icon_validation_error, 0);
			getView().findViewById(R.id.divider_promoter_code).setBackgroundColor(CBColors.ERROR);
			
			valid = false;
		}
		
		return valid;
	}
	
	/**
	 * Accepts any text whose length is above zero; the format is checked only by the server, whose
	 * errors are mapped back onto this field.
	 */
	private boolean validatePromoterName(final String name) {
		
		if (StringUtil.length(name) > 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Same length-only rule as the name; the code watcher's stripping does not apply to text the
	 * user types here.
	 */
	private boolean validatePromoterCode(final String code) {
		
		if (StringUtil.length(code) > 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Public entry point. It stops at the first failed local check and does nothing further.
	 * Otherwise it locks the form and sends the current field texts as a request.
	 */
	public final void updatePromoterDetails() {
		
		if (!validate()) {
			return;
		}
		
		// The token here must match the one passed to hideIndeterminateProgress when the result
		// arrives.
		showIndeterminateProgress(CBSetPromoterDetailsLoader.class.hashCode());
		mPromoterNameEditText.setEnabled(false);
		mPromoterCodeEditText.setEnabled(false);
		mSaveButton.setEnabled(false);
		
		final CBSetPromoterDetailsParams update_details_params = new CBSetPromoterDetailsParams();
		update_details_params.setName(mPromoterNameEditText.getText().toString());
		update_details_params.setCode(mPromoterCodeEditText.getText().toString());
		
		final Bundle loader_args = new Bundle();
		loader_args.putParcelable(EXTRA_SET_PROMOTER_DETAILS_PARAMS, update_details_params);

		// initLoader reuses a live loader with the same id and ignores new args, which is why
		// onLoadFinished destroys the loader after each result.
		getLoaderManager().initLoader(CBSetPromoterDetailsLoader.LOADER_ID, loader_args, this);
	}
	
	/**
	 * Re-enables the form first so the user can retry after any outcome, including errors.
	 */
	private final void onUpdatePromoterDetailsFinished(final CBApiLoadResult<Void> response) {
		
		hideIndeterminateProgress(CBSetPromoterDetailsLoader.class.hashCode());
		mPromoterNameEditText.setEnabled(true);
		mPromoterCodeEditText.setEnabled(true);
		mSaveButton.setEnabled(true);
		
		final HttpResponse<Void> result = response.getResult();
		// Only HTTP 200 counts as success; a null result falls to the error path with no body to
		// parse.
		if (result != null && result.getCode() == 200) {
			
			onPromoterDetailsUpdated();
			
		} else {
			
			final byte[] response_data = ((result != null) ? result.getData() : null);
			// The bytes are decoded with the platform default charset. An empty or missing body
			// gives null, which leads to the generic toast.
			final String response_text = 
					((response_data != null && response_data.length > 0) ? 
							new String(response_data) : 
							null);
			
			try {
				
				// Malformed JSON or a failure inside ResponseError jumps to the catch, which shows
				// the generic toast and logs the error.
				final JSONObject json_data = (response_text != null ? new JSONObject(response_text) : null);
				final ResponseError error_response = (json_data != null ? new ResponseError(json_data) : null);
				final ResponseError.Error[] errors = (error_response != null ? error_response.getErrors() : null);
			
				if (ArrayUtil.length(errors) > 0) {
					
					for (final ResponseError.Error error : errors) {
						
						final String field = error.getParam();
						final String message = error.getMessage();
						
						// Errors whose param is "name" or "code" are shown on that field. Each
						// other error gets its own toast, so several unknown params give several
						// toasts.
						if (SafeComparator.STRING.compare(field, "name") == 0) {
							mPromoterNameEditText.setError(message);
							mPromoterNameEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(
									0, 0, R.drawable.icon_validation_error, 0);
							getView().findViewById(R.id.divider_promoter_name).setBackgroundColor(CBColors.ERROR);
						} else if (SafeComparator.STRING.compare(field, "code") == 0) {
							mPromoterCodeEditText.setError(message);
							mPromoterCodeEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(
									0, 0, R.drawable.icon_validation_error, 0);
							getView().findViewById(R.id.divider_promoter_code).setBackgroundColor(CBColors.ERROR);
						} else {
							// Toasts are shown only while the fragment is visible, so a result
							// that arrives after leaving the screen shows nothing.
							if (isVisible()) {
								Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
							}
						}
					}
				} else {
					
					if (isVisible()) {
						Toast.makeText(getActivity(), getString(R.string.KErrUpdatePromoterDetails), Toast.LENGTH_LONG).show();
					}
				}
			} catch (final Throwable tr) {
				
				if (isVisible()) {
					Toast.makeText(getActivity(), getString(R.string.KErrUpdatePromoterDetails), Toast.LENGTH_LONG).show();
				}
				// LOG_TAG is assumed to be defined by CBBaseFragment.
				Log.e(LOG_TAG, tr.getMessage(), tr);
			}
		}
	}
	
	private final void onPromoterDetailsUpdated() {
		
		// With no listener set, a successful save has no effect beyond re-enabling the form.
		if (mListener != null) {
			mListener.onPromoterDetailsUpdated();
		}
	}
	
	// ====
	// life-cycle
	// ====
	
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle saved_state) {
		
		final View root_view = inflater.inflate(R.layout.fragment_update_promoter_details, container, false);
		
		// ----
		// set listeners
		// ----
		
		root_view.findViewById(R.id.text_promoter_name).setOnClickListener(mClickListener);
		root_view.findViewById(R.id.text_promoter_code).setOnClickListener(mClickListener);
		
		mPromoterNameEditText = (CBEditText)root_view.findViewById(R.id.edit_promoter_name);
		mPromoterCodeEditText = (CBEditText)root_view.findViewById(R.id.edit_promoter_code);
		mPromoterUrlPreviewTextView = (TextView)root_view.findViewById(R.id.text_url_preview);
		
		// ----
		// name
		// ----
		
		((TextView)root_view.findViewById(R.id.text_title)).setText(
				mLocalizationManager.getString("become_promoter_title"));
		((TextView)root_view.findViewById(R.id.text_name_title)).setText(
				mLocalizationManager.getString("become_promoter_name_title"));
		((TextView)root_view.findViewById(R.id.text_name_tip)).setText(
				mLocalizationManager.getString("become_promoter_name_tip"));
		
		mPromoterNameEditText.setOnEditorActionListener(mEditorActionListener);
		mPromoterNameEditText.addTextChangedListener(mPromoterNameTextWatcher);
		mPromoterNameEditText.setText((mPromoter != null ? mPromoter.getName() : null));
		
		// ----
		// code
		// ----
		
		((TextView)root_view.findViewById(R.id.text_code_title)).setText(
				mLocalizationManager.getString("become_promoter_code_title"));
		((TextView)root_view.findViewById(R.id.text_code_tip)).setText(
				mLocalizationManager.getString("become_promoter_code_tip"));
		
	
		mPromoterCodeEditText.setOnEditorActionListener(mEditorActionListener);
		mPromoterCodeEditText.addTextChangedListener(mPromoterCodeTextWatcher);
		// The code watcher is attached first, so this setText also builds the initial URL preview.
		mPromoterCodeEditText.setText((mPromoter != null ? mPromoter.getCode() : null));
		
		// ----
		// URL
		// ----
		
		if (StringUtil.length(mShortUrlRoot) > 0) {
			
			root_view.findViewById(R.id.group_url).setVisibility(View.VISIBLE);
			
			((TextView)root_view.findViewById(R.id.text_url_title)).setText(
					mLocalizationManager.getString("become_promoter_url_title"));
		
		} else {
		
			root_view.findViewById(R.id.group_url).setVisibility(View.GONE);
		}
		
		// ----
		// save
		// ----
		
		mSaveButton = (Button)root_view.findViewById(R.id.button_save);
		mSaveButton.setOnClickListener(mClickListener);
		
		return root_view;
	}
	
	@Override
	public final Loader onCreateLoader(final int loader_id, final Bundle loader_args) {
		
		// Rebuilds the loader from the params that updatePromoterDetails stored in the args
		// bundle; other ids go to the base class.
		if (loader_id == CBSetPromoterDetailsLoader.LOADER_ID) {
			
			final CBSetPromoterDetailsParams params = loader_args.getParcelable(EXTRA_SET_PROMOTER_DETAILS_PARAMS);
			
			return new CBSetPromoterDetailsLoader(getActivity(), params);
		}
		
		return super.onCreateLoader(loader_id, loader_args);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public final void onLoadFinished(final Loader loader, final Object data) {

		final int loader_id = loader.getId();
		
		// The loader is destroyed before dispatch so the next save creates a new loader with new
		// params, not the cached result.
		getLoaderManager().destroyLoader(loader_id);

		if (loader_id == CBSetPromoterDetailsLoader.LOADER_ID) {
			
			// The result is handled in a posted runnable, so the UI work runs after this loader
			// callback has returned.
			getMainHandler().post(
					new Runnable() {
						
						@Override
						public void run() {
							onUpdatePromoterDetailsFinished((CBApiLoadResult<Void>)data);
						}
					});
			
		} else {
		
			super.onLoadFinished(loader, data);
		}
	}
	
	/**
	 * Passing null stops success callbacks; the listener is held until it is replaced.
	 */
	public final void setListener(final Listener listener) {
		
		mListener = listener;
	}
}
