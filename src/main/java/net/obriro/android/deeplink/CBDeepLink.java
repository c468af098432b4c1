/*
 * Turns a deep link URI into a typed request. The constructor keeps the Uri and resolves its host
 * part once into a Host constant, which states whether the link needs a signed-in user and which
 * activity class must be on screen before it can run. Host.findByName is the single lookup path,
 * and it falls back to DEFAULT instead of returning null, so getHost never yields null.
 * PathSegment, Parameter and ParameterValue hold the literal strings expected in the URI path and
 * query. APPLICATION_SCHEME is read from the app's string resources when the class first loads, so
 * the application instance must already exist by then.
 */
package net.obriro.android.deeplink;

import android.app.Activity;
import android.net.Uri;

import com.calrebex.android.util.SafeComparator;

import net.obriro.android.CBApplication;
import net.obriro.android.R;
import net.obriro.android.activity.CBBaseActivity;
import net.obriro.android.activity.CBBaseAuthenticatedActivity;
import net.obriro.android.activity.CBBaseMenuActivity;
import net.obriro.android.util.StringUtil;

/**
 * Immutable pairing of a URI with its resolved Host; both fields are set once in the constructor
 * and only exposed through getters.
 */
public final class CBDeepLink {
    
    /**
     * The URI scheme registered with the operating system.
     */
    public static final String APPLICATION_SCHEME = CBApplication.getInstance().getString(R.string.KApplicationScheme);
    
    //**************************************************************************
    // INNER CLASSES
    //**************************************************************************
    
    /**
     * The host expected in the URI which identifies the general action to be
     * performed.
     */
    public enum Host {
        
