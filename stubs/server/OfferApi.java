/*
 * Stand-in replacement of the app's server: locations, coupons and punchcards. Location queries
 * compute distances (miles) from the given latitude/longitude and apply radius, filters, sort
 * options and paging. Redemptions, savings, punch scans, rewards and favorites are kept per
 * account; counts, coupon filters, sponsors and what full access holds are computed.
 */
package server;

import static server.ApiServer.USER;
import static server.State.obj;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.ApiServer.Call;
import server.ApiServer.Failure;
import server.State.Account;

final class OfferApi {

    private static final int DEFAULT_PAGE_SIZE = 25;

    /** One location that passed a query, with its distance and the coupons that matched. */
    static final class Hit {
        final JSONObject location;
        final double distance;
        final List<JSONObject> coupons;
        final int relevance;

        Hit(JSONObject location, double distance, List<JSONObject> coupons, int relevance) {
            this.location = location;
            this.distance = distance;
            this.coupons = coupons;
            this.relevance = relevance;
        }
    }

    private final State mState;

    OfferApi(State state) {
        mState = state;
    }

    void register(ApiServer server) {
        server.route("GET", "/locations", USER, this::locations);
        server.route("GET", "/locations/specific", USER, this::locationsById);
        server.route("GET", "/locations/organization/{organizationId}", USER, this::organizationLocations);
        server.route("GET", "/locations/{locationId}", USER, this::location);
        server.route("PUT", "/locations/{locationId}/favorite", USER, this::favorite);
        server.route("GET", "/organizations/{organizationId}/closest-location", USER, this::closestLocation);
        server.route("GET", "/coupons", USER, this::coupons);
        server.route("POST", "/redemptions", USER, this::redeem);
        server.route("POST", "/punchcards/redeem", USER, this::redeem);
        server.route("GET", "/users/savings", USER, this::savings);
        server.route("POST", "/users/savings", USER, this::updateSaving);
        server.route("GET", "/punchcards", USER, this::punchcards);
        server.route("GET", "/punchcards/default-tab", USER, call -> obj("tab", defaultTab(call.account)));
        server.route("GET", "/punchcards/details", USER, this::punchcardDetails);
        server.route("POST", "/punchcards/punch", USER, this::punch);
        server.route("GET", "/counts", USER, this::counts);
        server.route("GET", "/categories", USER, this::couponFilters);
        server.route("GET", "/sponsors", USER, this::sponsors);
        server.route("GET", "/fullaccess-load/categories", USER, this::fullAccessLoad);
        server.route("GET", "/fullaccess-load/categories/{categoryId}/coupons", USER, this::fullAccessCategoryLoad);
    }

    // ---------------------------------------------------------------------------------------------
    // Location queries

    private JSONObject organizationOf(JSONObject location) {
        return mState.organizations.get(location.optString("organization_id"));
    }

    private static boolean has(JSONArray array, List<String> wanted) {
        for (String value : wanted) {
            if (State.contains(array, value)) {
                return true;
            }
        }
        return false;
    }

    /** The coupon filters of the request that this coupon passes (all of them, or none given). */
    private boolean couponPasses(Call call, JSONObject coupon) {
        boolean free = call.flag("free_access"), full = call.flag("full_access");
        if (free != full && mState.isFree(coupon) != free) {
            return false;
        }
        if (call.flag("new") && !mState.isNew(coupon) || call.flag("expiring") && !mState.isExpiring(coupon)
                || call.flag("popular") && !mState.isPopular(coupon) || call.flag("online") && coupon.optInt("is_online") != 1
                || call.flag("community") && !coupon.optString("type").equals("COMMUNITY")) {
            return false;
        }
        List<String> communities = call.csv("community_ids"), packs = call.csv("coupon_pack_branding");
        return (communities.isEmpty() || communities.contains(coupon.optString("community_id")))
                && (packs.isEmpty() || packs.contains(coupon.optString("coupon_pack_branding_id")));
    }

    private static boolean anyCouponFilter(Call call) {
        for (String key : new String[] {"free_access", "full_access", "new", "expiring", "popular", "online", "community"}) {
            if (call.flag(key)) {
                return true;
            }
        }
        return !call.csv("community_ids").isEmpty() || !call.csv("coupon_pack_branding").isEmpty();
    }

