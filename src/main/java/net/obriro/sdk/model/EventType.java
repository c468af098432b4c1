/*
 * Defines the fixed set of usage event types that the SDK records. Each constant carries a numeric
 * id, a category string and a human-readable label, all passed to the constructor and exposed as
 * public final fields. findById turns a stored or received number back into its constant by
 * scanning every constant in declaration order, and returns null when none matches. Ids, not
 * ordinals, are the numeric identity: they start at 1 and skip some values, so the two drift apart
 * further down the list.
 */
package net.obriro.sdk.model;

/**
 * Usage event types.
 *
 */
public enum EventType
{
    /**
     * Each constant passes (id, category, label) to the constructor. Ids start at 1 while
     * ordinal() starts at 0, so COUPON_LIST_VIEW has id 1 but ordinal 0. Code that turns a number
     * into a constant must go through findById rather than indexing values() with the id.
     */
    COUPON_LIST_VIEW(1, "Impression", "Coupon List View"),
    COUPON_REDEMPTION(2, "Activity", "Coupon Redemption"),
    CREATE_ACCOUNT(3, "Impression", "Create Account"),
    FAVORITE_LOCATION_SET(4, "Activity", "Favorite Location Set"),
    FAVORITE_LOCATION_UNSET(5, "Activity", "Favorite Location Unset"),
    FULL_ACCESS_CARD_PURCHASE_SUCCESS(6, "Transaction", "Full Access Card Purchase - Success"),
    FULL_ACCESS_CARD_REFILL_INPUT(7, "Transaction", "Full Access Card Refill Input"),
    FULL_ACCESS_CARD_PURCHASE_INPUT(8, "Transaction", "Full Access Card Purchase Input"),
    FULL_ACCESS_CARD_RENEW_OFF(9, "Transaction", "Full Access Card Renew Off"),
    FULL_ACCESS_CARD_RENEW_ON(10, "Transaction", "Full Access Card Renew On"),
    FULL_ACCESS_CODE_UNLOCK_SUCCESS(11, "Transaction", "Full Access Code Unlock - In App - Success"),
    LIST_CREATION(12, "Transaction", "List Creation"),
    LIST_REDEMPTION(13, "Impression", "List Redemption"),
    LOCATION_CALL_TAP(14, "Activity", "Location Call Tap"),
    LOCATION_GET_DIRECTIONS(15, "Activity", "Location Get Directions"),
    LOCATION_WEBSITE_VISIT(16, "Activity", "Location Website Visit"),
    LOGIN(17, "Activity", "Login"),
    LOGOUT(18, "Activity", "Logout"),
    NOTIFICATIONS_CONTROL(19, "Activity", "Notifications Control"),
    SEARCH(20, "Activity", "Search"),
    SEARCH_RESULT_TAP(21, "Activity", "Search Result Tap"),
    VIEW_CONTACT_US(22, "Activity", "View Contact Us"),
    SESSION(23, "Activity", "Session"),
    SET_FAVORITE_GROCERY_STORE(24, "Activity", "Set Favorite Grocery Store"),
    USER_JOINS_COMMUNITY(25, "Activity", "User Joins Community"),
    VIEW_COUPON_SCREEN(26, "Impression", "View Coupon Screen"),
    VIEW_EXPIRING_COUPONS_LIST(27, "Impression", "View Expiring Coupons List"),
    VIEW_TIPS_AND_HELP(28, "Impression", "View Tips & Help"),
    VIEW_LEFT_MENU(29, "Impression", "View Left Menu"),
    TAP_MORE_MY_LISTS(30, "Impression", "Tap More My Lists"),
    VIEW_LOCATION_LIST(31, "Impression", "View Location List"),
    VIEW_LOCATION_SCREEN(32, "Impression", "View Location Screen"),
    VIEW_MAP(33, "Impression", "View Map"),
    VIEW_MESSAGES(34, "Impression", "View Messages"),
    VIEW_NEARBY_COUPONS_LIST(35, "Impression", "View Nearby Coupons List"),
    VIEW_NEW_COUPONS_LIST(36, "Impression", "View New Coupons List"),
    VIEW_SPLASH_SPONSOR(37, "Impression", "View Sponsor Splash"),
    /**
     * These four constants, ids 38 to 41, are the only ones in the "Location" category. Anything
     * that groups events by category string will see exactly these under that value.
     */
    GEOFENCE_ENTERED(38, "Location", "Location Fence Entrance"),
    GEOFENCE_EXITED(39, "Location", "Location Fence Exit"),
    LOCATION_REMINDER_SUPPRESSED(40, "Location", "Location Alert Suppressed"),
    LOCATION_REMINDER_DELIVERED(41, "Location", "Location Alert Delivered"),
    VIEW_DASHBOARD(42, "Impression", "View Dashboard"),
    VIEW_INLINE_ADVERTISING(43, "Impression", "View Inline Advertising"),
    TAP_INLINE_ADVERTISING(44, "Activity", "Tap Inline Advertising"),