        /**
         * Each constant takes the exact host string matched against the URI, whether a signed-in
         * session is required, and the activity class that must be showing (or null when none is
         * demanded).
         */
        ABOUT_US("about-us", true, CBBaseAuthenticatedActivity.class),
        ACCOUNT_SETTINGS("account-settings", true, CBBaseAuthenticatedActivity.class),
        /**
         * ACTION, API_CALL and PUBLISH_MONITOR_DATA are the only hosts with a null activity class.
         */
        ACTION("action", true, null),
        ACTIVATION_CODE("activation-code", true, CBBaseAuthenticatedActivity.class),
        ADD_PURCHASE("add-purchase", true, CBBaseAuthenticatedActivity.class),
        API_CALL("api-call", true, null),
        BRANDED_CONTENT("branded-content", true, CBBaseAuthenticatedActivity.class),
        CATEGORIES("categories", true, CBBaseAuthenticatedActivity.class),
        COLLECTIONS("collections", true, CBBaseAuthenticatedActivity.class),
        CONTACT_US("contact-us", true, CBBaseAuthenticatedActivity.class),
        COUPON("coupon", true, CBBaseAuthenticatedActivity.class),
        CRITERIA("criteria", true, CBBaseAuthenticatedActivity.class),
        DOMAIN_CONFIRMATION("domain-confirmation", true, CBBaseAuthenticatedActivity.class),
        FUNDRAISE_ADVERTISE("fundraise-advertise", true, CBBaseAuthenticatedActivity.class),
        HELP_CENTER("help-center", true, CBBaseAuthenticatedActivity.class),
        HOME("home", true, CBBaseAuthenticatedActivity.class),
        INSIDE_FULL_ACCESS("inside-full-access", true, CBBaseAuthenticatedActivity.class),
        LOCATION("location", true, CBBaseAuthenticatedActivity.class),        
        LOCATIONS("locations",  true, CBBaseAuthenticatedActivity.class),
        MANAGE_SUBSCRIPTION("manage-subscription", true, CBBaseAuthenticatedActivity.class),
        MAP("map", true, CBBaseAuthenticatedActivity.class),
        MORE("more", true, CBBaseAuthenticatedActivity.class),
        MORE_NEARBY("more-nearby", true, CBBaseAuthenticatedActivity.class),
        MY_PROMOTIONS("my-promotions", true, CBBaseAuthenticatedActivity.class),
        MY_SAVINGS("my-savings", true, CBBaseAuthenticatedActivity.class),
        NOTIFICATION_SETTINGS("notification-settings", true, CBBaseAuthenticatedActivity.class),
        /**
         * OPEN_EXTERNAL_URI and UPDATE are the only hosts with requiresAuthentication false, and
         * they ask only for CBBaseActivity instead of the authenticated base.
         */
        OPEN_EXTERNAL_URI("open-external-uri", false, CBBaseActivity.class),
        ORGANIZATION("organization", true, CBBaseAuthenticatedActivity.class),
        PRIVACY("privacy", true, CBBaseAuthenticatedActivity.class),
        PROMOTE_AFFILIATE("promote-affiliate", true, CBBaseAuthenticatedActivity.class),
        PROMOTIONS_HISTORY("promotions-history", true, CBBaseAuthenticatedActivity.class),
        PUBLISH_MONITOR_DATA("publish-monitor-data", true, null),
        /**
         * PUNCH, PUNCHCARD_SCAN and PUNCHCARD are distinct entries because matching compares the
         * whole host string, so "punch" never resolves to PUNCHCARD.
         */
        PUNCH("punch", true, CBBaseAuthenticatedActivity.class),
        PUNCHCARD_SCAN("punchcard-scan", true, CBBaseAuthenticatedActivity.class),
        PUNCHCARD("punchcard", true, CBBaseAuthenticatedActivity.class),
        PURCHASE("purchase", true, CBBaseAuthenticatedActivity.class),
        RADIUS("radius", true, CBBaseAuthenticatedActivity.class),
        REMINDERS("reminders", true, CBBaseAuthenticatedActivity.class),
        SEARCH("search", true, CBBaseAuthenticatedActivity.class),
        SET_AFFILIATE("set-affiliate", true, CBBaseAuthenticatedActivity.class),        
        SHARE_CLAIM("share-claim", true, CBBaseAuthenticatedActivity.class),
        SHARE("share", true, CBBaseAuthenticatedActivity.class),
        /**
         * The host string here is "suggest-a-merchant", not the constant's name, so links must use
         * the string form.
         */
        SUGGEST_MERCHANT("suggest-a-merchant", true, CBBaseAuthenticatedActivity.class),
        SUPPORT_REQUESTS("support-requests", true, CBBaseAuthenticatedActivity.class),
        TIPS_HELP("tips-help", true, CBBaseAuthenticatedActivity.class),
        UNLOCK_CODE("unlock-code", true, CBBaseAuthenticatedActivity.class),
        UPDATE("update", false, CBBaseActivity.class),
        /**
         * Note the host is "webview" with no hyphen, unlike most multi-word hosts.
         */
        WEB_VIEW("webview", true, CBBaseAuthenticatedActivity.class),

        /**
         * DISCOVER is the only host that needs the menu activity base instead of the authenticated
         * one.
         */
        DISCOVER("discover", true, CBBaseMenuActivity.class),

        /**
         * DEFAULT has no host string and is what findByName returns for a missing, empty or
         * unrecognized host; it still requires authentication and the authenticated activity base.
         */
        DEFAULT(null, true, CBBaseAuthenticatedActivity.class);
        
        //**********************************************************************
        // ATTRIBUTES
        //**********************************************************************
        
        public final String name;
        /**
         * True when the link should wait until a user session exists.
         */
        public final boolean requiresAuthentication;
        /**
         * Base class the current activity must extend; null means the link can run from any
         * context.
         */
        public final Class<? extends Activity> requiresActivityClass;
        
        //**********************************************************************
        // CONSTRUCTORS
        //**********************************************************************
        
        private Host(final String name, final boolean requiresAuthentication, final Class<? extends Activity> requiresActivityClass) {
            this.name = name;
            this.requiresAuthentication = requiresAuthentication;
            this.requiresActivityClass = requiresActivityClass;
        }
        
        //**********************************************************************
        // STATIC METHODS
        //**********************************************************************
        
        public static final Host findByName(final String name) {
            // A null or empty host skips the search entirely and falls through to DEFAULT.
            if (StringUtil.length(name) > 0) {
                // Constants are tested in declaration order and the first match wins; the host
                // strings shown are all different, so order does not change the result.
                for (Host host : Host.values()) {
                    // SafeComparator is used so a null host field can be compared without calling
                    // equals on it.
                    if (SafeComparator.STRING.compare(host.name, name) == 0) {
                        return host;
                    }
                }
            }
            // Reached for no match as well, e.g. a host of "unknown" yields DEFAULT, never null.
            return DEFAULT;
        }
    }