    /** How well the location matches query_string: 0 is no match. */
    private int relevance(JSONObject location, List<JSONObject> offers, String query) {
        if (query == null) {
            return 1;
        }
        String q = query.toLowerCase(Locale.US);
        JSONObject organization = organizationOf(location);
        int score = organization.optString("organization_name").toLowerCase(Locale.US).contains(q) ? 4 : 0;
        score += location.optString("location_name").toLowerCase(Locale.US).contains(q) ? 2 : 0;
        score += organization.optString("tags").toLowerCase(Locale.US).contains(q) ? 2 : 0;
        score += location.optString("city").toLowerCase(Locale.US).contains(q) ? 1 : 0;
        for (JSONObject coupon : offers) {
            score += coupon.optString("offer").toLowerCase(Locale.US).contains(q) ? 1 : 0;
        }
        return score;
    }

    /** The locations passing every filter of the request, sorted by its sort option. */
    List<Hit> search(Call call) throws JSONException {
        double latitude = call.number("latitude"), longitude = call.number("longitude");
        double radius = call.number("radius"), minRadius = call.number("min_radius");
        double searchLatitude = call.number("search_latitude"), searchLongitude = call.number("search_longitude");
        double searchRadius = call.number("search_radius");
        boolean located = !Double.isNaN(latitude) && !Double.isNaN(longitude);
        boolean couponFiltered = anyCouponFilter(call);
        String organizationId = call.str("organization_id"), tag = call.str("tag"), query = call.str("query_string");
        List<String> categoryIds = call.csv("category_ids");
        List<Hit> hits = new ArrayList<>();
        for (JSONObject location : mState.locations.values()) {
            JSONObject organization = organizationOf(location);
            if (organizationId != null && !organizationId.equals(organization.optString("organization_id"))
                    || !categoryIds.isEmpty() && !has(organization.optJSONArray("categories"), categoryIds)
                    || call.flag("grocery_store") && organization.optInt("grocery") != 1
                    || call.flag("list_enabled") && organization.optInt("has_lists") != 1
                    || call.flag("only_retail") && organization.optInt("is_retail") != 1
                    || tag != null && !State.contains(new JSONArray(List.of(organization.optString("tags").split(","))), tag)) {
                continue;
            }
            List<JSONObject> offers = new ArrayList<>();
            for (JSONObject coupon : mState.activeCouponsAt(location)) {
                if (couponPasses(call, coupon)) {
                    offers.add(coupon);
                }
            }
            int score = relevance(location, offers, query);
            if (couponFiltered && offers.isEmpty() || score == 0) {
                continue;
            }
            double lat = location.optDouble("latitude"), lng = location.optDouble("longitude");
            double distance = located ? State.distance(latitude, longitude, lat, lng) : Double.NaN;
            // Online offers are used anywhere, so the online filter is not bound to the radius.
            if (!call.flag("online") && located && (!Double.isNaN(radius) && distance > radius
                    || !Double.isNaN(minRadius) && distance < minRadius)) {
                continue;
            }
            if (!Double.isNaN(searchLatitude) && !Double.isNaN(searchLongitude)) {
                double limit = !Double.isNaN(searchRadius) ? searchRadius : radius;
                if (!Double.isNaN(limit) && State.distance(searchLatitude, searchLongitude, lat, lng) > limit) {
                    continue;
                }
            }
            hits.add(new Hit(location, distance, offers, score));
        }
        Comparator<Hit> nearby = Comparator.comparingDouble(hit -> Double.isNaN(hit.distance) ? 0 : hit.distance);
        Comparator<Hit> alpha = Comparator.comparing(hit -> organizationOf(hit.location).optString("organization_name")
                + " " + hit.location.optString("location_name"));
        String sort = call.str("sort_option");
        switch (sort == null ? (query != null ? "relevance" : "nearby") : sort) {
            case "alpha":
                hits.sort(alpha);
                break;
            case "popular":
                hits.sort(Comparator.comparingInt((Hit hit) -> -popularity(hit)).thenComparing(nearby));
                break;
            case "expiring":
                hits.sort(Comparator.comparing((Hit hit) -> edgeDate(hit, "end_date", true)).thenComparing(nearby));
                break;
            case "newest":
                hits.sort(Comparator.comparing((Hit hit) -> edgeDate(hit, "start_date", false)).reversed().thenComparing(nearby));
                break;
            case "relevance":
                hits.sort(Comparator.comparingInt((Hit hit) -> -hit.relevance).thenComparing(nearby));
                break;
            default:
                hits.sort(nearby.thenComparing(alpha));
        }
        return hits;
    }

