/*
 * Stand-in replacement of the app's server: client tokens, accounts and sessions, user details,
 * configuration, affiliates and promoters, shares, payments and activation codes, devices and
 * events. Trials and share claims are refused; an activation code works only when a test has put
 * it into State.activationCodes(), and a card is verified or charged only by a State.billing that a
 * test has set (none by default, so every purchase is refused as unpaid).
 */
package server;

import static server.ApiServer.CLIENT;
import static server.ApiServer.NONE;
import static server.ApiServer.USER;
import static server.State.obj;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.ApiServer.Call;
import server.ApiServer.Failure;
import server.State.Account;

final class AccountApi {

    private final State mState;

    AccountApi(State state) {
        mState = state;
    }

    void register(ApiServer server) {
        server.route("POST", "/oauth/access_token", NONE, this::authenticate);
        server.route("POST", "/users", CLIENT, this::registerUser);
        server.route("POST", "/users/login", CLIENT, this::login);
        server.route("POST", "/users/auth/{provider}", CLIENT, this::socialLogin);
        server.route("POST", "/forgot-password", CLIENT, this::forgotPassword);
        server.route("GET", "/users/details", USER, call -> mState.details(call.account));
        server.route("PUT", "/users/details", USER, this::updateDetails);
        server.route("GET", "/config", CLIENT, this::config);
        server.route("GET", "/left-menu", USER, call -> obj("lists", call.account.collections.size()));
        server.route("GET", "/users/cognito_sync_token", USER, this::cognito);
        server.route("POST", "/domain-confirmation", USER, this::domainConfirmation);
        server.route("PUT", "/users/update-market", USER, this::updateMarket);
        server.route("PUT", "/tour", USER, call -> {
            call.account.details.put("show_tour", 0);
            return new JSONObject();
        });
        server.route("POST", "/devices/register", USER, this::registerDevice);
        server.route("GET", "/aws-configs", USER, call -> mState.seed.getJSONObject("aws"));
        server.route("POST", "/events", USER, this::events);
        server.route("GET", "/affiliates", USER, call -> obj("items", new JSONArray().put(affiliate(call.require("affiliate_code")))));
        server.route("POST", "/users/affiliate", USER, this::setAffiliate);
        server.route("POST", "/users/remove-affiliate", USER, this::removeAffiliate);
        server.route("POST", "/users/affiliate-trial", USER, this::claimAffiliateTrial);
        server.route("POST", "/promote-affiliate", USER, this::becomePromoter);
        server.route("GET", "/affiliate-promoters", USER,
                call -> obj("items", new JSONArray().put(promoter(call.require("affiliate_code"), call.require("promoter_code")))));
        server.route("POST", "/promote-affiliate/subpromoter", USER, this::registerSubpromoter);
        server.route("GET", "/affiliate/promotions", USER, this::promoterStatus);
        server.route("POST", "/affiliate-promotions/promote", USER, this::promote);
        server.route("POST", "/shares/channel", USER, this::share);
        server.route("GET", "/shares/stats", USER, this::shareStatus);
        server.route("POST", "/shares/claim/{shareId}", USER, this::claimShare);
        server.route("GET", "/fullaccess/payment-details", USER, call -> paymentDetails(call, call.str("discount_code")));
        server.route("POST", "/fullaccess/payment-details", USER, this::updatePaymentDetails);
        server.route("DELETE", "/fullaccess/payment-details", USER, this::deletePaymentDetails);
        server.route("POST", "/fullaccess/subscription", USER, this::subscribe);
        server.route("GET", "/code/validate", USER, this::validateCode);
        server.route("POST", "/code/unlock", USER, this::unlockCode);
    }

    // ---------------------------------------------------------------------------------------------
    // Client token, accounts, sessions

    private Object authenticate(Call call) throws JSONException {
        if (!"client_credentials".equals(call.str("grant_type"))) {
            throw new Failure(400, "unsupported_grant_type", "Only client_credentials is supported.");
        }
        call.require("client_id");
        call.require("client_secret");
        String token = mState.newToken();
        mState.clientTokens.put(token, System.currentTimeMillis() + State.CLIENT_TOKEN_SECONDS * 1000);
        return obj("access_token", token, "token_type", "bearer", "expires_in", (int) State.CLIENT_TOKEN_SECONDS,
                "timestamp", System.currentTimeMillis());
    }

