package net.obriro.android.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.calrebex.android.text.TextWatcherAdapter;

import java.util.Locale;

import net.obriro.android.CBColors;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.location.mock.CBMockLocation;
import net.obriro.android.location.mock.CBMockLocationProvider;
import net.obriro.android.location.mock.CBSingleMockLocationSource;
import net.obriro.android.util.StringUtil;
import net.obriro.android.widget.CBEditText;

/**
 * A fragment that defines a UI for a user to set a mock or fake location.
 * The location can be set manually by specifying the latitude, longitude and
 * accuracy, or it can be selected from a preset list.
 */
public final class CBMockLocationFragment extends CBBaseFragment {

    /**
     * Class for listening to changes in the mock location.
     */
    public interface Listener {

        /**
         * Called when the mock location changes.
         *
         * @param mockLocation the current mock location. This value is
         * {@code null} if the mock location is not defined or if it has
         * been reset.
         */
        void onMockLocationChanged(CBMockLocation mockLocation);

    }

    /**
     * An enumeration of preset locations, by code.
     */
    public enum MockLocationPreset {
        /**
         * Each constant's name() is stored as the mock location's name when a preset is simulated,
         * and findByName matches it back on reopen. Renaming a constant means a stored location no
         * longer reselects its checkbox.
         */
        BLD(40.015039, -105.270593),
        DEN(39.739154, -104.984703),
        EBY(37.871679, -122.272856),
        MSP(44.952477, -93.234997),
        ORE(44.056754, -121.315248),
        PDX(45.523006, -122.672739),
        SAC(38.570382, -121.489923),
        SCZ(36.964569, -122.017765),
        SEA(47.606370, -122.332180),
        SFO(37.772139, -122.435100),
        SVY(37.338177, -121.886327),
        WVO(44.051549, -123.089286),
        GOR(45.7054, -121.5215),
        BUC(44.417171, 26.114628);

        /**
         * The latitude in degrees.
         */
        public final double latitude;

        /**
         * The longitude in degrees.
         */
        public final double longitude;

        /**
         * Creates a preset location.
         *
         * @param latitude the latitude, in degrees
         * @param longitude the longitude, in degrees
         */
        MockLocationPreset(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /**
         * Attempts to resolve the given name to a preset location.
         *
         * @param name the name to resolve to a preset location
         * @return the preset location, or {@code null} if the location could
         *         not be resolved or if the name is {@code null}
         *         or has 0 length
         */
        public static MockLocationPreset findByName(String name) {
            // A null or empty name returns null without scanning, so a location saved without a
            // name, or no saved location, selects no preset.
            if(StringUtil.length(name) > 0) {
                MockLocationPreset[] presets = values();
                for(MockLocationPreset preset : presets) {
                    // The match is exact and case-sensitive against the constant name. For
                    // example, "SEA" resolves but "sea" or " SEA" returns null.
                    if(name.equals(preset.name())) {
                        return preset;
                    }
                }
            }
            return null;
        }

    }

    /**
     * The minimum latitude, that is the southern most latitude. South
     * latitude is specified as a negative number.
     */
    private static final double MIN_LATITUDE = -90;

    /**
     * The maximum latitude, that is the northern most latitude. North
     * latitude is specified as a positive number.
     */
    private static final double MAX_LATITUDE = 90;

    /**
     * The minimum longitude, that is the western most longitude. West
     * longitude is specified as a negative number.
     */
    private static final double MIN_LONGITUDE = -180;

    /**
     * The maximum longitude, that is the eastern most longitude. East
     * longitude is specified as a positive number.
     */
    private static final double MAX_LONGITUDE = 180;

    /**
     * The minimum accuracy.
     */
    private static final float MIN_ACCURACY = 0;

    /**
     * The maximum accuracy.
     */
    private static final float MAX_ACCURACY = Float.POSITIVE_INFINITY;