    /**
     * Ids keep rising by one across the blank-line groupings. The blank lines only group related
     * constants and have no effect on ids or ordinals.
     */
    TAP_DASHBOARD_ALL(45, "Activity", "Tap All - Dashboard"),
    TAP_DASHBOARD_FAVORITE(46, "Activity", "Tap Favorite - Dashboard"),
    TAP_DASHBOARD_NEW(47, "Activity", "Tap New - Dashboard"),
    TAP_DASHBOARD_EXPIRING(48, "Activity", "Tap Expiring - Dashboard"),
    TAP_DASHBOARD_POPULAR(49, "Activity", "Tap Popular - Dashboard"),
    TAP_DASHBOARD_GROCERY_STORE(50, "Activity", "Tap Grocery Store - Dashboard"),

    COUPON_REDEMPTION_FAILURE(51, "Activity", "Coupon Redemption Failure"),

    /**
     * The label, not the constant name, tells the in-app unlock apart from unlock during account
     * creation. For example, FULL_ACCESS_CODE_UNLOCK_SUCCESS has id 11 and
     * FULL_ACCESS_CODE_UNLOCKED_ACCOUNT_CREATION has id 52, under the same "Transaction" category.
     */
    FULL_ACCESS_CODE_UNLOCKED_ACCOUNT_CREATION(52, "Transaction", "Full Access Code Unlock - Create Account"),
    CODE_UNLOCK_INITIATED(53, "Transaction", "Code Unlock Initiate"),
    FULL_ACCESS_CODE_REFILL_UNLOCK_SUCCESS(54, "Transaction", "Full Access Code Refill Unlock - In App - Success"),
    COMMUNITY_UNLOCKED_SUCCESS(55, "Transaction", "Community Unlock - In App - Success"),
    COMMUNITY_UNLOCKED_ACCOUNT_CREATION(56, "Transaction", "Community Unlock - Create Account"),

    TAP_TAG_LOCATIONS_LIST(57,"Activity", "Tag Tap List Locations"),
    TAP_TAG_LOCATION_SCREEN(58,"Activity", "Tag Tap Location Screen"),

    ALERT_NEW_COUPONS_SETTING_CHANGED(59,"Activity", "Alert New Coupons"),
    NOTIFICATION_TIME_SETTING_CHANGED(60,"Activity", "Notification Time"),
    ALERT_EXPIRING_FAVORITES_SETTING_CHANGED(61,"Activity", "Favorites Expiring"),
    EXPIRING_NOTICE_DAYS_SETTING_CHANGED(62,"Activity", "Expiring Notice Days"),
    LOCATION_REMINDER_SETTING_CHANGED(63,"Activity", "Location Reminder Settings"),
    CHANGE_NICKNAME(64,"Activity", "Change Nickname"),
    CHANGE_EMAIL(65,"Activity", "Change Email"),
    VIEW_HELP_CENTER(66,"Impression", "View Help Center"),
    VIEW_SUPPORT_REQUESTS(67,"Impression", "View My Support Requests"),
    SUPPORT_REQUEST_SENT(68,"Activity", "Send Contact Us"),
    REQUEST_FORGOT_PASSWORD(69, "Activity", "Forgot Password Request"),
    LOCATION_REMINDER_CONFIRMATION(70,"Activity", "Location Reminder Beta"),