    private int popularity(Hit hit) {
        int total = 0;
        for (JSONObject coupon : hit.coupons.isEmpty() ? mState.activeCouponsAt(hit.location) : hit.coupons) {
            total += mState.popularity(coupon);
        }
        return total;
    }

    private String edgeDate(Hit hit, String key, boolean earliest) {
        String result = earliest ? "9999-12-31" : "0000-01-01";
        for (JSONObject coupon : hit.coupons.isEmpty() ? mState.activeCouponsAt(hit.location) : hit.coupons) {
            String date = coupon.optString(key);
            result = (earliest ? date.compareTo(result) < 0 : date.compareTo(result) > 0) ? date : result;
        }
        return result;
    }

    /** Adds page_index, page_size and total_pages and returns the items of the requested page. */
    static <T> List<T> page(Call call, List<T> items, JSONObject into) throws JSONException {
        // The map asks with page_size 0 for every match in its area at once
        int asked = call.integer("page_size", DEFAULT_PAGE_SIZE);
        int size = asked == 0 ? Math.max(1, items.size()) : Math.max(1, Math.min(100, asked));
        int index = Math.max(0, call.integer("page_index", 0));
        into.put("page_index", index).put("page_size", size).put("total_pages", (items.size() + size - 1) / size);
        int from = Math.min(items.size(), index * size);
        return items.subList(from, Math.min(items.size(), from + size));
    }

    private JSONObject view(JSONObject location, Call call) throws JSONException {
        return mState.location(location, call.account, call.number("latitude"), call.number("longitude"));
    }

    private Object locations(Call call) throws JSONException {
        List<Hit> hits = search(call);
        JSONObject result = new JSONObject();
        Set<String> organizationIds = new LinkedHashSet<>(), couponIds = new LinkedHashSet<>(), punchcardIds = new LinkedHashSet<>();
        for (Hit hit : hits) {
            organizationIds.add(hit.location.optString("organization_id"));
            for (JSONObject coupon : hit.coupons.isEmpty() ? mState.activeCouponsAt(hit.location) : hit.coupons) {
                couponIds.add(coupon.optString("coupon_id"));
            }
        }
        for (JSONObject punchcard : mState.punchcards.values()) {
            if (organizationIds.contains(punchcard.optString("organization_id"))) {
                punchcardIds.add(punchcard.optString("punchcard_id"));
            }
        }
        JSONArray list = new JSONArray();
        Set<String> points = new LinkedHashSet<>();
        for (Hit hit : page(call, hits, result)) {
            JSONObject view = view(hit.location, call);
            if (call.flag("light_map")) {
                String point = view.optDouble("latitude") + "," + view.optDouble("longitude");
                if (points.add(point)) {
                    list.put(new JSONObject(view, new String[] {"location_id", "organization_id", "organization_name", "location_name",
                            "latitude", "longitude", "distance", "coupon_count", "punchcard_count", "is_favorite"}));
                }
            } else {
                list.put(view);
            }
        }
        result.put("organizations_count", organizationIds.size()).put("coupons_count", couponIds.size())
                .put("punchcards_count", punchcardIds.size()).put("collapsed", false).put("locations", list);
        if (result.getInt("page_index") == 0 && !call.flag("light_map")) {
            result.put("ad_groups", mState.seed.getJSONArray("ad_groups"));
        }
        return result;
    }

    private JSONObject knownLocation(String id) {
        JSONObject location = mState.locations.get(id);
        if (location == null) {
            throw new Failure(404, "unknown_location", "No such location.");
        }
        return location;
    }

    private JSONObject knownOrganization(String id) {
        JSONObject organization = mState.organizations.get(id);
        if (organization == null) {
            throw new Failure(404, "unknown_organization", "No such business.");
        }
        return organization;
    }

    private Object locationsById(Call call) throws JSONException {
        JSONArray list = new JSONArray();
        for (String id : call.csv("ids")) {
            if (mState.locations.containsKey(id)) {
                list.put(view(mState.locations.get(id), call));
            }
        }
        return obj("locations", list);
    }

    /** The locations that the extra filter keeps, nearest first, as one page. */
    private JSONObject pagedLocations(Call call, java.util.function.Predicate<JSONObject> keep) throws JSONException {
        List<Hit> hits = new ArrayList<>();
        for (Hit hit : search(call)) {
            if (keep.test(hit.location)) {
                hits.add(hit);
            }
        }
        JSONObject result = new JSONObject();
        JSONArray list = new JSONArray();
        for (Hit hit : page(call, hits, result)) {
            list.put(view(hit.location, call));
        }
        return result.put("locations", list);
    }

