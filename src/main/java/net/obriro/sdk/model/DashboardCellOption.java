/*
 * Describes one dashboard cell choice: an int id, a name, a Type and a Layout looked up from their
 * JSON strings, and a raw parameters object. It can be parsed from JSON, serialized back and
 * copied. Each enum keeps its JSON string in a public field: lookup goes from string to constant
 * by a linear scan, and serialization reads that field back.
 */
package net.obriro.sdk.model;

import lombok.SneakyThrows;
import org.json.JSONObject;

public class DashboardCellOption {

    public enum Layout {
        COUNT("count"),
        LOGO("logo"),
        GROCER("grocer");

        /**
         * This field holds the JSON string and is separate from Enum.name(), which returns the
         * constant name such as COUNT rather than count.
         */
        public final String name;
        
        private Layout(String name) {
            this.name = name;
        }

        /**
         * Uses an exact, case-sensitive match. Returns null for a null or unmatched name, unlike
         * Type.findByValue, which falls back to UNKNOWN.
         */
        public static final Layout findByName(String name) {
            Layout result = null;
            if (name != null) {
                for (Layout layout : values()) {
                    if (layout.name.equals(name)) {
                        result = layout;
                        break;
                    }
                }
            }
            return result;
        }
    }

    public enum Type {
        UNKNOWN(""),
        ALL("all"),
        FAVORITES("favorites"),
        EXPIRING("expiring"),
        POPULAR("popular"),
        NEW("new"),
        GROCER("grocer"),
        COMMUNITY("community");
        
        public final String value;

        /**
         * Returns UNKNOWN rather than null when the value is null or matches no constant, so an
         * option parsed from JSON always has a non-null type. For example, "popular" gives POPULAR
         * and "Popular" gives UNKNOWN.
         */
        public static final Type findByValue(String value) {
            Type result = UNKNOWN;
            if (value != null) {
                for (Type type : values()) {
                    if (type.value.equals(value)) {
                        result = type;
                        break;
                    }
                }
            }
            return result;
        }
        
        private Type(String value) {
            this.value = value;
        }
    }    
    
    private static final String JSON_KEY_ID                                     = "id";
    private static final String JSON_KEY_NAME                                   = "name";
    private static final String JSON_KEY_TYPE                                   = "type";
    private static final String JSON_KEY_LAYOUT                                 = "layout";
    private static final String JSON_KEY_PARAMETERS                             = "parameters";
    
    private int mId;
    private String mName;
    private Type mType;
    private Layout mLayout;
    private JSONObject mParameters;

    
    public DashboardCellOption() {
        // Integer.MIN_VALUE marks an id that was never set; the JSON constructor uses the same
        // value when "id" is absent.
        mId = Integer.MIN_VALUE;
        mName = null;
        mType = null;
        mLayout = null;
        mParameters = null;
    }
    
    /**
     * Shallow copy: the parameters JSONObject is shared with the source, so editing it through
     * either object affects both.
     */
    public DashboardCellOption(DashboardCellOption copy) {
        mId = copy.mId;
        mName = copy.mName;
        mType = copy.mType;
        mLayout = copy.mLayout;
        mParameters = copy.mParameters;
    }
    
    public DashboardCellOption(JSONObject source) {
        mId = source.optInt(JSON_KEY_ID, Integer.MIN_VALUE);
        mName = source.optString(JSON_KEY_NAME, null);
        mType = Type.findByValue(source.optString(JSON_KEY_TYPE, null));
        mLayout = Layout.findByName(source.optString(JSON_KEY_LAYOUT, null));
        mParameters = source.optJSONObject(JSON_KEY_PARAMETERS);
    }

    public final int getId() {
        return mId;
    }
    
    public final void setId(int id) {
        mId = id;
    }
    
    public final String getName() {
        return mName;
    }
    
    public final void setName(String name) {
        mName = name;
    }
    
    public final Type getType() {
        return mType;
    }
    
    public final void setType(Type type) {
        mType = type;
    }
    
    public final Layout getLayout() {
        return mLayout;
    }
    
    public final void setLayout(Layout layout) {
        mLayout = layout;
    }
    
    public final JSONObject getParameters() {
        return mParameters;
    }
    
    public final void setParameters(JSONObject parameters) {
        mParameters = parameters;
    }
    
    @SneakyThrows
    public JSONObject toJSONObject() {
        JSONObject result = new JSONObject();
        result.put(JSON_KEY_ID, mId);
        result.put(JSON_KEY_NAME, mName);
        // A null type or layout is written as null, which org.json's put treats as removing the
        // key; UNKNOWN is written as its own value field.
        result.put(JSON_KEY_TYPE, (mType != null) ? mType.value : null);
        result.put(JSON_KEY_LAYOUT, (mLayout != null) ? mLayout.name : null);
        result.put(JSON_KEY_PARAMETERS, mParameters);
        return result;
    }
}