    VIEW_FILTER_PANEL(71,"Impression", "View Filter/Sort Panel"),
    VIEW_CATEGORY_PANEL(72,"Impression", "View Category Filter Panel"),
    VIEW_SORT_PANEL(73,"Impression", "View Sort Panel"),
    FILTER_PANEL_SAVE(74,"Activity", "Filter/Sort Panel Save"),
    SHOW_MERCHANT_PHOTO_SETTING_CHANGED(75,"Activity", "Show Merchant Photo"),
    OFFLINE_STATUS(76,"Activity", "Device Offline Status"),
    LEFT_MENU_LIST_ACTION(77,"Activity", "Left Menu List Action"),

    VIEW_SAVINGS(78,"Impression", "View My Savings"),
    TAP_MORE_NEARBY_COUPONS(79,"Activity", "Tap More Nearby Coupons"),
    TAP_DAHBOARD_ALERT(80,"Activity", "Tap Dashboard Alert"),
    COGNITO_SYNC(81,"Activity", "Cognito Sync"),
    FULL_ACCESS_CODE_UNLOCK_FAILURE(82, "Transaction", "Full Access Code Unlock - In App - Failure"),
    /**
     * The only constant whose category is "AdHoc" rather than one of the other four category
     * strings.
     */
    AD_HOC(83,"AdHoc", "AdHoc"),
    COMMUNITY_UNLOCKED_FAILURE(84, "Transaction", "Community Unlock - In App - Failure"),
    RATE_OUR_APP_ENJOY(85,"Activity", "Rate Our App Enjoy"),
    RATE_OUR_APP_DONT_ENJOY(86,"Activity", "Rate Our App Don't Enjoy"),
    TAP_HOME_SCREEN_NEARBY_TAB(87,"Activity", "Home Screen Nearby Tap"),
    TAP_HOME_SCREEN_CATEGORY_TAB(88,"Activity", "Home Screen Categories Tap"),
    TAP_CATEGORY(89,"Activity", "Category Tap"),
    TAP_WHATS_INSIDE_FA(90,"Activity", "What's Inside Full Access Tap"),
    TAP_REFILL_DETAILS(91,"Activity", "Refill Details"),
    APPLE_PAY_TAP(92,"Activity", "Apple Pay Tap"),
    SCAN_CREDIT_CARD(93,"Activity", "Scan Credit Card"),
    VIEW_LICENSE_SCREEN(94,"Impression", "View License Screen"),

    FULL_ACCESS_CARD_REFILL_SUCCESS(95, "Transaction", "Full Access Card Refill - Success"),
    FULL_ACCESS_LANDING_PURCHASE(96, "Transaction", "Full Access Landing Purchase"),
    FULL_ACCESS_LANDING_REFILL(97, "Transaction", "Full Access Landing Refill"),
    VIEW_DASHBOARD_ALERT(98,"Impression", "View Dashboard Alert"),
    FULL_ACCESS_CODE_REFILL_UNLOCK_FAILURE(99, "Transaction", "Full Access Code Refill Unlock - In App - Failure"),

    FULL_ACCESS_CARD_PURCHASE_FAILURE(100, "Transaction", "Full Access Card Purchase - Failure"),
    FULL_ACCESS_CARD_REFILL_FAIULURE(101, "Transaction", "Full Access Card Refill - Failure"),

    /**
     * Ids 1 through 101 are contiguous, so up to this point ordinal is always id minus 1. No
     * constant uses 102, so from here the gap widens: MAP_SEARCH has ordinal 101 but id 103, and
     * findById(102) returns null.
     */
    MAP_SEARCH(103,"Activity", "Map Search"),
    SUGGEST_MERCHANT(104,"Activity", "Suggest a Merchant"),

    VIEW_GIVE_A_TRIAL(105,"Impression", "View Give a Trial"),
    TAP_GIVE_A_TRIAL(106,"Activity", "Tap Give Trial"),

    VIEW_LOCATION_PUNCHCARDS_TAB(107,"Impression", "View Location - Punchcards Tab"),
    VIEW_LOCATION_INFO_TAB(108,"Impression", "View Location - Info Tab"),

