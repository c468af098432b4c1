/*
 * Stand-in replacement of the app's server: curated collections (from the seed, with a per-user
 * location reminder) and each account's own collections, created, changed, filled and deleted.
 */
package server;

import static server.ApiServer.USER;
import static server.State.obj;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.ApiServer.Call;
import server.ApiServer.Failure;

final class CollectionApi {

    private final State mState;

    CollectionApi(State state) {
        mState = state;
    }

    void register(ApiServer server) {
        server.route("GET", "/collections", USER, this::collections);
        server.route("GET", "/collections/curated", USER, this::curatedCollections);
        server.route("GET", "/collections/curated/{collectionId}", USER,
                call -> curatedView(call, curated(call.var("collectionId"))));
        server.route("POST", "/collections/curated/{collectionId}", USER, this::updateCurated);
        server.route("GET", "/collections/user", USER, this::userCollections);
        server.route("POST", "/collections/user", USER, this::create);
        server.route("GET", "/collections/user/{collectionId}", USER, call -> userView(call, own(call)));
        server.route("POST", "/collections/user/{collectionId}", USER, this::update);
        server.route("DELETE", "/collections/user/{collectionId}", USER, this::delete);
        server.route("POST", "/collections/user/{collectionId}/add-locations", USER, call -> change(call, true));
        server.route("POST", "/collections/user/{collectionId}/delete-locations", USER, call -> change(call, false));
        server.route("POST", "/collections/user/delete-location", USER, this::removeFromMany);
    }

    private JSONObject curatedView(Call call, JSONObject collection) throws JSONException {
        return mState.curatedCollection(collection, call.account, call.number("latitude"), call.number("longitude"));
    }

    private JSONObject userView(Call call, JSONObject collection) throws JSONException {
        return mState.userCollection(collection, call.account, call.number("latitude"), call.number("longitude"));
    }

    private JSONObject curated(String id) {
        JSONObject collection = mState.curated.get(id);
        if (collection == null || collection.optInt("end_days") < 0) {
            throw new Failure(404, "unknown_collection", "This collection is no longer available.");
        }
        return collection;
    }

    private JSONObject own(Call call) {
        JSONObject collection = call.account.collections.get(call.var("collectionId"));
        if (collection == null) {
            throw new Failure(404, "unknown_collection", "This collection was deleted.");
        }
        return collection;
    }

