/*
 * Carries the display content of a dashboard cell and maps it to and from JSON: type, layout,
 * label, message, value, icon and logo URLs, badge, target and a parameters object. It reuses
 * DashboardCellOption's Type and Layout enums, so strings resolve by the same lookup rules. Every
 * text field stays null when its key is missing. The copy constructor and toJSONObject handle the
 * fields in the same order as the JSON key constants.
 */
package net.obriro.sdk.model;

import lombok.SneakyThrows;
import org.json.JSONObject;

public class DashboardCellValue {

    private static final String JSON_KEY_TYPE                                   = "type";
    private static final String JSON_KEY_LAYOUT                                 = "layout";
    private static final String JSON_KEY_LABEL                                  = "label";
    private static final String JSON_KEY_MESSAGE                                = "message";
    private static final String JSON_KEY_VALUE                                  = "value";
    private static final String JSON_KEY_ICON                                   = "icon";
    private static final String JSON_KEY_LOGO                                   = "logo";
    private static final String JSON_KEY_BADGE                                  = "badge";
    private static final String JSON_KEY_TARGET                                 = "target";
    private static final String JSON_KEY_PARAMETERS                             = "parameters";    
    
    /**
     * Set from the JSON "type" key through Type.findByValue, so only the default constructor or
     * setType leave it null.
     */
    private DashboardCellOption.Type mType;
    private DashboardCellOption.Layout mLayout;
    private String mLabel;
    private String mMessage;
    private String mValue;
    /**
     * Stored under the JSON key "icon" even though the field and its accessors say IconUrl;
     * likewise mLogoUrl uses the key "logo".
     */
    private String mIconUrl;
    private String mLogoUrl;
    private String mBadge;
    private String mTarget;
    private JSONObject mParameters;

    public DashboardCellValue() {
        mType = null;
        mLayout = null;
        mLabel = null;
        mMessage = null;
        mValue = null;
        mIconUrl = null;
        mLogoUrl = null;
        mBadge = null;
        mTarget = null;
        mParameters = null;
    }

    /**
     * Copies every field by reference. Enums and strings are immutable, but mParameters is the
     * same JSONObject instance as in the source.
     */
    public DashboardCellValue(DashboardCellValue copy) {
        mType = copy.mType;
        mLayout = copy.mLayout;
        mLabel = copy.mLabel;
        mMessage = copy.mMessage;
        mValue = copy.mValue;
        mIconUrl = copy.mIconUrl;
        mLogoUrl = copy.mLogoUrl;
        mBadge = copy.mBadge;
        mTarget = copy.mTarget;
        mParameters = copy.mParameters;
    }
    
    public DashboardCellValue(JSONObject source) {
        // An absent or unmatched type becomes UNKNOWN, while an unmatched layout on the next line
        // becomes null, because the two lookups fall back differently.
        mType = DashboardCellOption.Type.findByValue(source.optString(JSON_KEY_TYPE, null));
        mLayout = DashboardCellOption.Layout.findByName(source.optString(JSON_KEY_LAYOUT, null));
        // The null fallback keeps a missing key distinct from any string value that is present.
        mLabel = source.optString(JSON_KEY_LABEL, null);
        mMessage = source.optString(JSON_KEY_MESSAGE, null);
        mValue = source.optString(JSON_KEY_VALUE, null);
        mIconUrl = source.optString(JSON_KEY_ICON, null);
        mLogoUrl = source.optString(JSON_KEY_LOGO, null);
        mBadge = source.optString(JSON_KEY_BADGE, null);
        mTarget = source.optString(JSON_KEY_TARGET, null);
        mParameters = source.optJSONObject(JSON_KEY_PARAMETERS);
    }
    
    public final DashboardCellOption.Type getType() {
        return mType;
    }
    
    public final void setType(DashboardCellOption.Type type) {
        mType = type;
    }
    
    public final DashboardCellOption.Layout getLayout() {
        return mLayout;
    }
    
    public final void setLayout(DashboardCellOption.Layout layout) {
        mLayout = layout;
    }
    
    public final String getLabel() {
        return mLabel;
    }
    
    public final void setLabel(String label) {
        mLabel = label;
    }
    
    public final String getMessage() {
        return mMessage;
    }
    
    public final void setMessage(String message) {
        mMessage = message;
    }
    
    public final String getValue() {
        return mValue;
    }
    
    public final void setValue(String value) {
        mValue = value;
    }
    
    public final String getIconUrl() {
        return mIconUrl;
    }
    
    public final void setIconUrl(String url) {
        mIconUrl = url;
    }
    
    public final String getLogoUrl() {
        return mLogoUrl;
    }
    
    public final void setLogoUrl(String url) {
        mLogoUrl = url;
    }
    
    public final String getBadge() {
        return mBadge;
    }
    
    public final void setBadge(String badge) {
        mBadge = badge;
    }
    
    public final String getTarget() {
        return mTarget;
    }
    
    public final void setTarget(String target) {
        mTarget = target;
    }
    
    public final JSONObject getParameters() {
        return mParameters;
    }
    
    public final void setParameters(JSONObject parameters) {
        mParameters = parameters;
    }
    
    /**
     * Null fields are left out of the result, because org.json's put removes a key when given
     * null. For example, a value built with the default constructor and only setLabel called
     * serializes to an object whose single key is "label".
     */
    @SneakyThrows
    public JSONObject toJSONObject() {
        JSONObject result = new JSONObject();
        result.put(JSON_KEY_TYPE, (mType != null) ? mType.value : null);
        result.put(JSON_KEY_LAYOUT, (mLayout != null) ? mLayout.name : null);
        result.put(JSON_KEY_LABEL, mLabel);
        result.put(JSON_KEY_MESSAGE, mMessage);
        result.put(JSON_KEY_VALUE, mValue);
        result.put(JSON_KEY_ICON, mIconUrl);
        result.put(JSON_KEY_LOGO, mLogoUrl);
        result.put(JSON_KEY_BADGE, mBadge);
        result.put(JSON_KEY_TARGET, mTarget);
        result.put(JSON_KEY_PARAMETERS, mParameters);
        return result;
    }
}