    SCAN_PUNCHCARD_FROM_LOCATION(109,"Activity", "Scan Punchcard from Location"),
    SCAN_PUNCHCARD_FROM_HOME(110,"Activity", "Scan Punchcard from Home"),
    SCAN_PUNCHCARD_FROM_DEEP_LINK(111,"Activity", "Scan Punchcard from Deep Link"),
    SCAN_PUNCHCARD_FROM_SCAN_AGAIN(112,"Activity", "Scan Punchcard from Scan Again"),
    PUNCHCARD_SCAN_CANCELLED(113,"Activity", "Punchcard Scan Canceled"),
    PUNCHCARD_SCANNED(114,"Activity", "Punchcard Scanned"),
    PUNCHCARD_REWARD_REDEEMED(115,"Activity", "Punchcard Reward Redeemed"),

    VIEW_LOCATION_COUPONS_TAB(116,"Impression", "View Location - Coupons Tab"),
    SCAN_PUNCHCARD_FROM_MY_PUNCHCARDS(117,"Activity", "Scan Punchcard from My Punchcards"),

    VIEW_NEARBY_PUNCHCARD_DASHBOARD_ALERT(118,"Impression", "View Nearby Punchcard Dashboard Alert"),
    VIEW_SCAN_BUTTON_DASHBOARD_ALERT(119,"Impression", "View Scan Button Dashboard Alert"),

    URL_UNLOCK_FAILURE(120,"Activity", "URL Unlock Failure"),
    PUNCHCARD_PUNCH_FAILURE(121,"Activity", "Punchcard Punch Failure"),
    PUNCHCARD_SCAN_FAILURE(122,"Activity", "Punchcard Scan Failure"),

    VIEW_MY_PUNCHCARDS(123,"Impression", "View My Punchcards"),

    QUICK_ACTION_APP_SHORTCUT(124,"Activity", "Quick Action/App Shortcut"),
    OPEN_APP_FROM_SPOTLIGHT(125,"Activity", "Open App from Spotlight"),
    OPEN_APP_ON_PUSH(126,"Activity", "Open App on Push"),
    ALERT_COOL_SUGGESTIONS_SETTING_CHANGED(127,"Activity", "Alert Cool Suggestions"),