    private Object registerUser(Call call) throws JSONException {
        String email = call.require("email").trim().toLowerCase(Locale.US);
        String password = call.require("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Failure(400, "invalid_email", "Please enter a valid e-mail address.");
        }
        if (password.length() < 6) {
            throw new Failure(400, "invalid_password", "Passwords need at least 6 characters.");
        }
        if (mState.account(email) != null) {
            throw new Failure(409, "email_taken", "An account with this e-mail already exists.");
        }
        String code = call.str("code");
        JSONObject codeSpec = code != null ? activationCode(code) : null;
        JSONObject details = new JSONObject(mState.seed.getJSONObject("user_defaults").toString());
        String nickname = call.str("nickname");
        details.put("email", email).put("nickname", nickname != null ? nickname : email.substring(0, email.indexOf('@')));
        details.put("current_market_id", mState.marketCenterNear(call.number("latitude"), call.number("longitude")).getInt("market_id"));
        Account account = new State.Account(Integer.parseInt(mState.newId()), details);
        account.password = password;
        mState.accounts.put(email, account);
        JSONObject celebration = codeSpec != null ? applyCode(account, code, codeSpec) : welcome(account);
        JSONObject body = mState.session(account);
        body.put("celebration", celebration);
        return ApiServer.json(201, body);
    }

    /** A new account's celebration: the free offers that are open to it now, and what they save. */
    private JSONObject welcome(Account account) throws JSONException {
        int added = 0;
        double potential = 0;
        for (JSONObject coupon : mState.coupons.values()) {
            if (mState.active(coupon) && mState.isFree(coupon)) {
                added++;
                potential += coupon.optDouble("estimated_saving", 0);
            }
        }
        return obj("type", "coupon_unlock", "title", "Welcome, " + account.details.optString("nickname"),
                "subtitle", "Your free offers are ready", "button", "Start saving", "label_savings_potential", "Savings potential",
                "savings_potential", State.round(potential), "label_coupons_added", "Offers added", "coupons_added", added);
    }

    private Object login(Call call) throws JSONException {
        Account account = mState.account(call.require("email").trim());
        if (account == null || !account.password.equals(call.require("password"))) {
            throw new Failure(403, "invalid_credentials", "The e-mail or password is incorrect.");
        }
        return mState.session(account);
    }

    /** Provider tokens can't be checked without the provider, so no social sign-in passes. */
    private Object socialLogin(Call call) {
        String provider = call.var("provider");
        if (!provider.equals("facebook") && !provider.equals("google") && !provider.equals("apple")) {
            throw new Failure(404, "not_found", "No such sign-in provider.");
        }
        throw new Failure(403, "social_login_unverified",
                "Sign-in with " + Character.toUpperCase(provider.charAt(0)) + provider.substring(1) + " could not be verified.");
    }

    private Object forgotPassword(Call call) throws JSONException {
        Account account = mState.account(call.require("email").trim());
        if (account == null) {
            throw new Failure(404, "unknown_email", "No account uses this e-mail address.");
        }
        return obj("message", "We sent instructions to reset your password to " + account.email() + ".");
    }