    private Object organizationLocations(Call call) throws JSONException {
        String id = knownOrganization(call.var("organizationId")).getString("organization_id");
        return pagedLocations(call, location -> location.optString("organization_id").equals(id));
    }

    private Object location(Call call) throws JSONException {
        JSONObject view = view(knownLocation(call.var("locationId")), call);
        return view.put("user", obj("account_type", call.account.details.optString("account_type")));
    }

    private Object favorite(Call call) throws JSONException {
        String id = knownLocation(call.var("locationId")).getString("location_id");
        if (call.optFlag("favorite") == null) {
            throw new Failure(400, "missing_parameter", "The parameter favorite is required.");
        }
        if (call.flag("favorite")) {
            call.account.favorites.add(id);
        } else {
            call.account.favorites.remove(id);
        }
        return new JSONObject();
    }

    private Object closestLocation(Call call) throws JSONException {
        String id = knownOrganization(call.var("organizationId")).getString("organization_id");
        String punchcardId = call.str("punchcard_id");
        if (punchcardId != null && (!mState.punchcards.containsKey(punchcardId)
                || !mState.punchcards.get(punchcardId).optString("organization_id").equals(id))) {
            throw new Failure(404, "unknown_punchcard", "This business has no such punchcard.");
        }
        for (Hit hit : search(call)) {
            if (hit.location.optString("organization_id").equals(id)) {
                return view(hit.location, call);
            }
        }
        throw new Failure(404, "unknown_location", "This business has no location.");
    }

    // ---------------------------------------------------------------------------------------------
    // Coupons, redemptions and savings

    private Object coupons(Call call) throws JSONException {
        List<String> ids = call.csv("ids");
        if (ids.isEmpty()) {
            throw new Failure(400, "missing_parameter", "The parameter ids is required.");
        }
        JSONArray list = new JSONArray();
        for (String id : ids) {
            if (mState.coupons.containsKey(id)) {
                list.put(mState.coupon(mState.coupons.get(id), call.account));
            }
        }
        return obj("coupons", list);
    }

    /** Checks every part first and stores all or nothing. */
    private Object redeem(Call call) throws JSONException {
        JSONArray redemptions = call.json.optJSONArray("redemptions");
        if (redemptions == null) {
            throw new Failure(400, "missing_parameter", "No redemptions were sent.");
        }
        List<JSONObject[]> couponParts = new ArrayList<>();
        List<JSONObject> punchcardParts = new ArrayList<>();
        for (JSONObject redemption : State.list(redemptions)) {
            for (JSONObject part : State.list(redemption.optJSONArray("coupons"))) {
                JSONObject coupon = mState.coupons.get(part.optString("coupon_id"));
                if (coupon == null) {
                    throw new Failure(404, "unknown_coupon", "No such coupon.");
                }
                if (!mState.redeemable(coupon, call.account)) {
                    throw new Failure(403, "coupon_locked", "This offer needs full access.");
                }
                String locationId = part.optString("location_id", "");
                if (!locationId.isEmpty() && !mState.couponLocations(coupon).contains(mState.locations.get(locationId))) {
                    throw new Failure(400, "wrong_location", "This offer is not valid at that location.");
                }
                couponParts.add(new JSONObject[] {redemption, part, coupon});
            }
            for (JSONObject part : State.list(redemption.optJSONArray("punchcards"))) {
                punchcardParts.add(readyCard(call.account, part.optString("user_punchcard_id")));
            }
        }
        for (JSONObject[] item : couponParts) {
            long millis = item[0].optLong("redeemed_device_datetime", System.currentTimeMillis() / 1000) * 1000;
            JSONObject location = mState.locations.get(item[1].optString("location_id", ""));
            if (location == null) {
                location = mState.couponLocations(item[2]).get(0);
            }
            double estimated = item[2].optDouble("estimated_saving", 0);
            call.account.redemptions.add(obj("redemption_id", mState.newId(), "coupon_id", item[2].getString("coupon_id"),
                    "organization_id", item[2].getString("organization_id"), "location_name", location.getString("location_name"),
                    "offer", item[2].getString("offer"), "redemption_date", State.dateOfMillis(millis),
                    "estimated_saving", estimated, "actual_saving", estimated, "total_transaction_value", 0.0));
            mState.redemptionCounts.merge(item[2].getString("coupon_id"), 1, Integer::sum);
        }
        for (JSONObject card : punchcardParts) {
            card.put("redeemed", 1).put("redeemed_date", State.date(mState.today));
            call.account.punchcards.remove(card.getString("punchcard_id"));
            call.account.redeemedPunchcards.add(card);
        }
        return obj("redemptions_count", couponParts.size() + punchcardParts.size());
    }