    MAP_PIN_TAP(128,"Activity", "Map Pin Tap"),
    MAP_SWIPE(129,"Activity", "Map Swipe"),
    MAP_CLUSTER_TAP(130,"Activity", "Map Cluster Tap"),
    /**
     * No constant uses id 131, so CHANGE_DASHBOARD jumps from 130 to 132. A lookup for 131 scans
     * every constant and returns null.
     */
    CHANGE_DASHBOARD(132,"Activity", "Change Dashboard"),
    TAP_DASHBOARD_COMMUNITY(133,"Activity", "Tap Dashboard - Community"),
    ALERT_TRIAL_CLAIM_SETTING_CHANGED(134,"Activity", "Alert Trial Claim"),
    ALERT_PROMOTER_RECEIVED_PURCHASE_SETTING_CHANGED(135,"Activity", "Alert Promoter Received Purchase"),
    BECOME_PROMOTER_CONFIRMED(136,"Activity","Become Promoter Confirmed"),
    BECOME_PROMOTER_DECLINED(137,"Activity","Become Promoter Declined"),
    BECOME_PROMOTER_SUBMITTED(138,"Activity","Become Promoter Submitted"),
    CANCEL_EDIT_PARTNER_ID(139,"Activity","Cancel Edit Partner ID"),
    DELETE_PARTNER_ID(140,"Activity","Delete Partner ID"),
    EDIT_PARTNER_ID(141,"Activity","Edit Partner ID"),
    MY_PROMOTIONS_TAP_BECOME_PROMOTER(142,"Activity","My Promotions Tap Become Promoter"),
    MY_PROMOTIONS_TAP_PROMOTE(143,"Activity","My Promotions Tap Promote"),
    SET_PARTNER_ID(144,"Activity","Set Partner ID"),
    TAP_ALL_DISCOVER(145,"Activity","Tap All - Discover"),
    TAP_EXPIRING_DISCOVER(146,"Activity","Tap Expiring - Discover"),
    TAP_MORE_ABOUT(147,"Activity","Tap More About"),
    TAP_MORE_ACCOUNT_SETTINGS(148,"Activity","Tap More Account Settings"),
    TAP_MORE_ADD_COUPONS(149,"Activity","Tap More Add Coupons"),
    TAP_MORE_CRITERIA(150,"Activity","Tap More Criteria"),
    TAP_MORE_FUNDRASING_ADVERTISING(151,"Activity","Tap More Fundraising & Advertising"),
    TAP_MORE_GIVE_A_TRIAL(152,"Activity","Tap More Give a Trial"),
    TAP_MORE_MY_PROMOTIONS(153,"Activity","Tap More My Promotions"),
    TAP_MORE_MY_PUNCHCARDS(154,"Activity","Tap More My Punchcards"),
    TAP_MORE_MY_SAVINGS(155,"Activity","Tap More My Savings"),
    TAP_MORE_NOTIFICATIONS(156,"Activity","Tap More Notifications"),
    TAP_MORE_PRIVACY(157,"Activity","Tap More Privacy"),
    TAP_MORE_PURCHASE_FA_MANAGE_SUBSCRIPTION(158,"Activity","Tap More Purchase Full Access/Manage My Subscription"),
    TAP_MORE_SUGGEST_MERCHANT(159,"Activity","Tap More Suggest a Merchant"),
    TAP_MORE_TIPS_HELP(160,"Activity","Tap More Tips & Help"),
    TAP_MORE_TOUR(161,"Activity","Tap More Tour"),
    TAP_NEARBY_DISCOVER(162,"Activity","Tap Nearby - Discover"),
    TAP_NEW_DISCOVER(163,"Activity","Tap New - Discover"),
    TAP_POPULAR_DISCOVER(164,"Activity","Tap Popular - Discover"),
    TAP_SEARCH_DISCOVER(165,"Activity","Tap Search - Discover"),
    TAP_SEARCH_HOME(166,"Activity","Tap Search - Home"),
    TAP_SEARCH_LIST_LOCATIONS(167,"Activity","Tap Search - List Locations"),
    TAP_SEARCH_MAP(168,"Activity","Tap Search - Map"),
    TAP_SEARCH_CANCEL(169,"Activity","Tap Search Cancel"),
    TAP_TAB_BAR_CATEGORIES(170,"Activity","Tap TabBar Categories"),
    TAP_TAB_BAR_DISCOVER(171,"Activity","Tap TabBar Discover"),
    TAP_TAB_BAR_FAVORITES(172,"Activity","Tap TabBar Favorites"),
    TAP_TAB_BAR_HOME(173,"Activity","Tap TabBar Home"),
    TAP_TAB_BAR_MORE(174,"Activity","Tap TabBar More"),
    UPDATE_AFFILIATE_CONFIRMED(175,"Activity","Update Affiliate Confirmed"),
    UPDATE_AFFILIATE_DECLINED(176,"Activity","Update Affiliate Declined"),
    UPDATE_PROMOTER_CONFIRMED(177,"Activity","Update Promoter Confirmed"),
    UPDATE_PROMOTER_DECLINED(178,"Activity","Update Promoter Declined"),
    VIEW_ABOUT(179,"Impression","View About"),
    VIEW_ADD_COUPONS(180,"Impression","View Add Coupons"),
    VIEW_CATEGORIES(181,"Impression","View Categories"),
    VIEW_CRITERIA(182,"Impression","View Criteria"),
    VIEW_ACTIVATION_CODE(183,"Impression","View Enter Activation Code"),
    VIEW_FUNDRAISING_ADVERTISING(184,"Impression","View Fundraising & Advertising"),
    VIEW_MANAGE_SUBSCRIPTION(185,"Impression","View Manage Subscription"),
    VIEW_MORE(186,"Impression","View More"),
    VIEW_MY_LISTS(187,"Impression","View My Lists"),
    VIEW_MY_PROMOTIONS(188,"Impression","View My Promotions"),
    VIEW_NOTIFICATION_SETTINGS(189,"Impression","View Notification Settings"),
    VIEW_PRIVACY(190,"Impression","View Privacy"),
    VIEW_PROMOTIONS_HISTORY(191,"Impression","View Promotions History"),
    VIEW_PURCHASE(192,"Impression","View Purchase"),
    VIEW_REFILL_DETAILS(193,"Impression","View Refill Details"),
    VIEW_SET_UPDATE_PROMOTER_DETAILS(194,"Impression","View Set/Update Promoter Details"),
    VIEW_SUGGEST_MERCHANT(195,"Impression","View Suggest Merchant"),
    VIEW_TOUR(196,"Impression","View Tour"),
    VIEW_UPDATE_CREDIT_CARD(197,"Impression","View Update Credit Card"),
    VIEW_WHATS_INSIDE(198,"Impression","View What's inside"),