    /**
     * The segment expected in the URI which identifies the specific action to
     * be performed.
     */
    public enum PathSegment {

        /**
         * Literal path segment strings; for a link such as <scheme>://punchcard/coupon the path
         * segment "coupon" corresponds to COUPON.value.
         */
        AD_ARTICLE("ad-article"),
        CLEAR_CACHE("clear-cache"),
        CLOSEST_LOCATION("closest-location"),
        COUPON("coupon"),
        CURATED("curated"),
        PUNCHCARD("punchcard"),
        USER("user"),
        ;

        //**********************************************************************
        // ATTRIBUTES
        //**********************************************************************

        public final String value;

        //**********************************************************************
        // CONSTRUCTORS
        //**********************************************************************

        private PathSegment(String value) {
            this.value = value;
        }
    }
    
    /**
     * The names of the known parameter keys applicable to all hosts.
     */
    public enum Parameter {
        
        /**
         * Query parameter keys; in <scheme>://map?radius=5 the key "radius" matches RADIUS.value.
         */
        RADIUS("radius"),
        FREE_ACCESS("free_access"),
        FULL_ACCESS("full_access"),
        SORT_OPTION("sort_option"),
        EXPIRING("expiring"),
        NEW("new"),
        URI("uri"),
        METHOD("method"),
        DATA("data"),
        REDIRECT_PATH("redirect_path"),
        HIDE_ACTIVATION_CODE("hide_activation_code"),
        DISCOUNT_CODE("discount_code"),
        SCREEN("screen"),
        AFFILIATE_CODE("affiliate_code"),
        PROMOTER_CODE("promoter_code"),
        COLLAPSED("collapsed"),
        FOCUS("focus"),
        ;
        
        //**********************************************************************
        // ATTRIBUTES
        //**********************************************************************
        
        public final String value;

        //**********************************************************************
        // CONSTRUCTORS
        //**********************************************************************
        
        private Parameter(String value) {
            this.value = value;
        }
    }
    
    /**
     * The names of the known parameter values applicable to all hosts.
     */
    public enum ParameterValue {
        
        /**
         * Known query values; RADIUS shares its text with Parameter.RADIUS but is a separate
         * constant for the value side of a pair.
         */
        RADIUS("radius"),
        ;
        
        //**********************************************************************
        // ATTRIBUTES
        //**********************************************************************
        
        public final String value;

        //**********************************************************************
        // CONSTRUCTORS
        //**********************************************************************
        
        private ParameterValue(String value) {
            this.value = value;
        }
    }
           
    //**************************************************************************
    // ATTRIBUTES
    //**************************************************************************
    
    /**
     * The system URI is provided at construction time.
     */
    private final Uri mUri;

    /**
     * The host extracted from the URI.
     */
    private final Host mHost;
    
    //**************************************************************************
    // CONSTRUCTORS
    //**************************************************************************
    
    public CBDeepLink(final String deepLinkString) {
        // The string is parsed with Uri.parse and then goes through the Uri constructor, so both
        // entry points resolve the host the same way.
        this(Uri.parse(deepLinkString));
    }
    
    /**
     * deepLinkUri must be non-null, because getHost is called on it right away.
     */
    public CBDeepLink(final Uri deepLinkUri) {
        mUri = deepLinkUri;
        // The host is resolved once here; e.g. <scheme>://punchcard/coupon gives getHost()
        // "punchcard" and so Host.PUNCHCARD, while a URI with no host gives DEFAULT.
        mHost = Host.findByName(mUri.getHost());
    }

    //**************************************************************************
    // METHODS
    //**************************************************************************
    
    public final Uri getUri() {
        // Returns the same Uri given at construction, including its path and query for later
        // parsing against PathSegment and Parameter.
        return mUri;
    }
    
    public final Host getHost() {
        // Never null, since findByName always returns a constant.
        return mHost;
    }
}