    /** The account's filled, unredeemed card with this id, or the failure that says why not. */
    private JSONObject readyCard(Account account, String userPunchcardId) throws JSONException {
        for (JSONObject card : account.redeemedPunchcards) {
            if (card.getString("user_punchcard_id").equals(userPunchcardId)) {
                throw new Failure(409, "already_redeemed", "This reward has already been redeemed.");
            }
        }
        for (JSONObject card : account.punchcards.values()) {
            if (card.getString("user_punchcard_id").equals(userPunchcardId)) {
                JSONObject punchcard = mState.punchcards.get(card.getString("punchcard_id"));
                if (card.getInt("punches") < punchcard.getInt("punches_required")) {
                    throw new Failure(409, "punchcard_not_filled", "This punchcard is not full yet.");
                }
                LocalDate until = LocalDate.parse(card.getString("filled_date")).plusDays(punchcard.optInt("redemption_days"));
                if (until.isBefore(mState.today)) {
                    throw new Failure(410, "reward_expired", "This reward expired on " + until + ".");
                }
                return card;
            }
        }
        throw new Failure(404, "unknown_punchcard", "No such punchcard.");
    }

    private Object savings(Call call) throws JSONException {
        Map<String, JSONObject> byOrganization = new LinkedHashMap<>();
        double total = 0;
        String first = null;
        List<JSONObject> newestFirst = new ArrayList<>(call.account.redemptions);
        java.util.Collections.reverse(newestFirst);
        for (JSONObject redemption : newestFirst) {
            String organizationId = redemption.getString("organization_id");
            JSONObject group = byOrganization.get(organizationId);
            if (group == null) {
                group = obj("organization_id", organizationId, "organization_name",
                        mState.organizations.get(organizationId).getString("organization_name"), "redemptions", new JSONArray());
                byOrganization.put(organizationId, group);
            }
            group.getJSONArray("redemptions").put(new JSONObject(redemption, new String[] {"redemption_id", "redemption_date",
                    "offer", "location_name", "estimated_saving", "actual_saving", "total_transaction_value"}));
            total += redemption.getDouble("actual_saving");
            first = redemption.getString("redemption_date");
        }
        JSONObject result = new JSONObject();
        List<JSONObject> groups = page(call, new ArrayList<>(byOrganization.values()), result);
        return result.put("redemptions", State.array(groups)).put("redemptions_count", call.account.redemptions.size())
                .put("redemptions_reference_date", first != null ? first : State.date(mState.today))
                .put("total_amount", State.round(total));
    }

    private Object updateSaving(Call call) throws JSONException {
        String id = call.require("redemption_id");
        double amount = call.number("new_amount");
        double transaction = call.number("total_transaction_value");
        if (Double.isNaN(amount) || amount < 0 || !Double.isNaN(transaction) && transaction < 0) {
            throw new Failure(400, "invalid_amount", "Amounts can't be negative.");
        }
        for (JSONObject redemption : call.account.redemptions) {
            if (redemption.getString("redemption_id").equals(id)) {
                redemption.put("actual_saving", amount);
                if (!Double.isNaN(transaction)) {
                    redemption.put("total_transaction_value", transaction);
                }
                return new JSONObject();
            }
        }
        throw new Failure(404, "unknown_redemption", "No such redemption.");
    }

    // ---------------------------------------------------------------------------------------------
    // Punchcards

    private boolean filled(JSONObject card) {
        return card.optInt("punches") >= mState.punchcards.get(card.optString("punchcard_id")).optInt("punches_required");
    }

    private String defaultTab(Account account) {
        boolean active = false;
        for (JSONObject card : account.punchcards.values()) {
            if (filled(card)) {
                return "filled";
            }
            active |= card.optInt("punches") > 0;
        }
        return active ? "active" : "all";
    }

    private double nearest(Call call, String organizationId) {
        double best = Double.MAX_VALUE;
        for (JSONObject location : mState.locations.values()) {
            if (location.optString("organization_id").equals(organizationId) && !Double.isNaN(call.number("latitude"))) {
                best = Math.min(best, State.distance(call.number("latitude"), call.number("longitude"),
                        location.optDouble("latitude"), location.optDouble("longitude")));
            }
        }
        return best;
    }