    /**
     * Ids 199 and 200 are unused, so findById returns null for both. APP_PROMPT_UPDATE starts this
     * group at 201.
     */
    APP_PROMPT_UPDATE(201, "Activity", "App Prompt - Update"),
    APP_PROMPT_FULL_ACCESS_ENDING(202, "Activity", "App Prompt - Full Access Ending"),
    APP_PROMPT_FULL_ACCESS_ENDED(203, "Activity", "App Prompt - Full Access Ended"),
    APP_PROMPT_TRIAL_UPGRADE(204, "Activity", "App Prompt - Free 30 Day Trial"),

    TAP_MORE_ENTER_ACTIVATION_CODE(205,"Activity","Tap More Enter Activation Code"),
    TAP_MORE_PURCHASE_FULL_ACCESS(206,"Activity","Tap More Purchase Full Access"),

    APP_PROMPT_CHECK_DOMAIN_CONFIRMATION_EMAIL(207,"Activity","App Prompt - Check Domain Confirmation Email"),

    VIEW_FEED_PUSH_ALERT(208,"Impression", "View Push Alert in Feed"),
    TAP_FEED_PUSH_ALERT(209,"Activity", "Tap Push Alert in Feed"),
    VIEW_FEED_BRANDED_CONTENT(210,"Impression", "View Branded Content in Feed"),
    TAP_FEED_BRANDED_CONTENT(211,"Activity", "Tap Branded Content in Feed"),
    VIEW_FEED_TIP(212,"Impression", "View Tip in Feed"),
    TAP_FEED_TIP(213,"Activity", "Tap Tip in Feed"),
    SHARE_FEED_BRANDED_CONTENT_FROM_WEBVIEW(214,"Activity", "Share Feed Branded Content from webview"),
    TAP_PUNCHCARDS_DISCOVER(215,"Activity","Tap Punchcards - Discover"),
    TAP_GROCER_DISCOVER(216,"Activity","Tap Grocer - Discover"),

    ALERT_MARKET_CHANGE_SETTING_CHANGED(217, "Activity","Alert Market Change"),
    VIEW_ADD_CREDIT_CARD(218,"Impression","View Add Credit Card Screen"),
    TAP_ADD_CREDIT_CARD(219,"Activity","Add Credit Card"),
    REMOVE_CREDIT_CARD_CONFIRMED(220,"Activity","Remove Credit Card Confirmed"),
    REMOVE_CREDIT_CARD_DECLINED(221,"Activity","Remove Credit Card Declined"),
    TAP_UPDATE_CREDIT_CARD(222,"Activity","Update Credit Card"),
    VIEW_PUNCHCARD_TOUR(223,"Impression","View Punchcard Tour"),
    VIEW_AFFILIATE_TOUR(224,"Impression","View Affiliate Tour"),

    ALERT_SUBSCRIPTION_REMINDER_SETTING_CHANGED(225, "Activity","Alert Subscription Reminders"),
    COUPON_REMINDER_INITIAL_DISPLAY(226,"Impression", "Coupon Reminder Initial Display"),
    COUPON_REMINDER_VIEWED(227,"Impression", "Coupon Reminder Viewed"),
    COUPON_REMINDER_SET(228,"Activity", "Coupon Reminder Set"),
    COUPON_REMINDER_MODIFIED(229,"Activity", "Coupon Reminder Modified"),
    COUPON_REMINDER_DELETED(230,"Activity", "Coupon Reminder Deleted"),