    private List<JSONObject> activeCurated(List<String> ids) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject collection : mState.curated.values()) {
            if (collection.optInt("end_days") >= 0 && (ids.isEmpty() || ids.contains(collection.optString("curated_collection_id")))) {
                result.add(collection);
            }
        }
        return result;
    }

    /** The account's collections, newest first, then the curated ones. */
    private Object collections(Call call) throws JSONException {
        List<JSONObject> all = new ArrayList<>();
        List<JSONObject> own = new ArrayList<>(call.account.collections.values());
        java.util.Collections.reverse(own);
        for (JSONObject collection : own) {
            all.add(userView(call, collection));
        }
        for (JSONObject collection : activeCurated(new ArrayList<>())) {
            all.add(curatedView(call, collection));
        }
        JSONObject result = new JSONObject();
        return result.put("collections", State.array(OfferApi.page(call, all, result)));
    }

    private Object curatedCollections(Call call) throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray list = new JSONArray();
        for (JSONObject collection : OfferApi.page(call, activeCurated(call.csv("ids")), result)) {
            list.put(curatedView(call, collection));
        }
        return result.put("collections", list);
    }

    private Object updateCurated(Call call) throws JSONException {
        JSONObject collection = curated(call.var("collectionId"));
        if (call.optFlag("has_location_reminder") == null) {
            throw new Failure(400, "missing_parameter", "The parameter has_location_reminder is required.");
        }
        if (call.flag("has_location_reminder")) {
            call.account.curatedReminders.add(collection.getString("curated_collection_id"));
        } else {
            call.account.curatedReminders.remove(collection.getString("curated_collection_id"));
        }
        return curatedView(call, collection);
    }

    /** The account's collections (newest first), optionally only those with ids or holding location_id. */
    private Object userCollections(Call call) throws JSONException {
        List<String> ids = call.csv("ids");
        String locationId = call.str("location_id");
        List<JSONObject> chosen = new ArrayList<>();
        for (JSONObject collection : call.account.collections.values()) {
            if ((ids.isEmpty() || ids.contains(collection.getString("user_collection_id")))
                    && (locationId == null || State.contains(collection.getJSONArray("location_ids"), locationId))) {
                chosen.add(0, collection);
            }
        }
        JSONObject result = new JSONObject();
        JSONArray list = new JSONArray();
        for (JSONObject collection : OfferApi.page(call, chosen, result)) {
            list.put(userView(call, collection));
        }
        return result.put("collections", list);
    }

    private String name(Call call) {
        String name = call.require("name").trim();
        if (name.isEmpty() || name.length() > 60) {
            throw new Failure(400, "invalid_name", "Names have 1 to 60 characters.");
        }
        for (JSONObject other : call.account.collections.values()) {
            if (other.optString("name").equalsIgnoreCase(name) && !other.optString("user_collection_id").equals(call.var("collectionId"))) {
                throw new Failure(409, "name_taken", "You already have a collection named " + name + ".");
            }
        }
        return name;
    }

    private Object create(Call call) throws JSONException {
        JSONObject collection = obj("user_collection_id", mState.newId(), "name", name(call),
                "description", call.str("description") != null ? call.str("description") : "",
                "has_location_reminder", call.flag("has_location_reminder") ? 1 : 0,
                "created_at", State.date(java.time.LocalDate.now()), "location_ids", new JSONArray());
        call.account.collections.put(collection.getString("user_collection_id"), collection);
        return userView(call, collection);
    }

    private Object update(Call call) throws JSONException {
        JSONObject collection = own(call);
        if (call.str("name") != null) {
            collection.put("name", name(call));
        }
        if (call.params.containsKey("description")) {
            collection.put("description", call.params.get("description"));
        }
        if (call.optFlag("has_location_reminder") != null) {
            collection.put("has_location_reminder", call.flag("has_location_reminder") ? 1 : 0);
        }
        return userView(call, collection);
    }

    private Object delete(Call call) {
        call.account.collections.remove(own(call).optString("user_collection_id"));
        return new JSONObject();
    }

    /** The locations named by location_ids, else every location of organization_id. */
    private List<String> locationIds(Call call) {
        List<String> ids = call.csv("location_ids");
        String organizationId = call.str("organization_id");
        if (ids.isEmpty() && organizationId != null) {
            for (JSONObject location : mState.locations.values()) {
                if (location.optString("organization_id").equals(organizationId)) {
                    ids.add(location.optString("location_id"));
                }
            }
        }
        if (ids.isEmpty()) {
            throw new Failure(400, "missing_parameter", "Name the locations to change.");
        }
        for (String id : ids) {
            if (!mState.locations.containsKey(id)) {
                throw new Failure(404, "unknown_location", "No such location: " + id + ".");
            }
        }
        return ids;
    }

    private static JSONArray without(JSONArray array, List<String> remove) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (!remove.contains(array.getString(i))) {
                result.put(array.getString(i));
            }
        }
        return result;
    }

    private Object change(Call call, boolean add) throws JSONException {
        JSONObject collection = own(call);
        List<String> ids = locationIds(call);
        JSONArray kept = without(collection.getJSONArray("location_ids"), ids);
        if (add) {
            for (String id : ids) {
                kept.put(id);
            }
        }
        collection.put("location_ids", kept);
        return userView(call, collection);
    }

    private Object removeFromMany(Call call) throws JSONException {
        String locationId = call.require("location_id");
        List<String> ids = call.csv("user_collection_ids");
        if (ids.isEmpty()) {
            throw new Failure(400, "missing_parameter", "The parameter user_collection_ids is required.");
        }
        for (String id : ids) {
            if (!call.account.collections.containsKey(id)) {
                throw new Failure(404, "unknown_collection", "This collection was deleted.");
            }
        }
        for (String id : ids) {
            JSONObject collection = call.account.collections.get(id);
            collection.put("location_ids", without(collection.getJSONArray("location_ids"), List.of(locationId)));
        }
        return new JSONObject();
    }
}