    private Object punchcards(Call call) throws JSONException {
        String filter = call.str("filter") == null ? "all" : call.str("filter");
        List<JSONObject> cards = new ArrayList<>();
        for (JSONObject card : call.account.punchcards.values()) {
            boolean full = filled(card);
            if (filter.equals("all") || filter.equals("filled") && full || filter.equals("active") && !full && card.optInt("punches") > 0) {
                cards.add(card);
            }
        }
        if (filter.equals("all")) {
            cards.addAll(call.account.redeemedPunchcards);
        }
        cards.sort(Comparator.comparingDouble(card -> nearest(call,
                mState.punchcards.get(card.optString("punchcard_id")).optString("organization_id"))));
        JSONObject result = new JSONObject();
        JSONArray list = new JSONArray();
        for (JSONObject card : page(call, cards, result)) {
            list.put(mState.punchcard(mState.punchcards.get(card.getString("punchcard_id")), card, call.account));
        }
        return result.put("punchcards_count", cards.size()).put("punchcards", list);
    }

    /**
     * Ids are "punchcardId_userPunchcardId"; without the second part, the punchcard alone (no user
     * card), under the id that was asked for, as the app matches answers to its ids.
     */
    private Object punchcardDetails(Call call) throws JSONException {
        JSONArray list = new JSONArray();
        for (String id : call.csv("ids")) {
            int split = id.indexOf('_');
            String punchcardId = split < 0 ? id : id.substring(0, split);
            String cardId = split < 0 || split == id.length() - 1 ? null : id.substring(split + 1);
            JSONObject punchcard = mState.punchcards.get(punchcardId);
            if (punchcard == null) {
                continue;
            }
            JSONObject card = null;
            if (cardId != null) {
                List<JSONObject> all = new ArrayList<>(call.account.punchcards.values());
                all.addAll(call.account.redeemedPunchcards);
                for (JSONObject candidate : all) {
                    card = candidate.getString("user_punchcard_id").equals(cardId) ? candidate : card;
                }
                if (card == null) {
                    continue;
                }
            }
            list.put(mState.punchcard(punchcard, card, call.account));
        }
        return obj("punchcards", list);
    }

    /** Adds up to count punches to the account's card; a full card must be redeemed first. */
    private int addPunches(Account account, JSONObject punchcard, int count, Map<String, JSONObject> touched) throws JSONException {
        String id = punchcard.getString("punchcard_id");
        JSONObject card = mState.userPunchcard(account, id);
        if (card == null) {
            card = mState.startPunchcard(account, id);
        }
        if (!touched.containsKey(id)) {
            card.put("punches_added", 0);
        }
        touched.put(id, card);
        int required = punchcard.getInt("punches_required");
        int added = Math.max(0, Math.min(count, required - card.getInt("punches")));
        card.put("punches", card.getInt("punches") + added).put("punches_added", card.getInt("punches_added") + added);
        if (added > 0 && card.getInt("punches") >= required) {
            card.put("filled_date", State.date(mState.today));
        }
        return added;
    }

    private Object punch(Call call) throws JSONException {
        JSONArray scans = call.json.optJSONArray("scans");
        if (scans == null) {
            throw new Failure(400, "missing_parameter", "No scans were sent.");
        }
        Map<String, JSONObject> touched = new LinkedHashMap<>();
        int added = 0, rejected = 0;
        for (JSONObject scan : State.list(scans)) {
            JSONObject first = scan.optJSONObject("first_time_punch");
            if (first != null) {
                JSONObject organization = mState.organizations.get(first.optString("organization_id"));
                String organizationId = first.optString("organization_id");
                if (organization == null || !organization.optString("first_time_code").equals(first.optString("first_time_code"))
                        || organization.optString("first_time_code").isEmpty() || !call.account.firstTimeCodesUsed.add(organizationId)) {
                    rejected++;
                    continue;
                }
                for (JSONObject punchcard : mState.punchcards.values()) {
                    if (punchcard.optString("organization_id").equals(organizationId)) {
                        added += addPunches(call.account, punchcard, 1, touched);
                    }
                }
            }
            for (JSONObject punch : State.list(scan.optJSONArray("punches"))) {
                JSONObject punchcard = mState.punchcards.get(punch.optString("punchcard_id"));
                int count = punch.optInt("count", 1);
                if (punchcard == null || !punchcard.optString("punch_code").equals(punch.optString("code")) || count < 1) {
                    rejected++;
                    continue;
                }
                int done = addPunches(call.account, punchcard, count, touched);
                added += done;
                rejected += done == 0 ? 1 : 0;
            }
        }
        JSONArray list = new JSONArray();
        for (JSONObject card : touched.values()) {
            list.put(mState.punchcard(mState.punchcards.get(card.getString("punchcard_id")), card, call.account));
        }
        String message = added > 0 ? "Added " + added + (added == 1 ? " punch." : " punches.")
                : rejected > 0 ? "This code is not valid, or the card is already full." : "Nothing to punch.";
        return obj("message", message, "punchcards", list);
    }