    /**
     * Id 231 is unused, so ONLINE_COUPON_REDEMPTION follows COUPON_REMINDER_DELETED (230) at 232.
     */
    ONLINE_COUPON_REDEMPTION(232,"Activity", "Online Coupon Redemption"),
    TAP_ONLINE_DISCOVER(233,"Activity","Tap Online - Discover"),
    TAP_MAP_HOME(234,"Activity","Tap Map - Home"),
    TAP_MAP_DISCOVER(235,"Activity","Tap Map - Discover"),

    TAP_MORE_MY_REMINDERS(236,"Activity","Tap More My Reminders"),
    VIEW_MY_REMINDERS(237,"Activity","View My Reminders"),

    VIEW_FEED_CURATED_COLLECTION(238,"Impression", "View Curated Collection in Feed"),
    TAP_FEED_CURATED_COLLECTION(239,"Activity", "Tap Curated Collection in Feed"),
    TAP_COLLECTIONS_DISCOVER(240,"Activity","Tap Collections - Discover"),

    COLLECTION_USAGE_REMINDER_CREATED(241,"Impression","Collection notification created"),
    COLLECTION_USAGE_REMINDER_TRIGGERED(242,"Impression","Collection notification triggered"),
    COLLECTION_USAGE_REMINDER_DELETED(243,"Impression","Collection notification deleted"),
    COLLECTION_USAGE_REMINDER_VIEWED(244,"Impression","Collection notification viewed"),
    COLLECTION_USAGE_REMINDER_MODIFIED(245,"Impression","Collection notification modified"),

    VISITS_LOCATION(246,"Activity","Visits Location"),

    VIEW_CURATED_COLLECTION_SCREEN(247,"Impression","View Curated Collection Screen"),
    TAP_TAB_BAR_COLLECTIONS(248,"Activity","Tap TabBar Collections"),
    HANDLE_APPLICATION_LINK(249,"Activity","Handle Application Link"),

    VIEW_LOCATION_BRANDED_CONTENT(250,"Impression","View Branded Content from Location"),
    VIEW_DEEPLINK_BRANDED_CONTENT(251,"Impression","View Branded Content from Deeplink"),

    /**
     * This is the last constant and holds the highest id, 252. Any id above this returns null from
     * findById. The trailing comma is legal before the semicolon that ends the list.
     */
    SHARE_DEEPLINK_BRANDED_CONTENT_FROM_WEBVIEW(252, "Impression", "Share Deeplink Branded Content from webview"),

    /**
     * This semicolon closes the constant list. Java requires it before the fields, constructor and
     * method that follow.
     */
    ;

    /**
     * The stable numeric identity that findById matches against. Unlike ordinal(), it does not
     * change when constants are inserted or reordered. It should stay unique, because a duplicate
     * would shadow the later constant in lookups.
     */
    public final int id;
    /**
     * Holds a plain String, not a type, so checks against it must use equals with exact spelling
     * and case. The values used here are "Impression", "Activity", "Transaction", "Location" and
     * "AdHoc".
     */
    public final String category;
    /**
     * Holds the display label, such as "Coupon List View". This is separate from Enum.name(),
     * which still returns the constant identifier "COUPON_LIST_VIEW". valueOf() matches that
     * identifier, never this label.
     */
    public final String name;
    /**
     * An enum constructor is implicitly private. It runs once per constant during class
     * initialization, in declaration order, and does not check its arguments for null.
     */
    EventType(int id, String category, String name)
    {
        // These three assignments are the only writes to the public final fields. After class
        // initialization every constant's id, category and label are fixed.
        this.id = id;
        this.category = category;
        this.name = name;
    }

    /*
    * return an EventType for the given id. Returns null if unknown.
    */
    public static final EventType findById(int id) {
        // values() hands back a new copy of the constant array on every call, so each lookup
        // allocates and then scans linearly. The scan stops at the first hit, so findById(3)
        // checks id 1 and id 2 and then returns CREATE_ACCOUNT. An unknown id, or the last id 252,
        // walks the whole list.
        for (EventType e : values()) {
            // The first match in declaration order wins. If two constants ever shared an id, the
            // later one could never be returned here.
            if (e.id == id) return e;
        }
        // Returns null for any id no constant carries: 0, negatives, the unused ids 102, 131, 199,
        // 200 and 231, and anything above 252. Callers must check for null before reading fields,
        // and before using the result in a switch, which throws NullPointerException on null.
        return null;
    }
}
