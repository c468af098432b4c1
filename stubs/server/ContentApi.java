/*
 * Stand-in replacement of the app's server: content endpoints. Localized strings, skins and market
 * centers (with Last-Modified for their HEAD checks), static and branded content, articles,
 * markets, map labels, the feed and tips with per-user hiding, and plain pages and placeholder
 * images that the JSON links to.
 */
package server;

import static server.ApiServer.CLIENT;
import static server.ApiServer.USER;
import static server.State.obj;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.ApiServer.Call;
import server.ApiServer.Failure;

final class ContentApi {

    private static final int FEED_PAGE_SIZE = 5;

    private final State mState;
    private final Random mRandom = new Random();

    ContentApi(State state) {
        mState = state;
    }

    void register(ApiServer server) {
        server.route("HEAD", "/localization", CLIENT, call -> lastModified());
        server.route("GET", "/localization", CLIENT, this::localization);
        server.route("HEAD", "/app-skins/{skinId}", CLIENT, call -> {
            skin(call);
            return lastModified();
        });
        server.route("GET", "/app-skins/{skinId}", CLIENT, call -> lastModified(skin(call)));
        server.route("HEAD", "/market-centers", CLIENT, call -> lastModified());
        server.route("GET", "/market-centers", CLIENT, call -> lastModified(obj("items", mState.seed.getJSONArray("market_centers"))));
        server.route("GET", "/markets", USER, this::markets);
        server.route("GET", "/map-labels", USER, call -> obj("items", mState.seed.getJSONArray("map_labels")));
        server.route("GET", "/static-content/{type}", USER, call -> find(mState.seed.getJSONObject("static_content")
                .optJSONObject(call.var("type")), "No such content."));
        server.route("GET", "/branded-content/{id}", USER, call -> obj("url", find(brandedContent(call.var("id")),
                "No such content.").getString("url")));
        server.route("GET", "/ad-articles/{id}", USER, call -> find(byKey("ad_articles", "id", call.var("id")), "No such article."));
        server.route("GET", "/feed", USER, this::feed);
        server.route("GET", "/feed/featured", USER, this::featured);
        server.route("GET", "/locations/{locationId}/feed", USER, this::locationFeed);
        server.route("DELETE", "/feed/{entryId}", USER, this::hideFeedEntry);
        server.route("GET", "/tips/random", USER, this::tips);
        server.route("POST", "/tips/{tipId}/hide", USER, this::hideTip);
    }

    private ApiServer.Reply lastModified() {
        return lastModified(new JSONObject());
    }

    private ApiServer.Reply lastModified(JSONObject body) {
        return ApiServer.json(200, body).header("Last-Modified", State.httpDate(mState.startMillis));
    }

    private Object localization(Call call) throws JSONException {
        call.require("platform");
        JSONArray messages = new JSONArray();
        JSONObject strings = mState.seed.getJSONObject("localized_strings");
        for (String key : strings.keySet()) {
            messages.put(obj("key", key, "value", strings.getString(key)));
        }
        return lastModified(obj("messages", messages));
    }

    private JSONObject skin(Call call) throws JSONException {
        return find(mState.seed.getJSONObject("skins").optJSONObject(call.var("skinId")), "No such skin.");
    }