    // ---------------------------------------------------------------------------------------------
    // Counts, filters, sponsors

    private Object counts(Call call) throws JSONException {
        List<Hit> hits = search(call);
        JSONArray items = new JSONArray();
        for (String type : call.csv("types")) {
            Set<String> ids = new LinkedHashSet<>();
            int value;
            switch (type) {
                case "all": case "popular": case "new": case "expiring":
                    for (Hit hit : hits) {
                        for (JSONObject coupon : hit.coupons.isEmpty() ? mState.activeCouponsAt(hit.location) : hit.coupons) {
                            if (couponPasses(call, coupon) && (type.equals("all") || type.equals("popular") && mState.isPopular(coupon)
                                    || type.equals("new") && mState.isNew(coupon) || type.equals("expiring") && mState.isExpiring(coupon))) {
                                ids.add(coupon.getString("coupon_id"));
                            }
                        }
                    }
                    value = ids.size();
                    break;
                case "online":
                    for (JSONObject coupon : mState.coupons.values()) {
                        if (mState.active(coupon) && coupon.optInt("is_online") == 1 && couponPasses(call, coupon)) {
                            ids.add(coupon.getString("coupon_id"));
                        }
                    }
                    value = ids.size();
                    break;
                case "nearby":
                    value = hits.size();
                    break;
                case "punchcards":
                    for (Hit hit : hits) {
                        for (JSONObject punchcard : mState.punchcards.values()) {
                            if (punchcard.optString("organization_id").equals(hit.location.optString("organization_id"))) {
                                ids.add(punchcard.getString("punchcard_id"));
                            }
                        }
                    }
                    value = ids.size();
                    break;
                case "grocer":
                    value = 0;
                    for (Hit hit : hits) {
                        value += organizationOf(hit.location).optInt("grocery");
                    }
                    break;
                case "collections":
                    value = call.account.collections.size();
                    for (JSONObject collection : mState.curated.values()) {
                        value += collection.optInt("end_days") >= 0 ? 1 : 0;
                    }
                    break;
                default:
                    continue;
            }
            items.put(obj("type", type, "value", value));
        }
        return obj("items", items);
    }

    private int couponCount(List<Hit> hits, java.util.function.Predicate<JSONObject> keep) {
        Set<String> ids = new LinkedHashSet<>();
        for (Hit hit : hits) {
            for (JSONObject coupon : mState.activeCouponsAt(hit.location)) {
                if (keep.test(coupon)) {
                    ids.add(coupon.optString("coupon_id"));
                }
            }
        }
        return ids.size();
    }

    private Object couponFilters(Call call) throws JSONException {
        List<Hit> hits = search(call);
        boolean home = "home_screen".equals(call.str("screen"));
        JSONArray categories = new JSONArray(), communities = new JSONArray(), packs = new JSONArray(), collections = new JSONArray();
        for (JSONObject category : mState.categories.values()) {
            String id = category.getString("category_id");
            int count = couponCount(hits, coupon -> State.contains(mState.organizations.get(coupon.optString("organization_id"))
                    .optJSONArray("categories"), id));
            if (count > 0 || !home) {
                categories.put(State.merge(new JSONObject(category.toString()), obj("coupon_count", count)));
            }
        }
        for (JSONObject community : State.list(mState.seed.getJSONArray("communities"))) {
            String id = community.getString("community_id");
            int count = couponCount(hits, coupon -> coupon.optString("community_id").equals(id));
            if (count > 0 || !home) {
                communities.put(State.merge(new JSONObject(community.toString()), obj("coupon_count", count)));
            }
        }
        for (JSONObject pack : State.list(mState.seed.getJSONArray("coupon_pack_brandings"))) {
            String id = pack.getString("coupon_pack_branding_id");
            int count = couponCount(hits, coupon -> coupon.optString("coupon_pack_branding_id").equals(id));
            if (count > 0 || !home) {
                packs.put(State.merge(new JSONObject(pack.toString()), obj("coupon_count", count)));
            }
        }
        for (JSONObject collection : mState.curated.values()) {
            if (collection.optInt("end_days") >= 0) {
                String id = collection.getString("curated_collection_id");
                int count = mState.curatedCollection(collection, call.account, Double.NaN, Double.NaN).getInt("coupon_count");
                collections.put(obj("curated_collection_id", id, "curated_collection_name", collection.getString("name"),
                        "curated_collection_icon_url", mState.image("collection-" + id), "coupon_count", count,
                        "deeplink", mState.scheme + "://collections/curated/" + id));
            }
        }
        return obj("communities", communities, "categories", categories, "coupon_pack_branding", packs, "curated_collections", collections);
    }

