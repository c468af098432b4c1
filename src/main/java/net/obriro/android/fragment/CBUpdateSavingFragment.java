/*
 * Shows one redemption's saving and lets the user correct the saved amount and the total spent,
 * then submits the change through a loader. setSaving stores the CBSaving, and setup() fills the
 * labels and prefills both fields once the view exists; setSaving and onCreateView may come in
 * either order, since each calls setup only when the other has already run. Field watchers trim
 * input and re-enable Save. Save or the keyboard's Done action builds the params, validates them
 * and starts CBUpdateSavingLoader. onLoadFinished routes the result to onUpdateSavingFinished,
 * which notifies the Listener on HTTP 200 and otherwise shows the server's first error message in
 * a toast.
 */
package net.obriro.android.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.content.Loader;

import com.calrebex.android.text.TextWatcherAdapter;

import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBColors;
import net.obriro.android.R;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBUpdateSavingLoader;
import net.obriro.android.api.model.CBSaving;
import net.obriro.android.api.params.CBUpdateSavingParams;
import net.obriro.android.util.StringUtil;
import net.obriro.android.widget.CBBubbleLayout;
import net.obriro.android.widget.CBEditText;
import net.obriro.android.widget.CBTooltipPopupWindow;
import net.obriro.sdk.model.ResponseError;

import org.json.JSONObject;

