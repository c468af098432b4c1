/*
 * Stand-in replacement of the app's server: its in-memory state over the seed data
 * (stubs/server/seed.json, loaded as the classpath resource /server/seed.json) and the JSON views
 * of locations, coupons, punchcards and collections that several endpoints share.
 *
 * Tests may read and change the state directly (all access under synchronized (state)):
 *   user(email)        the live user_details record of an account (e.g. put "account_type"
 *                      "fullaccess-paid" and "full_access_end_date" "yyyy-MM-dd" to grant access)
 *   users()            every account's record
 *   activationCodes()  code -> {"account_type", "days", "confirmation_required",
 *                      "confirmation_message"}; empty unless a test adds one
 *   events()           the events posted to /events
 *   billing            the card processor; null (none here), so no card is verified or charged
 *                      unless a test sets one
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class State {

    static final int NEW_DAYS = 7;
    static final int EXPIRING_DAYS = 7;
    static final int POPULAR_SCORE = 10;
    static final long CLIENT_TOKEN_SECONDS = 365L * 24 * 3600;
    static final long LOGIN_TOKEN_SECONDS = 365L * 24 * 3600;

    /** One account: its public user_details record and what the server keeps beside it. */
    static final class Account {
        final int id;
        final JSONObject details;
        String password;
        final Set<String> favorites = new LinkedHashSet<>();
        final List<JSONObject> redemptions = new ArrayList<>();
        final Map<String, JSONObject> punchcards = new LinkedHashMap<>();
        final List<JSONObject> redeemedPunchcards = new ArrayList<>();
        final Set<String> firstTimeCodesUsed = new HashSet<>();
        final Map<String, JSONObject> collections = new LinkedHashMap<>();
        final Set<String> curatedReminders = new HashSet<>();
        final Set<String> hiddenFeedEntries = new HashSet<>();
        final Set<String> hiddenTips = new HashSet<>();
        final Map<String, String> pushIds = new HashMap<>();
        final List<JSONObject> shares = new ArrayList<>();
        final List<JSONObject> promotions = new ArrayList<>();
        String cardToken;
        boolean autoRenewal = true;
        String identityId;
        int domainConfirmations;

        Account(int id, JSONObject details) {
            this.id = id;
            this.details = details;
        }

        String email() {
            return details.optString("email");
        }

        boolean fullAccess() {
            String type = details.optString("account_type");
            String end = details.optString("full_access_end_date", "");
            return (type.equals("fullaccess-trial") || type.equals("fullaccess-paid"))
                    && (end.isEmpty() || !LocalDate.parse(end).isBefore(LocalDate.now()));
        }
    }

    final JSONObject seed;
    final String baseUrl;
    final String scheme;
    final LocalDate today = LocalDate.now();
    final long startMillis = System.currentTimeMillis();
    final Map<String, JSONObject> markets = new LinkedHashMap<>();
    final Map<String, JSONObject> organizations = new LinkedHashMap<>();
    final Map<String, JSONObject> locations = new LinkedHashMap<>();
    final Map<String, JSONObject> coupons = new LinkedHashMap<>();
    final Map<String, JSONObject> punchcards = new LinkedHashMap<>();
    final Map<String, JSONObject> curated = new LinkedHashMap<>();
    final Map<String, JSONObject> categories = new LinkedHashMap<>();
    final Map<String, Long> clientTokens = new HashMap<>();
    final Map<String, Account> loginTokens = new HashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, JSONObject> userPromoters = new LinkedHashMap<>();
    final Map<String, Integer> redemptionCounts = new HashMap<>();
    final JSONObject activationCodes = new JSONObject();
    final Set<String> consumedCodes = new HashSet<>();
    final List<JSONObject> events = new ArrayList<>();
    private final SecureRandom mRandom = new SecureRandom();
    private int mNextId = 1000;

    State(String baseUrl, String scheme) {
        this.baseUrl = baseUrl;
        this.scheme = scheme;
        try {
            String text = readSeed().replace("{base}", baseUrl).replace("{scheme}", scheme);
            seed = new JSONObject(text);
            index("markets", "id", markets);
            index("organizations", "organization_id", organizations);
            index("locations", "location_id", locations);
            index("coupons", "coupon_id", coupons);
            index("punchcards", "punchcard_id", punchcards);
            index("curated_collections", "curated_collection_id", curated);
            index("categories", "category_id", categories);
            for (JSONObject coupon : coupons.values()) {
                coupon.put("start_date", date(today.plusDays(coupon.getInt("start_days"))));
                coupon.put("end_date", date(today.plusDays(coupon.getInt("end_days"))));
            }
            for (JSONObject collection : curated.values()) {
                collection.put("view_end_date", date(today.plusDays(collection.getInt("end_days"))));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("The server's seed data can't be read", e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // What tests use

    /** The card processor that card tokens come from. */
    public interface Billing {
        /** The card behind a token as {"last4", "exp_month", "exp_year"}, or null for an unknown token. */
        JSONObject card(String cardToken);

        /** Charges the card; true only when the amount was paid. */
        boolean charge(String cardToken, double amount);
    }

    /** None: billing can't be reached here, so payments are refused. Only test code sets one. */
    public Billing billing;

    /** The live user_details record of the account with this e-mail, or null. */
    public JSONObject user(String email) {
        Account account = accounts.get(email == null ? "" : email.toLowerCase());
        return account != null ? account.details : null;
    }

    public List<JSONObject> users() {
        List<JSONObject> result = new ArrayList<>();
        for (Account account : accounts.values()) {
            result.add(account.details);
        }
        return result;
    }

    /** Live map of activation codes that /code/validate and /code/unlock accept; none in the seed. */
    public JSONObject activationCodes() {
        return activationCodes;
    }

    public List<JSONObject> events() {
        return events;
    }

    /** The redemptions that the account with this e-mail published (null: no such account). */
    public List<JSONObject> redemptions(String email) {
        Account account = accounts.get(email == null ? "" : email.toLowerCase());
        return account != null ? account.redemptions : null;
    }

    /** The push ids that the account with this e-mail registered, by device id (null: no such account). */
    public Map<String, String> pushIds(String email) {
        Account account = accounts.get(email == null ? "" : email.toLowerCase());
        return account != null ? account.pushIds : null;
    }

    // ---------------------------------------------------------------------------------------------
    // Tokens and accounts

    String newToken() {
        byte[] bytes = new byte[20];
        mRandom.nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    String newId() {
        return String.valueOf(++mNextId);
    }

    void checkClient(String token) {
        Long expiry = token != null ? clientTokens.get(token) : null;
        if (expiry == null || expiry < System.currentTimeMillis()) {
            throw new ApiServer.Failure(401, "invalid_token", "The access token is missing or has expired.");
        }
    }

    Account checkUser(String token) {
        Account account = token != null ? loginTokens.get(token) : null;
        if (account == null) {
            throw new ApiServer.Failure(401, "invalid_login_token", "Please sign in again.");
        }
        return account;
    }

    Account account(String email) {
        return accounts.get(email == null ? "" : email.toLowerCase());
    }

    /** The UserSession body: a new login token for the account and its details. */
    JSONObject session(Account account) throws JSONException {
        String token = newToken();
        loginTokens.put(token, account);
        return obj("login_token", token, "ttl", LOGIN_TOKEN_SECONDS, "timestamp", System.currentTimeMillis(),
                "user_details", details(account));
    }

    /** The user_details view: the record with the counts that follow from the account's data. */
    JSONObject details(Account account) throws JSONException {
        JSONObject details = new JSONObject(account.details.toString());
        boolean reminders = !account.curatedReminders.isEmpty();
        for (JSONObject collection : account.collections.values()) {
            reminders |= collection.optInt("has_location_reminder") == 1;
        }
        details.put("has_location_reminders", reminders ? 1 : 0);
        if (account.fullAccess()) {
            details.put("sharing_url_fa_trial", baseUrl + "/s/trial/" + account.id);
        }
        String store = details.optString("primary_grocery_store", "");
        details.remove("primary_grocery_store");
        if (locations.containsKey(store)) {
            details.put("primary_grocery_store", location(locations.get(store), account, Double.NaN, Double.NaN));
        }
        return details;
    }

    String statusMessage() {
        return "All services are running: " + accounts.size() + " accounts, " + locations.size() + " locations, up "
                + (System.currentTimeMillis() - startMillis) / 1000 + " s.";
    }

    // ---------------------------------------------------------------------------------------------
    // Coupons

    boolean active(JSONObject coupon) {
        return coupon.optInt("start_days") <= 0 && coupon.optInt("end_days") >= 0;
    }

    boolean isNew(JSONObject coupon) {
        return coupon.optInt("start_days") > -NEW_DAYS;
    }

    boolean isExpiring(JSONObject coupon) {
        return coupon.optInt("end_days") < EXPIRING_DAYS;
    }

    int popularity(JSONObject coupon) {
        return coupon.optInt("popularity") + redemptionCounts.getOrDefault(coupon.optString("coupon_id"), 0);
    }

    boolean isPopular(JSONObject coupon) {
        return popularity(coupon) >= POPULAR_SCORE;
    }

    boolean isFree(JSONObject coupon) {
        return !coupon.optString("type").equals("FULLACCESS");
    }

    boolean redeemable(JSONObject coupon, Account account) {
        return active(coupon) && (isFree(coupon) || (account != null && account.fullAccess()));
    }

    /** The locations where the coupon is offered: its own list, else every location of its brand. */
    List<JSONObject> couponLocations(JSONObject coupon) {
        List<JSONObject> result = new ArrayList<>();
        JSONArray ids = coupon.optJSONArray("location_ids");
        for (JSONObject location : locations.values()) {
            boolean listed = ids == null ? location.optString("organization_id").equals(coupon.optString("organization_id"))
                    : contains(ids, location.optString("location_id"));
            if (listed) {
                result.add(location);
            }
        }
        return result;
    }

    List<JSONObject> activeCouponsAt(JSONObject location) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject coupon : coupons.values()) {
            if (active(coupon) && couponLocations(coupon).contains(location)) {
                result.add(coupon);
            }
        }
        return result;
    }

    JSONObject coupon(JSONObject coupon, Account account) throws JSONException {
        JSONObject organization = organizations.get(coupon.optString("organization_id"));
        boolean redeemable = redeemable(coupon, account);
        String lastRedeemed = null;
        if (account != null) {
            for (JSONObject redemption : account.redemptions) {
                if (redemption.optString("coupon_id").equals(coupon.optString("coupon_id"))) {
                    lastRedeemed = redemption.optString("redemption_date");
                }
            }
        }
        JSONArray where = new JSONArray();
        for (JSONObject location : couponLocations(coupon)) {
            JSONObject item = obj("location_id", location.optString("location_id"), "latitude", location.optDouble("latitude"),
                    "longitude", location.optDouble("longitude"));
            if (redeemable && coupon.has("redemption_code")) {
                item.put("redemption_code_type", coupon.optString("redemption_code_type"));
                item.put("redemption_code", coupon.optString("redemption_code"));
            }
            where.put(item);
        }
        JSONObject result = obj("coupon_id", coupon.optString("coupon_id"),
                "organization_name", organization.optString("organization_name"),
                "logo", image("logo-" + organization.optString("organization_id")),
                "branding_url", organization.optString("website_url"),
                "offer", coupon.optString("offer"), "offer_details", coupon.optString("offer_details"),
                "discount", coupon.optString("discount"), "start_date", coupon.optString("start_date"),
                "end_date", coupon.optString("end_date"), "type", coupon.optString("type"),
                "last_redeemed", lastRedeemed, "is_redeemed", lastRedeemed != null ? 1 : 0,
                "is_redeemable", redeemable ? 1 : 0, "is_manufacturer", 0, "is_popular", isPopular(coupon) ? 1 : 0,
                "is_new", isNew(coupon) ? 1 : 0, "is_expiring", isExpiring(coupon) ? 1 : 0,
                "is_online", coupon.optInt("is_online"), "has_retail", organization.optInt("is_retail"),
                "redemption_type", 0, "location_coupon", where);
        if (coupon.optInt("is_online") == 1) {
            result.put("online_redemption_url", coupon.optString("online_redemption_url"));
            result.put("online_redemption_instructions", coupon.optString("online_redemption_instructions"));
            if (redeemable) {
                result.put("online_redemption_code", coupon.optString("online_redemption_code"));
            }
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // Punchcards

    /** The account's current card for this punchcard, or null before the first punch. */
    JSONObject userPunchcard(Account account, String punchcardId) {
        return account != null ? account.punchcards.get(punchcardId) : null;
    }

    JSONObject startPunchcard(Account account, String punchcardId) throws JSONException {
        JSONObject card = obj("user_punchcard_id", newId(), "punchcard_id", punchcardId, "punches", 0, "punches_added", 0);
        account.punchcards.put(punchcardId, card);
        return card;
    }

    JSONObject punchcard(JSONObject punchcard, JSONObject card, Account account) throws JSONException {
        JSONObject organization = organizations.get(punchcard.optString("organization_id"));
        int required = punchcard.optInt("punches_required");
        int punches = card != null ? card.optInt("punches") : 0;
        JSONArray where = new JSONArray();
        for (JSONObject location : locations.values()) {
            if (location.optString("organization_id").equals(organization.optString("organization_id"))) {
                where.put(obj("location_id", location.optString("location_id"), "latitude", location.optDouble("latitude"),
                        "longitude", location.optDouble("longitude")));
            }
        }
        String message = card != null && card.optInt("redeemed") == 1 ? "Reward redeemed."
                : punches >= required ? "Your reward is ready!" : (required - punches) + " more to go.";
        JSONObject result = obj("punchcard_id", punchcard.optString("punchcard_id"),
                "user_punchcard_id", card != null ? card.optString("user_punchcard_id") : null,
                "organization_id", organization.optString("organization_id"),
                "organization_name", organization.optString("organization_name"),
                "offer", punchcard.optString("offer"), "offer_details", punchcard.optString("offer_details"),
                "message", message, "logo", image("logo-" + organization.optString("organization_id")),
                "branding_url", organization.optString("website_url"), "punches_required", required, "punches", punches,
                "punches_added", card != null ? card.optInt("punches_added") : 0,
                "used_first_time_code", account != null && account.firstTimeCodesUsed.contains(organization.optString("organization_id")) ? 1 : 0,
                "location_punchcard", where);
        if (card != null && card.has("filled_date")) {
            LocalDate until = LocalDate.parse(card.getString("filled_date")).plusDays(punchcard.optInt("redemption_days"));
            result.put("redemption_expiration_date", date(until));
            result.put("redemption_expiration", "Redeem by " + until.format(DateTimeFormatter.ofPattern("MM/dd/yyyy")));
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // Locations

    JSONObject location(JSONObject location, Account account, double latitude, double longitude) throws JSONException {
        String id = location.optString("location_id");
        JSONObject organization = organizations.get(location.optString("organization_id"));
        String organizationId = organization.optString("organization_id");
        List<JSONObject> offers = activeCouponsAt(location);
        JSONArray couponsJson = new JSONArray();
        boolean popular = false, fresh = false, expiring = false, online = false;
        int popularCount = 0;
        String newStart = null, expiringEnd = null;
        for (JSONObject coupon : offers) {
            couponsJson.put(coupon(coupon, account));
            if (isPopular(coupon)) {
                popular = true;
                popularCount++;
            }
            if (isNew(coupon)) {
                fresh = true;
                newStart = max(newStart, coupon.optString("start_date"));
            }
            if (isExpiring(coupon)) {
                expiring = true;
                expiringEnd = min(expiringEnd, coupon.optString("end_date"));
            }
            online |= coupon.optInt("is_online") == 1;
        }
        JSONArray punchcardsJson = new JSONArray();
        int started = 0;
        for (JSONObject punchcard : punchcards.values()) {
            if (punchcard.optString("organization_id").equals(organizationId)) {
                JSONObject card = userPunchcard(account, punchcard.optString("punchcard_id"));
                started += card != null && card.optInt("punches") > 0 ? 1 : 0;
                punchcardsJson.put(punchcard(punchcard, card, account));
            }
        }
        JSONArray categoriesJson = new JSONArray();
        JSONArray categoryIds = organization.optJSONArray("categories");
        for (int i = 0; categoryIds != null && i < categoryIds.length(); i++) {
            categoriesJson.put(new JSONObject(categories.get(categoryIds.getString(i)).toString()));
        }
        int organizationLocations = 0;
        for (JSONObject other : locations.values()) {
            organizationLocations += other.optString("organization_id").equals(organizationId) ? 1 : 0;
        }
        int news = 0;
        JSONArray feed = seed.getJSONArray("feed");
        for (int i = 0; i < feed.length(); i++) {
            news += feed.getJSONObject(i).optString("location_id").equals(id) ? 1 : 0;
        }
        JSONArray userCollections = new JSONArray();
        if (account != null) {
            for (JSONObject collection : account.collections.values()) {
                if (contains(collection.getJSONArray("location_ids"), id)) {
                    userCollections.put(obj("user_collection_id", collection.optString("user_collection_id"),
                            "name", collection.optString("name"), "created_at", collection.optString("created_at")));
                }
            }
        }
        String address = location.optString("street") + ", " + location.optString("city") + ", " + location.optString("state")
                + " " + location.optString("zip");
        JSONObject photo = obj("cropped_image", image("photo-" + id + "-cropped"), "resized_image", image("photo-" + id),
                "blurred_image", image("photo-" + id + "-blurred"));
        JSONObject result = obj("location_id", id, "organization_id", organizationId,
                "organization_name", organization.optString("organization_name"),
                "organization_logo", image("logo-" + organizationId), "location_name", location.optString("location_name"),
                "location_name_list", organization.optString("organization_name") + " - " + location.optString("street"),
                "location_address", address, "location_street", location.optString("street"),
                "location_city", location.optString("city"), "location_state", location.optString("state"),
                "location_zip", location.optString("zip"), "static_map_url", baseUrl + "/img/map-" + id + ".png?size=%size",
                "phone_number", organization.optString("phone_number"), "latitude", location.optDouble("latitude"),
                "longitude", location.optDouble("longitude"), "logo", image("logo-" + organizationId),
                "photo_url", photo, "photos", new JSONArray().put(photo),
                "takeover_items", new JSONArray().put(obj("image", image("takeover-" + id))),
                "website_url", organization.optString("website_url"), "about_us", organization.optString("about_us"),
                "whywelovethem", organization.optString("whywelovethem"), "criteria", organization.optString("criteria"),
                "is_favorite", account != null && account.favorites.contains(id) ? 1 : 0,
                "is_retail", organization.optInt("is_retail"), "is_popular", popular ? 1 : 0, "is_new", fresh ? 1 : 0,
                "is_expiring", expiring ? 1 : 0, "is_online", online ? 1 : 0, "has_lists", organization.optInt("has_lists"),
                "primary_tag", organization.optString("primary_tag"), "tags", organization.optString("tags"),
                "categories", categoriesJson, "coupon_count", offers.size(), "punchcard_count", punchcardsJson.length(),
                "started_punchcard_count", started, "organization_locations_count", organizationLocations,
                "popular_coupons_count", popularCount, "newsfeed_count", news,
                "coupons_new_start_date", newStart, "coupons_expiring_end_date", expiringEnd,
                "coupons", couponsJson, "punchcards", punchcardsJson,
                "links", organization.optJSONArray("links"), "user_collections", userCollections);
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            result.put("distance", round(distance(latitude, longitude, location.optDouble("latitude"), location.optDouble("longitude"))));
        }
        return result;
    }

    /** Distance in miles between two points (haversine). */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The market whose closest center is nearest to the point (the first market without a point). */
    JSONObject marketCenterNear(double latitude, double longitude) throws JSONException {
        JSONArray centers = seed.getJSONArray("market_centers");
        JSONObject best = centers.getJSONObject(0);
        for (int i = 1; i < centers.length() && !Double.isNaN(latitude); i++) {
            JSONObject center = centers.getJSONObject(i);
            if (distance(latitude, longitude, center.getDouble("latitude"), center.getDouble("longitude"))
                    < distance(latitude, longitude, best.getDouble("latitude"), best.getDouble("longitude"))) {
                best = center;
            }
        }
        return best;
    }

    // ---------------------------------------------------------------------------------------------
    // Collections

    JSONObject collectionBase(JSONArray locationIds, Account account, double latitude, double longitude) throws JSONException {
        JSONArray list = new JSONArray();
        Set<String> couponIds = new HashSet<>();
        int punchcardCount = 0;
        for (int i = 0; i < locationIds.length(); i++) {
            JSONObject location = locations.get(locationIds.getString(i));
            if (location != null) {
                JSONObject view = location(location, account, latitude, longitude);
                list.put(view);
                for (JSONObject coupon : activeCouponsAt(location)) {
                    couponIds.add(coupon.optString("coupon_id"));
                }
                punchcardCount += view.optInt("punchcard_count");
            }
        }
        return obj("coupon_count", couponIds.size(), "punchcard_count", punchcardCount, "locations", list);
    }

    JSONObject curatedCollection(JSONObject collection, Account account, double latitude, double longitude) throws JSONException {
        String id = collection.optString("curated_collection_id");
        JSONObject result = collectionBase(collection.getJSONArray("location_ids"), account, latitude, longitude);
        return merge(result, obj("curated_collection_id", id, "name", collection.optString("name"),
                "description", collection.optString("description"), "image_url", images("collection-" + id),
                "has_location_reminder", account != null && account.curatedReminders.contains(id) ? 1 : 0,
                "sponsored_by", collection.optString("sponsored_by"), "branding_image", image("collection-" + id + "-brand"),
                "branding_url", collection.optString("branding_url"),
                "branding_url_external_browser", collection.optInt("branding_url_external_browser"),
                "view_end_date", collection.optString("view_end_date")));
    }

    JSONObject userCollection(JSONObject collection, Account account, double latitude, double longitude) throws JSONException {
        String id = collection.optString("user_collection_id");
        JSONObject result = collectionBase(collection.getJSONArray("location_ids"), account, latitude, longitude);
        return merge(result, obj("user_collection_id", id, "name", collection.optString("name"),
                "description", collection.optString("description"), "image_url", images("user-collection-" + id),
                "has_location_reminder", collection.optInt("has_location_reminder"),
                "created_at", collection.optString("created_at")));
    }

    // ---------------------------------------------------------------------------------------------
    // Small helpers

    String image(String name) {
        return baseUrl + "/img/" + name + ".png";
    }

    JSONObject images(String name) throws JSONException {
        return obj("cropped_image", image(name + "-cropped"), "resized_image", image(name), "blurred_image", image(name + "-blurred"));
    }

    /** A JSON object from key/value pairs; null values (and NaN) are left out. */
    static JSONObject obj(Object... pairs) throws JSONException {
        JSONObject result = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value != null && !(value instanceof Double && ((Double) value).isNaN())) {
                result.put((String) pairs[i], value);
            }
        }
        return result;
    }

    static JSONObject merge(JSONObject into, JSONObject from) throws JSONException {
        for (String key : from.keySet()) {
            into.put(key, from.get(key));
        }
        return into;
    }

    static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    static String date(LocalDate date) {
        return date.toString();
    }

    static String dateOfMillis(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    static String httpDate(long millis) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.of("GMT")));
    }

    static double round(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    static String money(double value) {
        return String.format(java.util.Locale.US, "$%.2f", value);
    }

    private static String max(String a, String b) {
        return a == null || b.compareTo(a) > 0 ? b : a;
    }

    private static String min(String a, String b) {
        return a == null || b.compareTo(a) < 0 ? b : a;
    }

    static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.getJSONObject(i));
        }
        return result;
    }

    static JSONArray array(Collection<JSONObject> items) {
        JSONArray result = new JSONArray();
        for (JSONObject item : items) {
            result.put(item);
        }
        return result;
    }

    private void index(String key, String idKey, Map<String, JSONObject> into) throws JSONException {
        for (JSONObject item : list(seed.getJSONArray(key))) {
            into.put(item.getString(idKey), item);
        }
    }

    private static String readSeed() throws IOException {
        try (InputStream in = State.class.getResourceAsStream("/server/seed.json")) {
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8);
            }
        }
        // Run alone from a plain javac build, the seed is read beside the sources.
        return new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
    }
}
