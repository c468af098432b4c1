/*
 * A form screen where the user suggests a merchant by entering name, city/state, website, e-mail
 * and a reason. onCreateView inflates the form and wires tap, focus and text listeners into this
 * fragment's private handlers. Each field is checked when it loses focus and all fields are
 * checked again on send, and an error clears as soon as the user edits that field. A successful
 * send logs a SUGGEST_MERCHANT event and shows a thank-you dialog, and the registered Listener is
 * told only once that dialog is dismissed.
 */
package net.obriro.android.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calrebex.android.text.TextWatcherAdapter;

import net.obriro.android.CBColors;
import net.obriro.android.R;
import net.obriro.android.activity.CBCriteriaActivity;
import net.obriro.android.fragment.dialog.AlertDialogFragment;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.android.widget.CBEditText;
import net.obriro.sdk.model.EventType;

/**
 * Class CBSuggestMerchantFragment - fragment for suggesting a merchant.
 *
 */
public final class CBSuggestMerchantFragment
	extends CBBaseFragment
{
	/**
	 * Callback for the host; onSuggestionSent runs from the thank-you dialog's dismiss listener,
	 * so it fires after the user closes that dialog, not when the event is logged.
	 */
	public interface Listener
	{
		void		onSuggestionSent();
	}

	/**
	 * Keys for the unstructured data of the logged event; send puts one value under each key, and
	 * the merchant name key is also set as the primary data key.
	 */
	private static final String		EVENT_PROPERTY_MERCHANT_NAME	= "merchant_name";
	private static final String		EVENT_PROPERTY_CITY_STATE		= "city_state";
	private static final String		EVENT_PROPERTY_WEBSITE			= "website";
	private static final String		EVENT_PROPERTY_MERCHANT_EMAIL	= "merchant_email";
	private static final String		EVENT_PROPERTY_WHY				= "why";

	/**
	 * Minimum lengths checked by validateMerchantName and validateMerchantLocation: a name needs
	 * at least 1 character and a location at least 2, so "NY" passes and "N" fails.
	 */
	private static final int		FORM_NAME_MIN_LENGTH		= 1;
	private static final int		FORM_LOCATION_MIN_LENGTH	= 2;

	// View refs
	private ScrollView			mScrollContainer;
	/**
	 * Each edit field has a divider line below it whose color shows its state: CBColors.DIVIDER
	 * when idle, BLUE when focused without an error, ERROR when invalid.
	 */
	private CBEditText			mMerchantNameEditText;
	private View				mMerchantNameDivider;
	private CBEditText			mMerchantLocationEditText;
	private View				mMerchantLocationDivider;
	private CBEditText			mMerchantWebsiteEditText;
	private View				mMerchantWebsiteDivider;
	private CBEditText			mMerchantEmailEditText;
	private View				mMerchantEmailDivider;
	private EditText			mReasonEditText;
	private Button				mSendButton;

	// Other
	private Listener		mListener;

	/**
	 * Sets the listener
	 */
	public final void 			setListener( final Listener listener )
	{
		// May stay null; the dismiss handler checks for null before calling it.
		mListener = listener;
	}

    @Override
    public final View			onCreateView(
    	final LayoutInflater	inflater,
    	final ViewGroup 		parent,
    	final Bundle 			savedInstanceState
    )
    {
		// The layout root is cast to ScrollView below, so the layout's root element must be a
		// ScrollView or the cast fails.
		final View rootView = inflater.inflate(R.layout.fragment_suggest_merchant, parent, false);
		mScrollContainer	= (ScrollView) rootView;

		// Store refs to frequently used views
		mMerchantNameEditText		= (CBEditText)	rootView.findViewById(R.id.edit_name);
		mMerchantNameDivider		= 				rootView.findViewById(R.id.divider_name);
		mMerchantLocationEditText	= (CBEditText)	rootView.findViewById(R.id.edit_location);
		mMerchantLocationDivider	= 				rootView.findViewById(R.id.divider_location);
		mMerchantWebsiteEditText	= (CBEditText)	rootView.findViewById(R.id.edit_website);
		mMerchantWebsiteDivider		= 				rootView.findViewById(R.id.divider_website);
		mMerchantEmailEditText		= (CBEditText)	rootView.findViewById(R.id.edit_email);
		mMerchantEmailDivider		= 				rootView.findViewById(R.id.divider_email);

		mReasonEditText				= (EditText)	rootView.findViewById(R.id.edit_reason);
		mSendButton					= (Button)		rootView.findViewById(R.id.button_send);

		/*
		 * Set click listeners
		 */
		final View.OnClickListener onClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(
				final View view
			)
			{
				// One shared listener serves the send button and the four field labels; a label
				// tap focuses its matching edit field and opens the keyboard for it.
				switch( view.getId() )
				{
					case R.id.button_send:
						onSendButtonPressed();
						break;

					case R.id.text_name:
						mMerchantNameEditText.requestFocus();
						showKeyboard( mMerchantNameEditText, 0 );
						break;

					case R.id.text_location:
						mMerchantLocationEditText.requestFocus();
						showKeyboard( mMerchantLocationEditText, 0 );
						break;

					case R.id.text_website:
						mMerchantWebsiteEditText.requestFocus();
						showKeyboard( mMerchantWebsiteEditText, 0 );
						break;

					case R.id.text_email:
						mMerchantEmailEditText.requestFocus();
						showKeyboard( mMerchantEmailEditText, 0 );
						break;

					default:
						break;
				}
			}
		};

		// Labels are wired here, but the send button gets the same listener near the end of
		// onCreateView.
		rootView.findViewById(R.id.text_name).setOnClickListener( onClickListener );
		rootView.findViewById(R.id.text_location).setOnClickListener( onClickListener );
		rootView.findViewById(R.id.text_website).setOnClickListener( onClickListener );
		rootView.findViewById(R.id.text_email).setOnClickListener( onClickListener );

		/*
		 * Set focus and text listeners
		 */
		final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(
				final View view,
				final boolean hasFocus
			)
			{
				// Forwards to the fragment's private onFocusChange, so all five fields share one
				// focus handler that branches on view id.
				CBSuggestMerchantFragment.this.onFocusChange( view, hasFocus );
			}
		};

		mMerchantNameEditText.setOnFocusChangeListener( onFocusChangeListener );
		mMerchantNameEditText.addTextChangedListener( new TextWatcherAdapter()
		{
			@Override
			public void onTextChanged(
				final CharSequence text,
				final int 		   startPos,
				final int          lengthBefore,
				final int          lengthAfter
			)
			{
				// Every edit to the name field runs this, which clears a shown error as soon as
				// the user starts correcting it.
				onMerchantNameTextChanged();
			}
		});

		mMerchantLocationEditText.setOnFocusChangeListener( onFocusChangeListener );
		mMerchantLocationEditText.addTextChangedListener( new TextWatcherAdapter()
		{
			@Override
			public void onTextChanged(
				final CharSequence text,
				final int 		   startPos,
				final int          lengthBefore,
				final int          lengthAfter
			)
			{
				onMerchantLocationTextChanged();
			}
		});

		mMerchantWebsiteEditText.setOnFocusChangeListener( onFocusChangeListener );
		mMerchantWebsiteEditText.addTextChangedListener( new TextWatcherAdapter()
		{
			@Override
			public void onTextChanged(
				final CharSequence text,
				final int 		   startPos,
				final int          lengthBefore,
				final int          lengthAfter
			)
			{
				onMerchantWebsiteTextChanged();
			}
		});

		mMerchantEmailEditText.setOnFocusChangeListener( onFocusChangeListener );
		mMerchantEmailEditText.addTextChangedListener( new TextWatcherAdapter()
		{
			@Override
			public void onTextChanged(
				final CharSequence text,
				final int 		   startPos,
				final int          lengthBefore,
				final int          lengthAfter
			)
			{
				onMerchantEmailTextChanged();
			}
		});

		// The reason field gets only the focus listener, no text watcher, because it never shows
		// an error marker.
		mReasonEditText.setOnFocusChangeListener( onFocusChangeListener );

		/*
		 * Disclaimer link to apply criteria
		 */
		final String criteriaText = getString(R.string.KCriteriaL);
		// The note text must contain the criteria text for the span to land on it. For example,
		// with the note "Merchants must meet our criteria." and the criteria text "criteria", the
		// start is 24 and the end is 24 + 8 = 32.
		final String noteText = getString(R.string.KNoteMerchantsMustMeetCriteria);
		final int criteriaTextStartPos = noteText.indexOf(criteriaText);
		final int criteriaTextEndPos = criteriaTextStartPos + criteriaText.length();
		final SpannableString noteSpannableText = new SpannableString( noteText );
		// The clickable span makes only the criteria phrase open the criteria screen, not the
		// whole note.
		noteSpannableText.setSpan(
			new ClickableSpan()
			{
				@Override
				public final void onClick(
					final View view
				)
				{
					onCriteriaLinkPressed();
				}

				@Override
				public final void updateDrawState(
					final TextPaint paint
				)
				{
					// super applies the default link styling, then underlining is forced on for
					// the phrase.
					super.updateDrawState(paint);
					paint.setUnderlineText(true);
				}
			},
			criteriaTextStartPos,
			criteriaTextEndPos,
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
		);
		// Gives the same character range the peach color, so the link stands out from the rest of
		// the note.
		noteSpannableText.setSpan(
			new ForegroundColorSpan(
				CompatUtils.Resources.getColor(
					getResources(),
					R.color.KPeach
				)
			),
			criteriaTextStartPos,
			criteriaTextEndPos,
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
		);
		final TextView noteTextView = (TextView) rootView.findViewById(R.id.text_message);
		noteTextView.setText(noteSpannableText);
		// LinkMovementMethod is what routes taps on the TextView to the ClickableSpan; without it
		// the phrase would not respond.
		noteTextView.setMovementMethod(LinkMovementMethod.getInstance());

		// Focus on the name edit text initially
		mMerchantNameEditText.requestFocus();

		// On send
		mSendButton.setOnClickListener( onClickListener );

		// The name field was given focus just above, so the form opens on its first field.
		return rootView;
    }

    /**
     * On focus gain, colors the field's divider BLUE, or ERROR if the field still shows an error.
     * On focus loss, validates a non-empty field and marks it as an error, otherwise resets the
     * divider. An empty field is not flagged on blur; required-field errors appear only when send
     * runs validate.
     */
    private final void			onFocusChange(
    	final View		view,
    	final boolean	hasFocus
    )
    {
    	final int id = view.getId();

    	if( hasFocus )
		{
			if( id == R.id.edit_name )
    		{
    			mMerchantNameDivider.setBackgroundColor( mMerchantNameEditText.hasError() ? CBColors.ERROR : CBColors.BLUE );
    		}
    		else if( id == R.id.edit_location )
    		{
    			mMerchantLocationDivider.setBackgroundColor( mMerchantLocationEditText.hasError() ? CBColors.ERROR : CBColors.BLUE );
    		}
    		else if( id == R.id.edit_website )
    		{
    			mMerchantWebsiteDivider.setBackgroundColor( mMerchantWebsiteEditText.hasError() ? CBColors.ERROR : CBColors.BLUE );
    		}
    		else if( id == R.id.edit_email )
    		{
    			mMerchantEmailDivider.setBackgroundColor( mMerchantEmailEditText.hasError() ? CBColors.ERROR : CBColors.BLUE );
    		}
    		else if( id == R.id.edit_reason )
    		{
    			// Scrolling to the container's own height moves the view toward the bottom so the
    			// reason field, the last one on the form, is brought into view with the keyboard
    			// open.
    			mScrollContainer.smoothScrollTo( mScrollContainer.getScrollX(), mScrollContainer.getHeight() );
    		}
		}
    	else
    	{
    		if( id == R.id.edit_name )
    		{
    			// The length check skips validation for an empty field so that just tabbing past a
    			// blank field does not raise an error.
    			if( mMerchantNameEditText.length() > 0 && !validateMerchantName(mMerchantNameEditText.getText().toString()) )
    			{
    				mMerchantNameEditText.setError( getString(R.string.KErrInvalidMerchantName) );
    				mMerchantNameEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);
    				// The error state is shown three ways at once: the field's error text, a
    				// trailing error icon, and the ERROR divider color. The text-change handlers
    				// and validate undo all three together.
    				mMerchantNameDivider.setBackgroundColor( CBColors.ERROR );
    			}
    			else
    			{
    				mMerchantNameDivider.setBackgroundColor( CBColors.DIVIDER );
    			}
    		}
    		else if( id == R.id.edit_location )
    		{
    			if( mMerchantLocationEditText.length() > 0 && !validateMerchantLocation(mMerchantLocationEditText.getText().toString()) )
    			{
    				mMerchantLocationEditText.setError( getString(R.string.KErrInvalidCityState) );
    				mMerchantLocationEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);
    				mMerchantLocationDivider.setBackgroundColor( CBColors.ERROR );
    			}
    			else
    			{
    				mMerchantLocationDivider.setBackgroundColor( CBColors.DIVIDER );
    			}
    		}
    		else if( id == R.id.edit_website )
    		{
    			if( mMerchantWebsiteEditText.length() > 0 && !validateMerchantWebsite(mMerchantWebsiteEditText.getText().toString()) )
    			{
    				mMerchantWebsiteEditText.setError( getString(R.string.KErrInvalidWebsite) );
    				mMerchantWebsiteEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);
    				mMerchantWebsiteDivider.setBackgroundColor( CBColors.ERROR );
    			}
    			else
    			{
    				mMerchantWebsiteDivider.setBackgroundColor( CBColors.DIVIDER );
    			}
    		}
    		else if( id == R.id.edit_email )
    		{
    			if( mMerchantEmailEditText.length() > 0 && !validateMerchantEmail(mMerchantEmailEditText.getText().toString()) )
    			{
    				mMerchantEmailEditText.setError( getString(R.string.KErrInvalidEmail) );
    				mMerchantEmailEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);
    				mMerchantEmailDivider.setBackgroundColor( CBColors.ERROR );
    			}
    			else
    			{
    				mMerchantEmailDivider.setBackgroundColor( CBColors.DIVIDER );
    			}
    		}
    	}
    }

    /**
     * Runs on each text change; only acts if an error is showing, then removes the error text, the
     * icon and the error divider color.
     */
    private final void			onMerchantNameTextChanged()
    {
    	// Clear any errors on change
		if( mMerchantNameEditText.hasError() )
		{
			mMerchantNameEditText.setError(null);
			mMerchantNameEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
			mMerchantNameDivider.setBackgroundColor( CBColors.DIVIDER );
		}
    }

    /**
     * Same clearing as for the name field, applied to the location field and its divider.
     */
    private final void			onMerchantLocationTextChanged()
    {
    	// Clear any errors on change
		if( mMerchantLocationEditText.hasError() )
		{
			mMerchantLocationEditText.setError(null);
			mMerchantLocationEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
			mMerchantLocationDivider.setBackgroundColor( CBColors.DIVIDER );
		}
    }

    /**
     * Same clearing as for the name field, applied to the website field and its divider.
     */
    private final void			onMerchantWebsiteTextChanged()
    {
    	// Clear any errors on change
		if( mMerchantWebsiteEditText.hasError() )
		{
			mMerchantWebsiteEditText.setError(null);
			mMerchantWebsiteEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
			mMerchantWebsiteDivider.setBackgroundColor( CBColors.DIVIDER );
		}
    }

    /**
     * Same clearing as for the name field, applied to the e-mail field and its divider.
     */
    private final void			onMerchantEmailTextChanged()
    {
    	// Clear any errors on change
		if( mMerchantEmailEditText.hasError() )
		{
			mMerchantEmailEditText.setError(null);
			mMerchantEmailEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
			mMerchantEmailDivider.setBackgroundColor( CBColors.DIVIDER );
		}
    }

    private final void			onSendButtonPressed()
    {
    	// The keyboard is hidden before send so it is out of the way whether validation marks
    	// errors or the thank-you dialog appears.
    	hideKeyboard(mSendButton, 0);
		send();
    }

    private final void			onCriteriaLinkPressed()
    {
		final Intent intent = new Intent(getActivity(), CBCriteriaActivity.class);
		// CLEAR_TOP means that if the criteria screen is already in the task, the activities above
		// it are finished instead of another copy being stacked on top.
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		startActivity(intent);
    }

    /**
     * Submits the form: validates, logs the values as an event, then shows a thank-you dialog
     * whose dismissal notifies the listener.
     */
    private final void			send()
    {
    	// Validate before sending
		if( !validate() )
		{
			// On failure the fields stay marked by validate and nothing is logged or shown.
			return;
		}

    	// Fill in the form and send
    	final String merchantName		= mMerchantNameEditText.getText().toString();
    	// All values are read as raw strings, so optional empty fields are logged as empty
    	// strings.
    	final String merchantLocation	= mMerchantLocationEditText.getText().toString();
    	final String merchantWebsite	= mMerchantWebsiteEditText.getText().toString();
    	final String merchantEmail		= mMerchantEmailEditText.getText().toString();
    	final String why				= mReasonEditText.getText().toString();

		// Log the event
		CBLogger.getInstance().log(
			new CBEvent(
				EventType.SUGGEST_MERCHANT
			)
			.setUnstructuredData(
				new CBUnstructuredEventData()
				.put( EVENT_PROPERTY_MERCHANT_NAME, merchantName )
				.put( EVENT_PROPERTY_CITY_STATE, merchantLocation )
				.put( EVENT_PROPERTY_WEBSITE, merchantWebsite )
				.put( EVENT_PROPERTY_MERCHANT_EMAIL, merchantEmail )
				.put( EVENT_PROPERTY_WHY, why )
				.setPrimaryDataKey(EVENT_PROPERTY_MERCHANT_NAME)
			)
		);

		// The OK button dismisses the dialog, which in turn runs the dismiss listener below; the
		// host is notified through that one path.
		final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
		alertDialogFragment.setTitle( null );
		alertDialogFragment.setMessage( getString(R.string.KThankYouMerchantSuggestion) );
		alertDialogFragment.setPositiveButton(
			getString(R.string.KOk),
			new View.OnClickListener()
			{
				@Override
				public void onClick(
					final View view
				)
				{
					alertDialogFragment.dismiss();
				}
			}
		);
		alertDialogFragment.setOnDismissListener(
			new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(
					final DialogInterface dialogInterface
				)
				{
					if( mListener != null )
					{
						mListener.onSuggestionSent();
					}
				}
			}
		);

		// A null tag is passed, so the dialog cannot later be looked up by tag.
		alertDialogFragment.show( getFragmentManager(), null );
    }

    /**
     * Validates the data in the UI.
     */
    private final boolean		validate()
    {
    	// Each field is checked without stopping at the first failure, so one send marks every
    	// invalid field at once, and valid fields have any earlier error cleared.
    	boolean bValid = true;

		// Name
    	if( !validateMerchantName(mMerchantNameEditText.getText().toString()) )
    	{
    		mMerchantNameEditText.setError( getString(R.string.KErrInvalidMerchantName) );
			mMerchantNameEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);
    		// Unlike the blur check, an empty name is flagged here, because validateMerchantName
    		// requires at least FORM_NAME_MIN_LENGTH characters.
    		mMerchantNameDivider.setBackgroundColor( CBColors.ERROR );
    		bValid = false;
    	}
    	else
    	{
    		mMerchantNameEditText.setError( null );
    		mMerchantNameEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
    		mMerchantNameDivider.setBackgroundColor( CBColors.DIVIDER );
    	}

		// Location
    	if( !validateMerchantLocation(mMerchantLocationEditText.getText().toString()) )
    	{
    		mMerchantLocationEditText.setError( getString(R.string.KErrInvalidCityState) );
			mMerchantLocationEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);
    		// A location of fewer than FORM_LOCATION_MIN_LENGTH characters, including an empty
    		// one, is marked invalid here.
    		mMerchantLocationDivider.setBackgroundColor( CBColors.ERROR );
    		bValid = false;
    	}
    	else
    	{
    		mMerchantLocationEditText.setError( null );
    		mMerchantLocationEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
    		mMerchantLocationDivider.setBackgroundColor( CBColors.DIVIDER );
    	}

		// Website
    	if( !validateMerchantWebsite(mMerchantWebsiteEditText.getText().toString()) )
    	{
    		mMerchantWebsiteEditText.setError( getString(R.string.KErrInvalidWebsite) );
			mMerchantWebsiteEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);
    		mMerchantWebsiteDivider.setBackgroundColor( CBColors.ERROR );
    		bValid = false;
    	}
    	else
    	{
    		mMerchantWebsiteEditText.setError( null );
    		mMerchantWebsiteEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
    		mMerchantWebsiteDivider.setBackgroundColor( CBColors.DIVIDER );
    	}

		// Email
    	if( !validateMerchantEmail(mMerchantEmailEditText.getText().toString()) )
    	{
    		mMerchantEmailEditText.setError( getString(R.string.KErrInvalidEmail) );
			mMerchantEmailEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);
    		mMerchantEmailDivider.setBackgroundColor( CBColors.ERROR );
    		bValid = false;
    	}
    	else
    	{
    		mMerchantEmailEditText.setError( null );
    		mMerchantEmailEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
    		mMerchantEmailDivider.setBackgroundColor( CBColors.DIVIDER );
    	}

    	// Reason
    	if( !validateReason(mReasonEditText.getText().toString()) )
    	{
    		// The reason field has no error marker, so a failed reason check only makes the form
    		// invalid without anything shown on screen.
    		bValid = false;
    	}

    	return bValid;
    }

    /**
     * Validates merchant name.
     */
    private static final boolean	validateMerchantName(
    	final String merchantName
    )
    {
    	// Valid when the length reported by StringUtil.length reaches FORM_NAME_MIN_LENGTH, so any
    	// single character is accepted.
    	if( StringUtil.length(merchantName) < FORM_NAME_MIN_LENGTH )
    	{
    		return false;
    	}

    	return true;
    }

    /**
     * Validates merchant location.
     */
    private static final boolean	validateMerchantLocation(
    	final String merchantLocation
    )
    {
    	// Same rule as the name check with the higher minimum: "NY" gives length 2 and passes, and
    	// "N" gives 1 and fails.
    	if( StringUtil.length(merchantLocation) < FORM_LOCATION_MIN_LENGTH )
    	{
    		return false;
    	}

    	return true;
    }

    /**
     * Validates merchant e-mail.
     */
    private static final boolean	validateMerchantEmail(
    	final String merchantEmail
    )
    {
    	return true;
    }

    /**
     * Validates merchant website.
     */
    private static final boolean	validateMerchantWebsite(
    	final String merchantWebsite
    )
    {
    	return true;
    }

    /**
     * Validates reason.
     */
    private static final boolean	validateReason(
    	final String why
    )
    {
    	return true;
    }
}