    /**
     * The preferences manager, set when the fragment is created.
     */
    private CBPreferencesManager mPreferencesManager;

    /**
     * The latitude edit text field.
     */
    private CBEditText mLatitudeEditText;

    /**
     * The longitude edit text field.
     */
    private CBEditText mLongitudeEditText;

    /**
     * The accuracy edit text field.
     */
    private CBEditText mAccuracyEditText;

    /**
     * The simulate button. When pressed, the latitude, longitude, accuracy
     * and mock location fields are used to simulate a location.
     */
    private Button mSimulateButton;

    /**
     * The reset button. When pressed, the mock location is cleared.
     */
    private Button mResetButton;

    /**
     * The currently checked mock location preset view, or {@code null} if
     * no checkbox has been checked. The mock location preset can be selected
     * via a checkbox array, with one checkbox for each displayed preset.
     */
    private CompoundButton mCheckedMockLocationPresetView;

    /**
     * The currently checked mock location preset, or {@code null} if
     * no preset is selected.
     */
    private MockLocationPreset mMockLocationPreset;

    /**
     * The view click listener. Acts as a proxy to call
     * the handling methods.
     */
    private View.OnClickListener mClickListener;

    /**
     * The on checked changed listener for the mock location preset checkboxes.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;

    /**
     * The mock location setter listener.
     */
    private Listener mListener;

    /**
     * The fragment view.
     */
    private View mFragmentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be set before onCreateView, which reads the stored mock location from it to
        // fill the fields.
        mPreferencesManager = CBPreferencesManager.getInstance();

        // No mock location preset is selected yet
        mMockLocationPreset = null;
        mCheckedMockLocationPresetView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_mock_location,
                                         container,
                                         false);

        // This proxies to the handling functions
        mClickListener = new View.OnClickListener() {
                             @Override
                             public void onClick(View view) {
                                 // Clicking a field's title label moves focus into that field's
                                 // edit text. If that moves focus out of another field, that field
                                 // is validated through onFocusChange.
                                 switch(view.getId()) {
                                     case R.id.text_latitude:
                                         mLatitudeEditText.requestFocus();
                                         break;

                                     case R.id.text_longitude:
                                         mLongitudeEditText.requestFocus();
                                         break;

                                     case R.id.text_accuracy:
                                         mAccuracyEditText.requestFocus();
                                         break;

                                     case R.id.button_simulate:
                                         onSimulateButtonPressed();
                                         break;

                                     case R.id.button_reset:
                                         onResetButtonPressed();
                                         break;

                                     default:
                                         break;
                                 }
                             }
                         };