    private Object markets(Call call) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject market : mState.markets.values()) {
            result.put(new JSONObject(market, new String[] {"id", "name", "latitude", "longitude"}));
        }
        return obj("markets", result);
    }

    private static JSONObject find(JSONObject item, String message) {
        if (item == null) {
            throw new Failure(404, "not_found", message);
        }
        return item;
    }

    private JSONObject byKey(String list, String key, String value) throws JSONException {
        for (JSONObject item : State.list(mState.seed.getJSONArray(list))) {
            if (item.optString(key).equals(value)) {
                return item;
            }
        }
        return null;
    }

    private JSONObject brandedContent(String id) throws JSONException {
        return byKey("branded_content", "branded_content_id", id);
    }

    // ---------------------------------------------------------------------------------------------
    // Feed and tips

    /** A feed entry as the app reads it; published_at is relative to today. */
    private JSONObject entry(JSONObject item) throws JSONException {
        int daysAgo = item.optInt("days_ago");
        long published = mState.startMillis / 1000 - daysAgo * 86400L;
        JSONObject result = obj("id", item.getString("id"), "type", item.getString("type"), "layout", item.getString("layout"),
                "published_at", daysAgo == 0 ? "Today" : daysAgo == 1 ? "Yesterday" : daysAgo + " days ago",
                "sorting_score", String.valueOf(published));
        switch (item.getString("type")) {
            case "push_alert":
                return State.merge(result, obj("user_push_alert_id", item.optString("user_push_alert_id"), "icon_url",
                        item.optString("icon_url"), "text", item.optString("text"), "background_color",
                        item.optString("background_color"), "target", item.optString("target")));
            case "branded_content":
                JSONObject content = brandedContent(item.getString("branded_content_id"));
                return State.merge(result, obj("branded_content_id", content.getString("branded_content_id"),
                        "title", content.getString("title"), "preview", content.getString("preview"), "url", content.getString("url"),
                        "image_url", mState.images("branded-" + content.getString("branded_content_id"))));
            default:
                JSONObject collection = mState.curated.get(item.getString("curated_collection_id"));
                return State.merge(result, obj("curated_collection_id", collection.getString("curated_collection_id"),
                        "name", collection.getString("name"), "description", collection.getString("description"),
                        "sponsored_by", collection.optString("sponsored_by"),
                        "image_url", mState.images("collection-" + collection.getString("curated_collection_id"))));
        }
    }

    /** The account's entries newest first: not hidden, not expired, and none about a location of another market. */
    private List<JSONObject> visibleEntries(Call call) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        String market = call.account.details.optString("current_market_id", "");
        for (JSONObject item : State.list(mState.seed.getJSONArray("feed"))) {
            boolean expired = item.has("curated_collection_id")
                    && mState.curated.get(item.getString("curated_collection_id")).optInt("end_days") < 0;
            boolean elsewhere = item.has("location_id") && !market.isEmpty()
                    && !mState.locations.get(item.getString("location_id")).optString("market_id").equals(market);
            if (!expired && !elsewhere && !call.account.hiddenFeedEntries.contains(item.getString("id"))) {
                result.add(entry(item).put("featured", item.optInt("featured")).put("location_id", item.optString("location_id")));
            }
        }
        result.sort((a, b) -> Long.compare(Long.parseLong(b.optString("sorting_score")), Long.parseLong(a.optString("sorting_score"))));
        return result;
    }

    private static JSONObject clean(JSONObject entry) {
        entry.remove("featured");
        entry.remove("location_id");
        return entry;
    }

    /** Entries that are not featured, newest first, FEED_PAGE_SIZE below the offset's sorting score. */
    private Object feed(Call call) throws JSONException {
        String offset = call.str("offset");
        JSONArray items = new JSONArray();
        for (JSONObject entry : visibleEntries(call)) {
            boolean older = offset == null || Long.parseLong(entry.getString("sorting_score")) < Long.parseLong(offset);
            if (entry.optInt("featured") == 0 && older && items.length() < FEED_PAGE_SIZE) {
                items.put(clean(entry));
            }
        }
        return obj("items", items);
    }

    private Object featured(Call call) throws JSONException {
        int count = call.integer("items", 1);
        JSONArray items = new JSONArray();
        for (JSONObject entry : visibleEntries(call)) {
            if (entry.optInt("featured") == 1 && items.length() < count) {
                items.put(clean(entry));
            }
        }
        return obj("items", items);
    }

    private Object locationFeed(Call call) throws JSONException {
        String id = call.var("locationId");
        if (!mState.locations.containsKey(id)) {
            throw new Failure(404, "unknown_location", "No such location.");
        }
        JSONArray items = new JSONArray();
        for (JSONObject entry : visibleEntries(call)) {
            if (entry.getString("location_id").equals(id)) {
                items.put(clean(entry));
            }
        }
        return obj("items", items);
    }

    private Object hideFeedEntry(Call call) throws JSONException {
        String id = call.var("entryId");
        if (byKey("feed", "id", id) == null) {
            throw new Failure(404, "unknown_entry", "No such feed entry.");
        }
        call.account.hiddenFeedEntries.add(id);
        return new JSONObject();
    }

    private Object tips(Call call) throws JSONException {
        List<JSONObject> tips = new ArrayList<>();
        for (JSONObject tip : State.list(mState.seed.getJSONArray("tips"))) {
            if (!call.account.hiddenTips.contains(tip.getString("id"))) {
                tips.add(tip);
            }
        }
        Collections.shuffle(tips, mRandom);
        int limit = call.integer("limit", tips.size());
        return obj("items", State.array(tips.subList(0, Math.max(0, Math.min(limit, tips.size())))));
    }

    private Object hideTip(Call call) throws JSONException {
        String id = call.var("tipId");
        if (byKey("tips", "id", id) == null) {
            throw new Failure(404, "unknown_tip", "No such tip.");
        }
        call.account.hiddenTips.add(id);
        return new JSONObject();
    }

    // ---------------------------------------------------------------------------------------------
    // Pages and images the JSON links to

    static Object page(State state, Call call) throws JSONException {
        String html = state.seed.getJSONObject("pages").optString(call.var("name"), null);
        if (html == null) {
            throw new Failure(404, "not_found", "No such page.");
        }
        return new ApiServer.Reply(200, "<!DOCTYPE html><html><body>" + html + "</body></html>", "text/html; charset=utf-8");
    }

    /** A small image of one solid colour, picked from the name, so that each picture shows. */
    static Object image(Call call) throws Exception {
        String name = call.var("name");
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new ApiServer.Reply(200, out.toByteArray(), "image/png");
    }
}