    private Object updateDetails(Call call) throws JSONException {
        JSONObject details = call.account.details;
        String email = call.str("email");
        if (email != null && !email.equalsIgnoreCase(call.account.email())) {
            email = email.trim().toLowerCase(Locale.US);
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Failure(400, "invalid_email", "Please enter a valid e-mail address.");
            }
            if (mState.account(email) != null) {
                throw new Failure(409, "email_taken", "An account with this e-mail already exists.");
            }
            mState.accounts.remove(call.account.email());
            mState.accounts.put(email, call.account);
            details.put("email", email);
        }
        if (call.str("nickname") != null) {
            details.put("nickname", call.str("nickname"));
        }
        for (String flag : new String[] {"alert_new_coupons", "alert_cool_suggestions", "alert_market_change", "alert_trial_claim",
                "alert_promoter_received_purchase", "alert_subscription_reminders", "favorite_expiration_alert"}) {
            if (call.optFlag(flag) != null) {
                details.put(flag, call.flag(flag) ? 1 : 0);
            }
        }
        if (call.optFlag("is_notifications_active") != null) {
            details.put("os_alert_status", call.flag("is_notifications_active") ? 1 : 0);
        }
        setRange(call, "alert_favorite_location", "alert_favorite_location", 0, 2);
        setRange(call, "expiration_alert_days", "expiration_alert_days", 0, 60);
        setRange(call, "notification_time_hours", "notification_time_hours", 0, 23);
        setRange(call, "notification_time_minutes", "notification_time_minutes", 0, 59);
        setRange(call, "device_radius", "market_radius", 1, 100);
        String store = call.str("primary_grocery_store");
        if (store != null) {
            JSONObject location = mState.locations.get(store);
            if (location == null || mState.organizations.get(location.optString("organization_id")).optInt("grocery") != 1) {
                throw new Failure(400, "invalid_grocery_store", "That location is not a grocery store.");
            }
            details.put("primary_grocery_store", store);
        }
        return mState.details(call.account);
    }

    private static void setRange(Call call, String key, String into, int min, int max) throws JSONException {
        if (call.str(key) != null) {
            int value = call.integer(key, min);
            if (value < min || value > max) {
                throw new Failure(400, "invalid_parameter", key + " must be between " + min + " and " + max + ".");
            }
            call.account.details.put(into, value);
        }
    }

    private Object config(Call call) throws JSONException {
        JSONArray items = new JSONArray();
        JSONObject configs = mState.seed.getJSONObject("configs");
        for (String key : configs.keySet()) {
            items.put(obj("key", key, "value", configs.getString(key)));
        }
        return obj("config", items);
    }

    private Object cognito(Call call) throws JSONException {
        if (call.account.identityId == null) {
            String pool = mState.seed.getJSONObject("aws").getJSONObject("cognito").getString("identity_pool_id");
            call.account.identityId = pool.substring(0, pool.indexOf(':') + 1) + mState.newToken().substring(0, 32);
        }
        return obj("identity_id", call.account.identityId, "cognito_sync_token", mState.newToken(), "ttl", 3600);
    }

    private Object domainConfirmation(Call call) throws JSONException {
        call.account.domainConfirmations++;
        call.account.details.put("check_your_domain_confirmation_email_show_screen", 0);
        return ApiServer.status(204);
    }

    private Object updateMarket(Call call) throws JSONException {
        JSONObject market = mState.markets.get(call.require("market_id"));
        if (market == null) {
            throw new Failure(404, "unknown_market", "No such market.");
        }
        String centerId = call.str("market_center_id");
        if (centerId != null) {
            boolean found = false;
            for (JSONObject center : State.list(mState.seed.getJSONArray("market_centers"))) {
                found |= center.optString("id").equals(centerId) && center.optString("market_id").equals(market.getString("id"));
            }
            if (!found) {
                throw new Failure(404, "unknown_market_center", "No such market center in this market.");
            }
        }
        call.account.details.put("current_market_id", Integer.parseInt(market.getString("id")));
        return new JSONObject();
    }

    private Object registerDevice(Call call) throws JSONException {
        String pushId = call.require("push_id");
        call.account.pushIds.put(call.require("device_id"), pushId);
        return obj("user_id", String.valueOf(call.account.id), "push_token", pushId,
                "cognito_device_id", call.require("device_id"));
    }

    private Object events(Call call) throws JSONException {
        JSONArray events = call.json.optJSONArray("events");
        if (events == null || events.length() == 0) {
            throw new Failure(400, "missing_parameter", "No events were sent.");
        }
        for (JSONObject event : State.list(events)) {
            if (!event.has("type_id")) {
                throw new Failure(400, "invalid_event", "Each event needs a type_id.");
            }
        }
        for (JSONObject event : State.list(events)) {
            mState.events.add(event.put("user_id", call.account.id));
        }
        return ApiServer.json(201, obj("events_count", events.length()));
    }

    // ---------------------------------------------------------------------------------------------
    // Affiliates and promoters

    private JSONObject affiliateRecord(String code) throws JSONException {
        for (JSONObject affiliate : State.list(mState.seed.getJSONArray("affiliates"))) {
            if (affiliate.getString("code").equalsIgnoreCase(code)) {
                return affiliate;
            }
        }
        throw new Failure(404, "unknown_affiliate", "No group uses the code " + code + ".");
    }

    private JSONObject affiliate(String code) throws JSONException {
        JSONObject result = new JSONObject(affiliateRecord(code).toString());
        result.remove("trial_days");
        return result;
    }

    private List<JSONObject> promoters() throws JSONException {
        List<JSONObject> result = new ArrayList<>(State.list(mState.seed.getJSONArray("promoters")));
        result.addAll(mState.userPromoters.values());
        return result;
    }

    private JSONObject promoter(String affiliateCode, String promoterCode) throws JSONException {
        for (JSONObject promoter : promoters()) {
            if (promoter.getString("code").equalsIgnoreCase(promoterCode)
                    && promoter.getString("affiliate_code").equalsIgnoreCase(affiliateCode)) {
                return obj("id", promoter.getInt("id"), "code", promoter.getString("code"), "name", promoter.getString("name"),
                        "affiliate", affiliate(affiliateCode));
            }
        }
        throw new Failure(404, "unknown_promoter", "No promoter uses the code " + promoterCode + ".");
    }

    private Object setAffiliate(Call call) throws JSONException {
        JSONObject record = affiliateRecord(call.require("affiliate_code"));
        JSONObject affiliate = affiliate(record.getString("code"));
        String promoterCode = call.str("promoter_code");
        JSONObject promoter = promoterCode != null ? promoter(record.getString("code"), promoterCode) : null;
        call.account.details.put("affiliate", affiliate);
        call.account.details.remove("benefiting_promoter");
        if (promoter != null) {
            call.account.details.put("benefiting_promoter", promoter);
        }
        return obj("trial_days", call.account.fullAccess() ? 0 : record.optInt("trial_days"), "name", record.getString("name"));
    }

    private Object removeAffiliate(Call call) {
        call.account.details.remove("affiliate");
        call.account.details.remove("benefiting_promoter");
        return new JSONObject();
    }

    private Object claimAffiliateTrial(Call call) {
        if (!call.account.details.has("affiliate")) {
            throw new Failure(400, "no_affiliate", "Choose a group first.");
        }
        throw new Failure(403, "trial_unavailable", "No full-access trial is available for this account.");
    }

    private JSONObject newPromoter(Call call, String code, String name, JSONObject affiliate) throws JSONException {
        if (call.account.details.has("promoter")) {
            throw new Failure(409, "already_promoter", "You are already a promoter.");
        }
        for (JSONObject promoter : promoters()) {
            if (promoter.getString("code").equalsIgnoreCase(code)) {
                throw new Failure(409, "code_taken", "The code " + code + " is taken.");
            }
        }
        int id = Integer.parseInt(mState.newId());
        mState.userPromoters.put(code, obj("id", id, "code", code, "name", name, "affiliate_code", affiliate.getString("code"),
                "account_id", call.account.id));
        JSONObject promoter = obj("id", id, "code", code, "name", name, "affiliate", affiliate);
        call.account.details.put("promoter", promoter);
        return promoter;
    }

    private Object becomePromoter(Call call) throws JSONException {
        JSONObject affiliate = call.account.details.optJSONObject("affiliate");
        if (affiliate == null) {
            throw new Failure(400, "no_affiliate", "Choose a group first.");
        }
        String code = call.require("code").trim();
        if (!code.matches("[A-Za-z0-9]{3,20}")) {
            throw new Failure(400, "invalid_code", "Codes have 3 to 20 letters or digits.");
        }
        newPromoter(call, code.toUpperCase(Locale.US), call.require("name"), affiliate);
        return new JSONObject();
    }

    private Object registerSubpromoter(Call call) throws JSONException {
        JSONObject benefiting = call.account.details.optJSONObject("benefiting_promoter");
        if (benefiting == null) {
            throw new Failure(400, "no_promoter", "Support a promoter first.");
        }
        newPromoter(call, benefiting.getString("code") + call.account.id, call.account.details.optString("nickname"),
                benefiting.getJSONObject("affiliate"));
        return new JSONObject();
    }

    /** Sales credited to a promoter: its supporters who hold paid full access, at their market's price. */
    private double sales(String promoterCode) throws JSONException {
        double total = 0;
        for (Account account : mState.accounts.values()) {
            JSONObject benefiting = account.details.optJSONObject("benefiting_promoter");
            if (benefiting != null && benefiting.optString("code").equalsIgnoreCase(promoterCode)
                    && account.details.optString("account_type").equals("fullaccess-paid")) {
                total += market(account, Double.NaN, Double.NaN).getDouble("full_access_price");
            }
        }
        return total;
    }

    private Object promoterStatus(Call call) throws JSONException {
        JSONObject affiliate = call.account.details.optJSONObject("affiliate");
        if (affiliate == null) {
            throw new Failure(404, "no_affiliate", "You don't support a group yet.");
        }
        JSONObject promoter = call.account.details.optJSONObject("promoter");
        List<JSONObject> ranking = new ArrayList<>();
        for (JSONObject other : promoters()) {
            if (other.getString("affiliate_code").equalsIgnoreCase(affiliate.getString("code"))) {
                ranking.add(obj("name", other.getString("name"), "amount", sales(other.getString("code"))));
            }
        }
        ranking.sort((a, b) -> Double.compare(b.optDouble("amount"), a.optDouble("amount")));
        JSONArray leaders = new JSONArray();
        for (int i = 0; i < ranking.size(); i++) {
            leaders.put(ranking.get(i).put("index", i + 1));
        }
        String link = mState.seed.getJSONObject("configs").getString("short_url_root") + "/" + affiliate.getString("code")
                + (promoter != null ? "/" + promoter.getString("code") : "");
        JSONObject statistics = obj("promotions_sent", obj("label", "Promotions sent", "value", call.account.promotions.size()),
                "total_sales", obj("label", "Total sales", "value", promoter != null ? sales(promoter.getString("code")) : 0.0));
        return obj("affiliate", affiliate, "promoter", promoter, "statistics", statistics,
                "leaderboard", obj("title", "Top promoters for " + affiliate.getString("name"), "items", leaders),
                "promote", obj("button_label", "Promote", "instructions", "Share your link with friends and family.",
                        "message", "Support " + affiliate.getString("name") + " when you get full access: " + link),
                "become_promoter", obj("button_label", "Become a promoter",
                        "instructions", "Pick a name and code, then share your own link."));
    }

    private Object promote(Call call) throws JSONException {
        if (call.account.details.optJSONObject("affiliate") == null) {
            throw new Failure(400, "no_affiliate", "Choose a group first.");
        }
        call.account.promotions.add(obj("channel", call.require("channel"), "time", System.currentTimeMillis()));
        return ApiServer.json(201, new JSONObject());
    }

    // ---------------------------------------------------------------------------------------------
    // Shares

    private Object share(Call call) throws JSONException {
        String couponId = call.str("coupon_id");
        if (couponId != null && !mState.coupons.containsKey(couponId)) {
            throw new Failure(404, "unknown_coupon", "No such coupon.");
        }
        call.account.shares.add(obj("channel", call.require("channel"), "coupon_id", couponId));
        return ApiServer.json(201, new JSONObject());
    }

    private Object shareStatus(Call call) throws JSONException {
        String couponId = call.str("coupon_id");
        int posts = 0;
        for (JSONObject share : call.account.shares) {
            posts += couponId == null || couponId.equals(share.optString("coupon_id")) ? 1 : 0;
        }
        String url = mState.details(call.account).optString("sharing_url_fa_trial");
        JSONObject labels = obj("title", "Give full access", "header", "Share a free trial with friends",
                "give_trial_button", "Give a trial", "share_options", "Share with", "trials_given", "Trials given",
                "trials_claimed", "Trials claimed", "bonus_days", "Bonus days", "share_subject", "A gift for you",
                "share_message", "Try local offers with me: " + url);
        // Claims are refused by this server (see claimShare), so none are ever counted.
        return obj("posts_count", posts, "claims_count", 0, "bonus_days_count", 0, "labels", labels);
    }

    private Object claimShare(Call call) {
        String shareId = call.var("shareId");
        Account sharer = null;
        for (Account account : mState.accounts.values()) {
            sharer = String.valueOf(account.id).equals(shareId) ? account : sharer;
        }
        if (sharer == null) {
            throw new Failure(404, "unknown_share", "This share link is not valid.");
        }
        if (sharer == call.account) {
            throw new Failure(400, "own_share", "You can't claim your own share.");
        }
        throw new Failure(403, "trial_unavailable", "No full-access trial is available for this account.");
    }

    // ---------------------------------------------------------------------------------------------
    // Payments and activation codes

    private JSONObject market(Account account, double latitude, double longitude) throws JSONException {
        String id = account.details.optString("current_market_id", "");
        if (!mState.markets.containsKey(id)) {
            id = mState.marketCenterNear(latitude, longitude).getString("market_id");
        }
        return mState.markets.get(id);
    }

    private JSONObject paymentDetails(Call call, String discountCode) throws JSONException {
        Account account = call.account;
        JSONObject market = market(account, call.number("latitude"), call.number("longitude"));
        double price = market.getDouble("full_access_price");
        double discount = 0;
        String discountDescription = null;
        if (discountCode != null) {
            JSONObject spec = mState.seed.getJSONObject("discount_codes").optJSONObject(discountCode.toUpperCase(Locale.US));
            if (spec == null) {
                Failure failure = new Failure(400, "invalid_discount_code", "The code " + discountCode + " is not valid.");
                failure.param = "discount_code";
                throw failure;
            }
            discount = Math.min(price, spec.getDouble("amount"));
            discountDescription = spec.getString("description");
        }
        double tax = State.round((price - discount) * market.getDouble("tax_rate"));
        int marketCoupons = 0, allCoupons = 0, refill = 0;
        for (JSONObject coupon : mState.coupons.values()) {
            boolean inMarket = false;
            for (JSONObject location : mState.couponLocations(coupon)) {
                inMarket |= location.optString("market_id").equals(market.getString("id"));
            }
            if (mState.active(coupon) && inMarket) {
                allCoupons++;
                marketCoupons += mState.isFree(coupon) ? 0 : 1;
            }
        }
        for (JSONObject redemption : account.redemptions) {
            refill += mState.isFree(mState.coupons.get(redemption.getString("coupon_id"))) ? 0 : 1;
        }
        String end = account.fullAccess() ? account.details.optString("full_access_end_date", null) : null;
        LocalDate from = end != null && LocalDate.parse(end).isAfter(mState.today) ? LocalDate.parse(end) : mState.today;
        JSONObject affiliate = account.details.optJSONObject("affiliate");
        JSONObject promoter = account.details.optJSONObject("benefiting_promoter");
        JSONObject card = account.cardToken != null && mState.billing != null ? mState.billing.card(account.cardToken) : null;
        return obj("user_email", account.email(), "full_access_description", "Full access for one year in " + market.getString("name"),
                "full_access_price", price, "full_access_end_date", end, "discount_description", discountDescription,
                "discount_amount", discount, "tax_description", "Sales tax", "tax_amount", tax,
                "total_price", State.money(price - discount + tax), "market_name", market.getString("name"),
                "market_coupons", String.valueOf(marketCoupons), "total_coupons_description", "offers in " + market.getString("name"),
                "total_coupons", String.valueOf(allCoupons), "auto_renewal", account.autoRenewal ? 1 : 0, "auto_renew_warning", 1,
                "new_full_access_end_date", State.date(from.plusYears(1)), "refill_coupon_count", refill,
                "affiliate", affiliate, "benefiting_promoter", promoter,
                "purchase_benefits", affiliate != null ? affiliate.optString("credit_description") : null,
                "purchase_attributed_to", promoter != null ? promoter.optString("name")
                        : affiliate != null ? affiliate.optString("name") : null)
                .put("credit_card_last_four_digits", card != null ? card.optString("last4", null) : null)
                .put("credit_card_expiration_month", card != null ? card.optInt("exp_month") : 0)
                .put("credit_card_expiration_year", card != null ? card.optInt("exp_year") : 0);
    }

    /** The card behind a token as billing knows it, or a 402 failure when billing can't verify it. */
    private JSONObject card(String cardToken) {
        JSONObject card = mState.billing != null ? mState.billing.card(cardToken) : null;
        if (card == null) {
            throw new Failure(402, "card_declined", "This card could not be verified. You have not been charged.");
        }
        return card;
    }

    private Object updatePaymentDetails(Call call) throws JSONException {
        String token = call.str("card_token");
        Boolean autoRenewal = call.optFlag("auto_renewal");
        if (token == null && autoRenewal == null) {
            throw new Failure(400, "missing_parameter", "Send a card or an auto-renewal choice.");
        }
        if (token != null) {
            card(token);
            call.account.cardToken = token;
        }
        if (autoRenewal != null) {
            call.account.autoRenewal = autoRenewal;
        }
        return paymentDetails(call, null);
    }

    private Object deletePaymentDetails(Call call) {
        call.account.cardToken = null;
        call.account.autoRenewal = false;
        return new JSONObject();
    }

    /**
     * Charges a year of full access to the given card (or the card on file) through billing; with
     * no billing here every subscription is refused as unpaid. A paid year starts at the current
     * end date, or today.
     */
    private Object subscribe(Call call) throws JSONException {
        Account account = call.account;
        String token = call.str("card_token") != null ? call.str("card_token") : account.cardToken;
        if (token == null) {
            throw new Failure(400, "card_required", "Please add a card.");
        }
        card(token);
        JSONObject details = paymentDetails(call, call.str("discount_code"));
        double total = State.round(details.getDouble("full_access_price") - details.getDouble("discount_amount") + details.getDouble("tax_amount"));
        if (!mState.billing.charge(token, total)) {
            throw new Failure(402, "payment_declined", "The payment could not be completed. You have not been charged.");
        }
        account.cardToken = token;
        account.details.put("account_type", "fullaccess-paid");
        account.details.put("full_access_end_date", details.getString("new_full_access_end_date"));
        return ApiServer.json(201, obj("celebration", null, "redirect_deep_link", null));
    }

    /** The code's spec from the state, or a 404 / 409 failure. */
    private JSONObject activationCode(String code) {
        JSONObject spec = mState.activationCodes.optJSONObject(code.trim());
        if (spec == null) {
            throw new Failure(404, "invalid_code", "This code is not valid.");
        }
        if (mState.consumedCodes.contains(code.trim())) {
            throw new Failure(409, "code_used", "This code has already been used.");
        }
        return spec;
    }

    private Object validateCode(Call call) throws JSONException {
        JSONObject spec = activationCode(call.require("code"));
        return obj("confirmation_required", spec.optInt("confirmation_required"),
                "confirmation_message", spec.optString("confirmation_message", null));
    }

    private Object unlockCode(Call call) throws JSONException {
        String code = call.require("code");
        JSONObject celebration = applyCode(call.account, code, activationCode(code));
        return ApiServer.json(201, obj("celebration", celebration, "redirect_deep_link", mState.activationCodes
                .getJSONObject(code.trim()).optString("redirect_deep_link", null)));
    }

    private JSONObject applyCode(Account account, String code, JSONObject spec) throws JSONException {
        String current = account.fullAccess() ? account.details.optString("full_access_end_date", "") : "";
        LocalDate from = current.isEmpty() ? mState.today : LocalDate.parse(current);
        LocalDate until = from.plusDays(spec.optInt("days", 365));
        account.details.put("account_type", spec.optString("account_type", "fullaccess-paid"));
        account.details.put("full_access_end_date", State.date(until));
        mState.consumedCodes.add(code.trim());
        int added = 0;
        double potential = 0;
        for (JSONObject coupon : mState.coupons.values()) {
            if (mState.active(coupon) && !mState.isFree(coupon)) {
                added++;
                potential += coupon.optDouble("estimated_saving", 0);
            }
        }
        return obj("type", "coupon_unlock", "title", "Full access unlocked", "subtitle", "Every offer is yours until " + until,
                "button", "Start saving", "label_savings_potential", "Savings potential", "savings_potential", State.round(potential),
                "label_coupons_added", "Offers added", "coupons_added", added);
    }
}