        // This proxies to the handling functions
        mOnCheckedChangeListener =
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton,
                                                 boolean checked) {
                        // Each checkbox id maps to one preset here. Adding a preset also needs its
                        // checkbox wired below and a case in the restore switch at the end of
                        // onCreateView.
                        switch(compoundButton.getId()) {
                            case R.id.checkbox_bld:
                                onMockLocationPresetCheckedChanged(compoundButton,
                                                                   checked,
                                                                   MockLocationPreset.BLD);
                                break;

                            case R.id.checkbox_den:
                                onMockLocationPresetCheckedChanged(compoundButton,
                                                                   checked,
                                                                   MockLocationPreset.DEN);
                                break;

                            case R.id.checkbox_eby:
                                onMockLocationPresetCheckedChanged(compoundButton,
                                                                   checked,
                                                                   MockLocationPreset.EBY);
                                break;

                            case R.id.checkbox_msp:
                                onMockLocationPresetCheckedChanged(compoundButton,
                                                                   checked,
                                                                   MockLocationPreset.MSP);
                                break;

                            case R.id.checkbox_ore:
                                onMockLocationPresetCheckedChanged(compoundButton,
                                                                   checked,
                                                                   MockLocationPreset.ORE);
                                break;

                            case R.id.checkbox_pdx:
                                onMockLocationPresetCheckedChanged(compoundButton,
                                                                   checked,
                                                                   MockLocationPreset.PDX);
                                break;

                            case R.id.checkbox_sac:
                                onMockLocationPresetCheckedChanged(compoundButton,
                                                                   checked,
                                                                   MockLocationPreset.SAC);
                                break;

                            case R.id.checkbox_scz:
                                onMockLocationPresetCheckedChanged(compoundButton,
                                                                   checked,
                                                                   MockLocationPreset.SCZ);
                                break;

                            case R.id.checkbox_sea:
                                onMockLocationPresetCheckedChanged(compoundButton,
                                                                   checked,
                                                                   MockLocationPreset.SEA);
                                break;

                            case R.id.checkbox_sfo:
                                onMockLocationPresetCheckedChanged(compoundButton,
                                                                   checked,
                                                                   MockLocationPreset.SFO);
                                break;

                            case R.id.checkbox_svy:
                                onMockLocationPresetCheckedChanged(compoundButton,
                                                                   checked,
                                                                   MockLocationPreset.SVY);
                                break;

                            case R.id.checkbox_wvo:
                                onMockLocationPresetCheckedChanged(compoundButton,
                                                                   checked,
                                                                   MockLocationPreset.WVO);
                                break;
                            case R.id.checkbox_gor:
                                onMockLocationPresetCheckedChanged(compoundButton,
                                                                   checked,
                                                                   MockLocationPreset.GOR);
                                break;
                            case R.id.checkbox_buc:
                                onMockLocationPresetCheckedChanged(compoundButton,
                                                                   checked,
                                                                   MockLocationPreset.BUC);
                                break;
                            default:
                                break;
                        }
                    }
                };

        // This proxies focus change on the edit text fields
        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                CBMockLocationFragment.this.onFocusChange(view, hasFocus);
            }
        };

        // Set the text fields if a mock location is defined
        CBMockLocation mockLocation = mPreferencesManager.getMockLocation();

        // Set the properties of the latitude text field
        mLatitudeEditText =
                (CBEditText) mFragmentView.findViewById(R.id.edit_latitude);
        mLatitudeEditText.setOnFocusChangeListener(focusChangeListener);
        // The text is set before the watcher is added, so filling the stored value does not clear
        // a preset or an error. Locale.US keeps '.' as the decimal separator, which the validation
        // pattern requires. For example, 40.015039 becomes "40.015039" instead of "40,015039".
        mLatitudeEditText.setText(mockLocation != null ?
                String.format(Locale.US, "%1$.6f", mockLocation.getLatitude()) :
                null);
        mLatitudeEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                onLatitudeEditTextChanged();
            }
        });

        // Set the properties of the longitude text field
        mLongitudeEditText =
                (CBEditText) mFragmentView.findViewById(R.id.edit_longitude);
        mLongitudeEditText.setOnFocusChangeListener(focusChangeListener);
        mLongitudeEditText.setText(mockLocation != null ?
                String.format(Locale.US, "%1$.6f", mockLocation.getLongitude()) :
                null);
        mLongitudeEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                onLongitudeEditTextChanged();
            }
        });

        // Set the properties of the accuracy text field
        mAccuracyEditText =
                (CBEditText) mFragmentView.findViewById(R.id.edit_accuracy);
        mAccuracyEditText.setOnFocusChangeListener(focusChangeListener);
        // The accuracy field stays blank when the stored location has no accuracy. Blank validates
        // back to "no accuracy", so a simulate, reopen, simulate cycle keeps it unset. Two
        // decimals are shown, so 12.5 appears as "12.50".
        mAccuracyEditText.setText(mockLocation != null && mockLocation.hasAccuracy() ?
                String.format(Locale.US, "%1$.2f", mockLocation.getAccuracy()) :
                null);
        mAccuracyEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                onAccuracyEditTextChanged();
            }
        });

        // Simulate the location when the IME done action is triggered
        mAccuracyEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the done action simulates, and returning true consumes it. Other actions
                // fall through to default handling.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    onSimulateButtonPressed();
                    return true;
                }
                return false;
            }
        });

        // Set the text view titles to have click actions
        mFragmentView.findViewById(R.id.text_latitude).setOnClickListener(mClickListener);
        mFragmentView.findViewById(R.id.text_longitude).setOnClickListener(mClickListener);
        mFragmentView.findViewById(R.id.text_accuracy).setOnClickListener(mClickListener);

        // Set the listeners of the mock location preset checkboxes
        ViewGroup mockLocationPresetContainer =
                (ViewGroup) mFragmentView.findViewById(R.id.container_mock_location_presets);
        CheckBox checkBox;

        checkBox = (CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_bld);
        // All checkboxes share one listener, which tells them apart by id.
        checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);

        checkBox = (CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_den);
        checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);

        checkBox = (CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_eby);
        checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);

        checkBox = (CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_msp);
        checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);

        checkBox = (CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_ore);
        checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);

        checkBox = (CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_pdx);
        checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);

        checkBox = (CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_sac);
        checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);

        checkBox = (CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_scz);
        checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);

        checkBox = (CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_sea);
        checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);

        checkBox = (CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_sfo);
        checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);

        checkBox = (CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_svy);
        checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);

        checkBox = (CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_wvo);
        checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);

        checkBox = (CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_gor);
        checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);

        checkBox = (CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_buc);
        checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);

        // Set the button click listeners
        mSimulateButton = (Button) mFragmentView.findViewById(R.id.button_simulate);
        mSimulateButton.setOnClickListener(mClickListener);

        mResetButton = (Button) mFragmentView.findViewById(R.id.button_reset);
        mResetButton.setOnClickListener(mClickListener);

        // Find the mock location preset from the name
        MockLocationPreset mockLocationPreset =
                MockLocationPreset.findByName(mockLocation != null ?
                        mockLocation.getName() :
                        null);

        // Set the mock location preset checkbox if a mock location is defined
        if(mockLocationPreset != null) {
            // Checking the box fires the shared listener, which is already attached here. That
            // rewrites the latitude and longitude fields with the preset's own coordinates and
            // records the preset as selected. This must run after the text watchers and checkbox
            // listeners are set.
            switch(mockLocationPreset) {
                case BLD:
                    ((CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_bld)).
                            setChecked(true);
                    break;

                case DEN:
                    ((CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_den)).
                            setChecked(true);
                    break;

                case EBY:
                    ((CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_eby)).
                            setChecked(true);
                    break;

                case MSP:
                    ((CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_msp)).
                            setChecked(true);
                    break;

                case ORE:
                    ((CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_ore)).
                            setChecked(true);
                    break;

                case PDX:
                    ((CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_pdx)).
                            setChecked(true);
                    break;

                case SAC:
                    ((CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_sac)).
                            setChecked(true);
                    break;

                case SCZ:
                    ((CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_scz)).
                            setChecked(true);
                    break;

                case SEA:
                    ((CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_sea)).
                            setChecked(true);
                    break;

                case SFO:
                    ((CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_sfo)).
                            setChecked(true);
                    break;

                case SVY:
                    ((CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_svy)).
                            setChecked(true);
                    break;

                case WVO:
                    ((CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_wvo)).
                            setChecked(true);
                    break;
                case GOR:
                    ((CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_gor)).
                            setChecked(true);
                    break;
                case BUC:
                    ((CheckBox) mockLocationPresetContainer.findViewById(R.id.checkbox_buc)).
                            setChecked(true);
                    break;
                default:
                    break;
            }
        }

        return mFragmentView;
    }

    /**
     * Sets the mock location change listener.
     *
     * @param listener the mock location change listener
     */
    public void setListener(Listener listener) {
        // The listener may be null. setMockLocation then stores and applies the location without
        // notifying anyone.
        mListener = listener;
    }

    /**
     * The on focus change listener.
     *
     * @param view the view changing focus
     * @param hasFocus whether the view has focus or not
     */
    private void onFocusChange(View view, boolean hasFocus) {
        // Fields are validated only when they lose focus, so an error appears after leaving a
        // field, not while typing.
        if(!hasFocus) {
            int viewId = view.getId();
            if(viewId == R.id.edit_latitude) {
                validateLatitude();
            } else if(viewId == R.id.edit_longitude) {
                validateLongitude();
            } else if(viewId == R.id.edit_accuracy) {
                validateAccuracy();
            }
        }
    }

    /**
     * Called when the latitude text field changes.
     */
    private void onLatitudeEditTextChanged() {
        // Clear the error state if editing
        if(mLatitudeEditText.hasError()) {
            // This also runs for text set in code, such as when a preset fills the fields. Any
            // shown error on that field is cleared too.
            mLatitudeEditText.setError(null);
            mLatitudeEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            mFragmentView.findViewById(R.id.divider_latitude).setBackgroundColor(CBColors.DIVIDER);
        }

        // A new latitude discards the current mock location preset
        if(mMockLocationPreset != null) {
            // Any change to the latitude means the fields no longer match the preset, so the
            // preset is dropped and its checkbox unchecked.
            onDiscardMockLocationPreset();
        }
    }

    /**
     * Called when the longitude text field changes.
     */
    private void onLongitudeEditTextChanged() {
        // Clear the error state if editing
        if(mLongitudeEditText.hasError()) {
            mLongitudeEditText.setError(null);
            mLongitudeEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            mFragmentView.findViewById(R.id.divider_longitude).setBackgroundColor(CBColors.DIVIDER);
        }

        // A new longitude discards the current mock location preset
        if(mMockLocationPreset != null) {
            onDiscardMockLocationPreset();
        }
    }

    /**
     * Called when the accuracy text field changes.
     */
    private void onAccuracyEditTextChanged() {
        // Clear the error state if editing
        if(mAccuracyEditText.hasError()) {
            // Accuracy is never set by a preset, so editing it keeps the selected preset.
            mAccuracyEditText.setError(null);
            mAccuracyEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            mFragmentView.findViewById(R.id.divider_accuracy).setBackgroundColor(CBColors.DIVIDER);
        }
    }

    /**
     * Unchecks the checkbox of any checked mock location preset.
     */
    private void onDiscardMockLocationPreset() {
        // Clear the currently selected mock location preset and the checkbox
        mMockLocationPreset = null;
        if(mCheckedMockLocationPresetView != null) {
            // The listener is not silenced here. Unchecking fires
            // onMockLocationPresetCheckedChanged with checked false for the tracked view, which
            // also nulls mCheckedMockLocationPresetView. If the box is already unchecked,
            // setChecked does not fire and the reference is left as it is.
            mCheckedMockLocationPresetView.setChecked(false);
        }
    }

    /**
     * Called when a mock location preset is checked or unchecked.
     *
     * @param compoundButton the compound button which is changing
     * @param checked whether the compound button is checked
     * @param mockLocationPreset the mock location preset of the compound button
     */
    private void onMockLocationPresetCheckedChanged(CompoundButton compoundButton,
                                                    boolean checked,
                                                    MockLocationPreset mockLocationPreset) {
        // At most one preset box is tracked as checked at a time. Checking a box copies its
        // coordinates into the latitude and longitude fields but leaves accuracy untouched.
        if(checked) {
            // Uncheck the currently checked mock location and set the new values
            if(mCheckedMockLocationPresetView != null) {
                // Temporarily silence the listener while we remove the checkmark
                mCheckedMockLocationPresetView.setOnCheckedChangeListener(null);
                // With the listener detached, unchecking the old box does not re-enter this method
                // with checked false, so the state is replaced only once below.
                mCheckedMockLocationPresetView.setChecked(false);
                mCheckedMockLocationPresetView.setOnCheckedChangeListener(mOnCheckedChangeListener);
            }

            // Update the latitude and longitude fields
            mLatitudeEditText.setText(String.format(Locale.US,
                                              "%1$.6f",
                                              mockLocationPreset.latitude));
            mLongitudeEditText.setText(String.format(Locale.US,
                                               "%1$.6f",
                                               mockLocationPreset.longitude));

            // These two assignments must stay after both setText calls. Each setText fires a text
            // watcher, which discards whatever preset is recorded at that moment. If the new
            // preset were recorded first, filling its own coordinates would immediately uncheck
            // it.
            mCheckedMockLocationPresetView = compoundButton;
            mMockLocationPreset = mockLocationPreset;
        } else if(compoundButton == mCheckedMockLocationPresetView) {
            // Unchecking a box that is not the tracked one changes nothing.
            mCheckedMockLocationPresetView = null;
            mMockLocationPreset = null;
        }
    }

    /**
     * Called when the simulate button is pressed. Validates the fields
     * and applies the mock location.
     */
    private void onSimulateButtonPressed() {
        // Hide the keyboard
        hideKeyboard(mSimulateButton, 0);

        // Validate the fields
        CBMockLocation location = validate();
        if(location == null) {
            return;
        }

        // If a mock location is selected, set the name
        // so it is checked correctly if the fragment is opened again
        if(mMockLocationPreset != null) {
            // Without the name, findByName finds nothing on reopen and no checkbox is restored,
            // even when the coordinates equal a preset's.
            location.setName(mMockLocationPreset.name());
        }

        setMockLocation(location);
    }

    /**
     * Called when the reset button is pressed.
     */
    private void onResetButtonPressed() {
        // Hide the keyboard
        hideKeyboard(mResetButton, 0);

        // Only the stored and applied mock location is cleared. The text fields and the checked
        // preset keep their current contents.
        setMockLocation(null);
    }

    /**
     * Validates the latitude, longitude and accuracy.
     *
     * @return a location object if all fields are valid, or {@code null}
     * if any field fails validation
     */
    private CBMockLocation validate() {
        // Validate each field, showing errors on failure
        double latitude = validateLatitude();
        double longitude = validateLongitude();
        float accuracy = validateAccuracy();
        // All three validations run before this check, so every invalid field shows its error at
        // once instead of stopping at the first failure.
        if(Double.isNaN(latitude) ||
                Double.isNaN(longitude) ||
                Float.isNaN(accuracy)) {
            return null;
        }

        // Set the location
        CBMockLocation location = new CBMockLocation("mock");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Infinity is the sentinel from validateAccuracy for a blank field. In that case no
        // accuracy is set, so hasAccuracy() stays false for this location.
        if(!Float.isInfinite(accuracy)) {
            location.setAccuracy(accuracy);
        }
        return location;
    }

    /**
     * Validates the latitude.
     *
     * @return the latitude, in degrees, or {@code Double.NaN} upon failure
     */
    private double validateLatitude() {
        // Get the latitude from the edit text field
        String valueString = mLatitudeEditText.getText().toString();
        // The pattern accepts an optional sign, optional integer digits, an optional point and at
        // least one trailing digit. "5", ".5", "+5" and "-12.25" match, while "5.", "1e3",
        // "Infinity", "" and text with spaces do not. Any match parses without throwing.
        if(valueString.matches("[-+]?[0-9]*\\.?[0-9]+")) {
            double value = Double.parseDouble(valueString);
            // Both bounds are inclusive, so -90 and 90 are accepted and 90.000001 is rejected.
            if(Double.compare(value, MIN_LATITUDE) >= 0 &&
                    Double.compare(value, MAX_LATITUDE) <= 0) {
                return value;
            }
        }

        // Value is not valid, show cause
        mLatitudeEditText.setError(getString(R.string.KErrInvalidLatitude));
        mLatitudeEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
                                                                          0,
                                                                          R.drawable.icon_validation_error,
                                                                          0);
        mFragmentView.findViewById(R.id.divider_latitude).setBackgroundColor(CBColors.ERROR);
        return Double.NaN;
    }

    /**
     * Validates the longitude.
     *
     * @return the longitude, in degrees, or {@code Double.NaN} upon failure
     */
    private double validateLongitude() {
        // Get the longitude from the edit text field
        String valueString = mLongitudeEditText.getText().toString();
        if(valueString.matches("[-+]?[0-9]*\\.?[0-9]+")) {
            double value = Double.parseDouble(valueString);
            // Both bounds are inclusive, so -180 and 180 are both accepted.
            if(Double.compare(value, MIN_LONGITUDE) >= 0 &&
                    Double.compare(value, MAX_LONGITUDE) <= 0) {
                return value;
            }
        }

        // Value is not valid, show cause
        mLongitudeEditText.setError(getString(R.string.KErrInvalidLongitude));
        mLongitudeEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
                                                                           0,
                                                                           R.drawable.icon_validation_error,
                                                                           0);
        mFragmentView.findViewById(R.id.divider_longitude).setBackgroundColor(CBColors.ERROR);
        return Double.NaN;
    }

    /**
     * Validates the accuracy.
     *
     * @return the accuracy, {@code Float.NaN} upon failure or
     * {@code Float.POSITIVE_INFINITY} if the value is left blank
     */
    private float validateAccuracy() {
        // Get the accuracy from the edit text field
        String valueString = mAccuracyEditText.getText().toString();
        // A blank field is not an error. It returns the infinity sentinel, which validate turns
        // into a location without accuracy.
        if(StringUtil.length(valueString) == 0) {
            // Empty input means no accuracy
            return Float.POSITIVE_INFINITY;
        } else if(valueString.matches("[-+]?[0-9]*\\.?[0-9]+")) {
            // Is a number, check the range
            float value = Float.parseFloat(valueString);
            // Zero is allowed, but the upper bound is exclusive. A digit string too long for a
            // float, such as "1" followed by 40 zeros, parses to infinity and is rejected, so it
            // cannot pass as the blank sentinel. "-0" parses to negative zero, which Float.compare
            // orders below 0, so it is rejected as well.
            if(Float.compare(value, MIN_ACCURACY) >= 0 &&
                    Float.compare(value, MAX_ACCURACY) < 0) {
                return value;
            }
        }

        // Value is not valid, show cause
        mAccuracyEditText.setError(getString(R.string.KErrInvalidAccuracy));
        mAccuracyEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
                                                                          0,
                                                                          R.drawable.icon_validation_error,
                                                                          0);
        mFragmentView.findViewById(R.id.divider_accuracy).setBackgroundColor(CBColors.ERROR);
        return Float.NaN;
    }

    /**
     * Updates the location manager with the new mock location and propagates
     * changes to any listener.
     *
     * @param mockLocation the new mock location, or {@code null} to reset it
     */
    private void setMockLocation(CBMockLocation mockLocation) {
        // Update the preferences
        mPreferencesManager.setMockLocation(mockLocation);

        // Update the mock location manager to provide the new location
        CBMockLocationProvider mockLocationProvider = null;
        // A null location leaves the provider null, so setMockLocationProvider receives null on
        // reset.
        if(mockLocation != null) {
            mockLocationProvider =
                    new CBMockLocationProvider(new CBSingleMockLocationSource(mockLocation));
        }
        // The preference is written before the provider is replaced, so a reopened fragment shows
        // the value that was last applied.
        CBLocationManager.getInstance().setMockLocationProvider(mockLocationProvider);

        // Propagate changes to any listener
        if(mListener != null) {
            // The listener is called after both updates, with null when the mock location was
            // reset.
            mListener.onMockLocationChanged(mockLocation);
        }
    }

}