    private String marketId(Call call) throws JSONException {
        String id = call.account.details.optString("current_market_id", "");
        return mState.markets.containsKey(id) ? id
                : mState.marketCenterNear(call.number("latitude"), call.number("longitude")).getString("market_id");
    }

    private Object sponsors(Call call) throws JSONException {
        JSONObject sponsors = mState.seed.getJSONObject("sponsors");
        String marketId = marketId(call);
        JSONArray items = new JSONArray();
        for (JSONObject sponsor : State.list(sponsors.getJSONArray("items"))) {
            if (sponsor.getString("market_id").equals(marketId)) {
                JSONObject item = new JSONObject(sponsor.toString());
                item.remove("market_id");
                items.put(item);
            }
        }
        return obj("display_seconds", sponsors.getInt("display_seconds"), "items", items);
    }

    // ---------------------------------------------------------------------------------------------
    // What full access holds

    /**
     * The active full-access coupons offered in the market, or with nationwide all of them (every
     * market's and the online ones); the app shows the difference as other regions' offers.
     */
    private List<JSONObject> fullAccessCoupons(String marketId, boolean nationwide) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject coupon : mState.coupons.values()) {
            boolean inMarket = false;
            for (JSONObject location : mState.couponLocations(coupon)) {
                inMarket |= location.optString("market_id").equals(marketId);
            }
            if (mState.active(coupon) && !mState.isFree(coupon) && (nationwide || inMarket)) {
                result.add(coupon);
            }
        }
        return result;
    }

    private JSONObject knownMarket(Call call) throws JSONException {
        String id = call.str("market_id") != null ? call.str("market_id") : marketId(call);
        JSONObject market = mState.markets.get(id);
        if (market == null) {
            throw new Failure(404, "unknown_market", "No such market.");
        }
        return market;
    }

    private Object fullAccessLoad(Call call) throws JSONException {
        JSONObject market = knownMarket(call);
        List<JSONObject> coupons = fullAccessCoupons(market.getString("id"), false);
        JSONArray categories = new JSONArray();
        for (JSONObject category : mState.categories.values()) {
            int count = 0;
            for (JSONObject coupon : coupons) {
                count += State.contains(mState.organizations.get(coupon.getString("organization_id")).optJSONArray("categories"),
                        category.getString("category_id")) ? 1 : 0;
            }
            if (count > 0) {
                categories.put(State.merge(new JSONObject(category.toString()), obj("coupon_count", count)));
            }
        }
        return obj("market_name", market.getString("name"), "total_coupon_count", coupons.size(),
                "nationwide_coupon_count", fullAccessCoupons(market.getString("id"), true).size(), "categories", categories);
    }

    private Object fullAccessCategoryLoad(Call call) throws JSONException {
        JSONObject market = knownMarket(call);
        String categoryId = call.var("categoryId");
        if (!mState.categories.containsKey(categoryId)) {
            throw new Failure(404, "unknown_category", "No such category.");
        }
        Map<String, JSONObject> byOrganization = new LinkedHashMap<>();
        for (JSONObject coupon : fullAccessCoupons(market.getString("id"), false)) {
            JSONObject organization = mState.organizations.get(coupon.getString("organization_id"));
            if (State.contains(organization.optJSONArray("categories"), categoryId)) {
                String id = organization.getString("organization_id");
                byOrganization.computeIfAbsent(id, key -> {
                    try {
                        return obj("organization_id", id, "organization_name", organization.getString("organization_name"),
                                "organization_logo", mState.image("logo-" + id), "coupons", new JSONArray());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }).getJSONArray("coupons").put(mState.coupon(coupon, call.account));
            }
        }
        JSONObject result = new JSONObject();
        return result.put("organizations", State.array(page(call, new ArrayList<>(byOrganization.values()), result)));
    }
}