public final class CBUpdateSavingFragment
    extends CBBaseFragment
{
    private View mFragmentView;
    
    private TextView mActualAmountPrefixTextView;
    private CBEditText mActualAmountEditText;
    private TextView mTotalAmountSpentEditLabelTextView;
    private TextView mTotalAmountSpentPrefixTextView;
    private CBEditText mTotalAmountSpentEditText;
    private Button mSaveButton;
    
    /**
     * Kept as a field so formatDecimalEditText and the one-shot prefill watcher can detach and
     * reattach this same instance.
     */
    private final TextWatcher mActualAmountEditTextWatcher = new TextWatcherAdapter() {

        @Override
        public final void afterTextChanged(Editable editable)
        {
            onActualAmountChanged();
        }
        
    };
    
    private final TextWatcher mTotalAmountSpentEditTextWatcher = new TextWatcherAdapter() {

        @Override
        public final void afterTextChanged(Editable editable)
        {
            onTotalAmountSpentChanged();
        }
        
    };
    
    /**
     * Device-locale number format with 0 to 2 fraction digits, rounded half up. It is used both to
     * prefill the fields and to parse them, so 10f shows as "10" and 12.5f as "12.5" in a US locale.
     */
    private final NumberFormat mCurrencyFormat;
    
    /**
     * Bundle key under which updateSaving passes the params and onCreateLoader reads them back.
     */
    private static final String
        EXTRA_UPDATE_SAVING_PARAMS = "EXTRA_UPDATE_SAVING_PARAMS";
    
    private Listener mListener;
    
    /**
     * May be set before or after the view exists, so setup() is driven from both setSaving and
     * onCreateView.
     */
    private CBSaving mSaving;
    
    public CBUpdateSavingFragment()
    {
        // The format takes the default locale at construction time, so parsing and prefilling
        // follow the locale current then.
        mCurrencyFormat = NumberFormat.getNumberInstance();
        mCurrencyFormat.setMinimumFractionDigits(0);
        mCurrencyFormat.setMaximumFractionDigits(2);
        mCurrencyFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        mFragmentView = layoutInflater.inflate(R.layout.fragment_update_saving, null);
        
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public final void onClick(View v)
            {
                int id = v.getId();
                
                // Only the Save button and the total-spent label use this listener; any other id
                // is ignored.
                if (id == R.id.button_save)
                    onSaveButtonPressed();
                else
                if (id == R.id.text_total_amount_spent)
                    onTotalAmountSpentLabelPressed();
            }
            
        };
        
        TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

            @Override
            public final boolean onEditorAction(TextView textView, int action, KeyEvent event)
            {
                // Done on either field submits like Save and consumes the event; any other action
                // returns false, so default editor handling goes on.
                if (action == EditorInfo.IME_ACTION_DONE)
                {
                    onSaveButtonPressed();
                    
                    return true;
                }
                
                return false;
            }
            
        };
        
        mActualAmountPrefixTextView = (TextView)mFragmentView.findViewById(R.id.text_actual_amount_prefix);
        mActualAmountEditText = (CBEditText)mFragmentView.findViewById(R.id.edit_actual_amount);
        mActualAmountEditText.addTextChangedListener(mActualAmountEditTextWatcher);
        mActualAmountEditText.setOnEditorActionListener(editorActionListener);
        
        mTotalAmountSpentEditLabelTextView = (TextView)mFragmentView.findViewById(R.id.text_total_amount_spent);
        mTotalAmountSpentEditLabelTextView.setOnClickListener(clickListener);
        mTotalAmountSpentPrefixTextView = (TextView)mFragmentView.findViewById(R.id.text_total_amount_spent_prefix);
        mTotalAmountSpentEditText = (CBEditText)mFragmentView.findViewById(R.id.edit_total_amount_spent);
        mTotalAmountSpentEditText.addTextChangedListener(mTotalAmountSpentEditTextWatcher);
        mTotalAmountSpentEditText.setOnEditorActionListener(editorActionListener);
        
        mSaveButton = (Button)mFragmentView.findViewById(R.id.button_save);
        mSaveButton.setOnClickListener(clickListener);
        
        // Covers the case where setSaving ran before the view was created.
        if (mSaving != null)
            setup();
        
        return mFragmentView;
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args)
    {
        final Loader loader;
        
        if (id == CBUpdateSavingLoader.LOADER_ID)
        {
            // Arguments for this id always come from updateSaving, which puts the params under
            // EXTRA_UPDATE_SAVING_PARAMS.
            CBUpdateSavingParams params = args.getParcelable(EXTRA_UPDATE_SAVING_PARAMS);
            loader = new CBUpdateSavingLoader(getActivity(), params);
        }
        else
        {
            loader = super.onCreateLoader(id, args);
        }
        
        return loader;
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data)
    {
        int loaderId = loader.getId();
        // Destroying the loader right away means the next initLoader with the same id builds a new
        // loader with the new params instead of redelivering this finished result.
        getLoaderManager().destroyLoader(loaderId);
        
        if (loaderId == CBUpdateSavingLoader.LOADER_ID)
        {
            // The params are taken back from the loader, so the values reported are the ones
            // actually submitted.
            onUpdateSavingFinished((CBApiLoadResult<Void>)data, ((CBUpdateSavingLoader)loader).getParams());
        }
        else
        {
            super.onLoadFinished(loader, data);
        }
    }

    /**
     * Clears any error decoration that validate set, trims the text, hides the prefix while the
     * field is empty and re-enables Save, which setup leaves disabled.
     */
    private final void onActualAmountChanged()
    {
        if (mActualAmountEditText.hasError())
        {
            mActualAmountEditText.setError(null);
            mActualAmountEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            mFragmentView.findViewById(R.id.divider_actual_amount)
                .setBackgroundColor(CBColors.DIVIDER);
        }
        
        // Allows at most 7 integer digits and 2 fraction digits.
        formatDecimalEditText(mActualAmountEditText, mActualAmountEditTextWatcher, 7, 2);
        mActualAmountPrefixTextView.setVisibility(mActualAmountEditText.length() == 0 ? View.GONE : View.VISIBLE);
        
        // Any edit enables Save, even one that restores the prefilled value.
        mSaveButton.setEnabled(true);
    }
    
    private final void onTotalAmountSpentLabelPressed()
    {
        // Hides the keyboard, then anchors the hint tooltip under the label with its arrow on top,
        // 15% along the bubble, and lifts it by the small spacing.
        hideKeyboard(mTotalAmountSpentEditText, 0);
        
        CBTooltipPopupWindow tooltipPopupWindow = new CBTooltipPopupWindow(getActivity());
        tooltipPopupWindow.setBubbleArrowGravity(Gravity.TOP);
        tooltipPopupWindow.setBubbleArrowPositionMode(CBBubbleLayout.ARROW_POSITION_MODE_FRACTION);
        tooltipPopupWindow.setBubbleArrowPosition(0.15f);
        tooltipPopupWindow.setText(getString(R.string.KTotalAmountSpentHint));
        
        tooltipPopupWindow.showAsDropDown(mTotalAmountSpentEditLabelTextView, 0,
            -getResources().getDimensionPixelSize(R.dimen.KSpacingSmall));
    }
    
    private final void onTotalAmountSpentChanged()
    {
        if (mTotalAmountSpentEditText.hasError())
        {
            mTotalAmountSpentEditText.setError(null);
            mTotalAmountSpentEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            mFragmentView.findViewById(R.id.divider_total_amount_spent)
                .setBackgroundColor(CBColors.DIVIDER);
        }
        
        formatDecimalEditText(mTotalAmountSpentEditText, mTotalAmountSpentEditTextWatcher,
            7, 2);
        mTotalAmountSpentPrefixTextView.setVisibility(mTotalAmountSpentEditText.length() == 0 ?
            View.GONE : View.VISIBLE);
        
        mSaveButton.setEnabled(true);
    }
    
    /**
     * Edits the Editable in place. Example with '.' as separator: "12345678" reaches i == 7 with
     * no separator and is cut to "1234567"; "3.456" finds the separator at i == 1 with 3 digits
     * after it and becomes "3.45"; ".5" loses its leading separator and becomes "5".
     */
    private final void formatDecimalEditText(EditText editText, TextWatcher textWatcher, int maxLeadingDigits,
        int maxDecimalDigits)
    {
        // limit the number of integer and fraction digits
        Editable editable = editText.getText();
        int currentLength = editable.length();
        
        // Detached so that the deletions below do not call back into onXChanged and re-enter this
        // method; it is reattached at the end.
        editText.removeTextChangedListener(textWatcher);
        
        // Separator of the default locale, matching the locale that mCurrencyFormat parses with
        // when both use the same default.
        char decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();
        
        for (int i = 0; i < currentLength; i ++)
        {
            char c = editable.charAt(i);
            
            if (c == decimalSeparator)
            {
                // drop a leading decimal separator
                if (i == 0)
                    editable.delete(0, 1);
                // trim excess decimal digits
                else
                if (currentLength - 1 - i > maxDecimalDigits)
                    editable.delete(i + maxDecimalDigits + 1, currentLength);
                
                // Only the first separator is handled, and digits after it are never counted
                // against maxLeadingDigits, so "1234567.891" becomes "1234567.89".
                break;
            }
            
            if (i == maxLeadingDigits)
            {
                editable.delete(i, currentLength);
                
                break;
            }
        }
        
        editText.addTextChangedListener(textWatcher);
    }

    private final void setup()
    {
        // Without a view there is nothing to fill; onCreateView calls setup again once the view
        // exists.
        if (mFragmentView == null)
            return;
        
        String savedAmount;
        
        float savings = mSaving.getSavings();
        
        // A NaN saving shows "N/A" in the label and leaves the amount field empty.
        if (Float.isNaN(savings))
        {
            savedAmount = null;
        }
        else
        {
            savedAmount = mCurrencyFormat.format(savings);
        }
        
        ((TextView)mFragmentView.findViewById(R.id.text_location_name)).setText(mSaving.getLocationName());
        ((TextView)mFragmentView.findViewById(R.id.text_offer)).setText(mSaving.getOffer());
        ((TextView)mFragmentView.findViewById(R.id.text_savings)).setText(String.format(getString(mSaving.isEstimated() ?
            R.string.KEstimatedSavingsFmt : R.string.KActualSavingsFmt),
            savedAmount != null ? savedAmount : "N/A"));
        ((TextView)mFragmentView.findViewById(R.id.text_redemption_time)).setText(String.format(getString(R.string.KSavingsRedemptionTimeFmt), mSaving.getRedemptionDate()));
        
        if (savedAmount != null)
        {
            // The regular watcher is detached so that prefilling does not run
            // onActualAmountChanged and enable Save.
            mActualAmountEditText.removeTextChangedListener(mActualAmountEditTextWatcher);
            mActualAmountEditText.setText(savedAmount);
            mActualAmountEditText.setSelection(mActualAmountEditText.length());
            // the first edit replaces the prefilled value with the newly typed text
            mActualAmountEditText.addTextChangedListener(new TextWatcherAdapter() {
                
                // Text inserted by the latest change, or null when the change only deleted text.
                private String mText;

                @Override
                public final void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Example: with "10" prefilled and the cursor at the end, typing "5" gives
                    // start 2 and count 1, so mText is "5"; a backspace gives count 0, so mText is
                    // null and the field is cleared.
                    mText = (count > 0 && start + count <= s.length()) ?
                        s.subSequence(start, start + count).toString() :
                        null;
                }

                @Override
                public final void afterTextChanged(Editable editable)
                {
                    // Removes itself before setText so the replacement does not re-enter it; it
                    // acts on the first edit only, then hands over to the regular watcher.
                    mActualAmountEditText.removeTextChangedListener(this);
                    
                    mActualAmountEditText.setText(mText);
                    mActualAmountEditText.setSelection(mText != null ? mText.length() : 0);
                    
                    mActualAmountEditText.addTextChangedListener(mActualAmountEditTextWatcher);
                    
                    // Called directly because the setText above ran with no watcher attached.
                    onActualAmountChanged();
                }
                
            });
            // The field now holds text, yet the regular watcher did not run, so the prefix is
            // shown here.
            mActualAmountPrefixTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            mActualAmountEditText.setText(null);
        }
        
        // The same prefill rules apply to the total spent, with NaN meaning no value.
        float totalAmountSpent = mSaving.getTotalTransactionValue();
        
        if (!Float.isNaN(totalAmountSpent))
        {
            mTotalAmountSpentEditText.removeTextChangedListener(mTotalAmountSpentEditTextWatcher);
            mTotalAmountSpentEditText.setText(mCurrencyFormat.format(totalAmountSpent));
            mTotalAmountSpentEditText.setSelection(mTotalAmountSpentEditText.length());
            // the first edit replaces the prefilled value with the newly typed text
            mTotalAmountSpentEditText.addTextChangedListener(new TextWatcherAdapter() {
                
                // Same one-shot replacement as for the amount field: the first typed text replaces
                // the prefilled value.
                private String mText;

                @Override
                public final void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    mText = (count > 0 && start + count <= s.length()) ?
                        s.subSequence(start, start + count).toString() :
                        null;
                }

                @Override
                public final void afterTextChanged(Editable editable)
                {
                    // Detaches itself first, reattaches the regular watcher, then runs
                    // onTotalAmountSpentChanged by hand, since setText ran without a watcher.
                    mTotalAmountSpentEditText.removeTextChangedListener(this);
                    
                    mTotalAmountSpentEditText.setText(mText);
                    mTotalAmountSpentEditText.setSelection(mText != null ? mText.length() : 0);
                    
                    mTotalAmountSpentEditText.addTextChangedListener(mTotalAmountSpentEditTextWatcher);
                    
                    onTotalAmountSpentChanged();
                }
                
            });
            // Shown directly for the same reason as the amount prefix.
            mTotalAmountSpentPrefixTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            mTotalAmountSpentEditText.setText(null);
        }
        
        // Comes last so that no watcher fired by the setText calls above can leave Save enabled;
        // it stays disabled until the user edits a field.
        mSaveButton.setEnabled(false);
    }

    public final void setListener(Listener listener)
    {
        mListener = listener;
    }
    
    /**
     * Reapplies setup when a view already exists, replacing the field contents with the new
     * saving's values.
     */
    public final void setSaving(CBSaving saving)
    {
        mSaving = saving;
        
        if (mFragmentView != null)
            setup();
    }
    
    private final void onSaveButtonPressed()
    {
        // The fields' raw text goes into the params; validate replaces it with normalized values
        // or reports errors.
        hideKeyboard(mSaveButton, 0);
        
        CBUpdateSavingParams params = new CBUpdateSavingParams();
        params.setRedemptionId(mSaving.getRedemptionId());
        params.setSavedAmount(mActualAmountEditText.getText().toString());
        params.setTotalTransactionValue(mTotalAmountSpentEditText.getText().toString());
        
        if (!validate(params))
            return;
        
        updateSaving(params);
    }
    
    /**
     * Both fields are always checked, so both errors can show at once. Valid values are rewritten
     * as US-locale two-decimal strings; in a German locale, "12,5" parses to 12.5 and is sent as
     * "12.50". An empty total spent yields infinity and is sent as null.
     */
    private final boolean validate(CBUpdateSavingParams params)
    {
        boolean valid = true;
        
        // check actual amount
        double actualAmount = validateActualAmount(params.getSavedAmount());
        
        if (Double.isNaN(actualAmount))
        {
            valid = false;
            
            mActualAmountEditText.setError(getString(R.string.KErrInvalidAmount));
            mActualAmountEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                R.drawable.icon_validation_error, 0);
            mFragmentView.findViewById(R.id.divider_actual_amount).setBackgroundColor(CBColors.ERROR);
        }
        else
        {
            // format with the US locale
            params.setSavedAmount(Double.isInfinite(actualAmount) ? null : String.format(Locale.US, "%1$.2f",
                actualAmount));
        }
        
        // check total transaction value
        double totalTransactionValue = validateTotalTransactionValue(params.getTotalTransactionValue());
        
        if (Double.isNaN(totalTransactionValue))
        {
            valid = false;
            
            mTotalAmountSpentEditText.setError(getString(R.string.KErrInvalidTotalTransactionValue));
            mTotalAmountSpentEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                R.drawable.icon_validation_error, 0);
            mFragmentView.findViewById(R.id.divider_total_amount_spent)
                .setBackgroundColor(CBColors.ERROR);
        }
        else
        {
            // format with the US locale
            params.setTotalTransactionValue(Double.isInfinite(totalTransactionValue) ? null : String.format(Locale.US,
                "%1$.2f", totalTransactionValue));
        }
        
        return valid;
    }
    
    /**
     * Returns NaN for empty, unparseable or non-positive input, so "0" is rejected.
     * NumberFormat.parse(String) accepts a valid leading part, so "12abc" parses as 12.
     */
    private final double validateActualAmount(String input)
    {
        if (StringUtil.length(input) == 0)
            return Double.NaN;
        
        double amount = Double.NaN;
        
        try
        {
            Number number = mCurrencyFormat.parse(input);
            double parsedAmount = number != null ? number.doubleValue() : Double.NaN;
            
            if (!Double.isNaN(parsedAmount) && Double.compare(parsedAmount, 0) > 0)
                amount = parsedAmount;
        }
        catch (ParseException e)
        {
            // ignore
        }
        
        return amount;
    }
    
    /**
     * Unlike the saved amount, zero is accepted, and an empty value is allowed.
     */
    private final double validateTotalTransactionValue(String input)
    {
        // an empty value is optional and yields infinity
        if (StringUtil.length(input) == 0)
            return Double.POSITIVE_INFINITY;
        
        double amount = Double.NaN;
        
        try
        {
            Number number = mCurrencyFormat.parse(input);
            double parsedAmount = number != null ? number.doubleValue() : Double.NaN;
            
            if (!Double.isNaN(parsedAmount) && Double.compare(parsedAmount, 0) >= 0)
                amount = parsedAmount;
        }
        catch (ParseException e)
        {
            // ignore
        }
        
        return amount;
    }
    
    private final void updateSaving(CBUpdateSavingParams params)
    {
        // The progress indicator is keyed by the loader class hash; onUpdateSavingFinished hides
        // it with the same key.
        showIndeterminateProgress(CBUpdateSavingLoader.class.hashCode());
        // The button reads as saving while the request runs and is switched back when the result
        // arrives.
        mSaveButton.setText(getString(R.string.KSaving));
        
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_UPDATE_SAVING_PARAMS, params);
        // Passing this as callbacks leads to onCreateLoader, which builds the loader from args,
        // and later to onLoadFinished.
        getLoaderManager().initLoader(CBUpdateSavingLoader.LOADER_ID, args, this);
    }
    
    private final void onUpdateSavingFinished(CBApiLoadResult<Void> result, CBUpdateSavingParams params)
    {
        hideIndeterminateProgress(CBUpdateSavingLoader.class.hashCode());
        mSaveButton.setText(getString(R.string.KSave));
        
        HttpResponse<Void> response = result.getResult();
        
        // Only HTTP 200 counts as success; any other code or a missing response takes the error
        // path.
        if (response != null && response.getCode() == HttpURLConnection.HTTP_OK)
        {
            onSavingUpdated(params);
        }
        else
        {
            String errorMessage = null;
            
            // The error body is decoded with the platform default charset and parsed as JSON; the
            // first entry's message is used, and any parse failure is logged and replaced by the
            // generic message.
            byte[] rawResponse = response != null ? response.getData() : null;
            String rawResponseString = rawResponse != null && rawResponse.length > 0 ?
                new String(rawResponse) : null;
            
            try
            {
                JSONObject jsonResponse = rawResponseString != null ?
                    new JSONObject(rawResponseString) : null;
                ResponseError responseError = jsonResponse != null ?
                    new ResponseError(jsonResponse) : null;
                ResponseError.Error[] errors = responseError != null ?
                    responseError.getErrors() : null;
                errorMessage = errors != null && errors.length > 0 ?
                    errors[0].getMessage() : null;
            }
            catch (Throwable e)
            {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
            
            Toast.makeText(getActivity(), errorMessage != null ? errorMessage :
                getString(R.string.KErrLoadingSavings), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Reports the CBSaving held by this fragment rather than building one from the submitted
     * params.
     */
    private final void onSavingUpdated(CBUpdateSavingParams params)
    {
        if (mListener != null)
            mListener.onSavingUpdated(mSaving);
    }
    
    /**
     * Callback for the host; it is called only after the server answers with HTTP 200.
     */
    public interface Listener
    {
        public void onSavingUpdated(CBSaving saving);
    }

}
