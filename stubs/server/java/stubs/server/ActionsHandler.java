/*
 * Answers the shop app's general actions.php requests and the older API.php. handle picks a method
 * by the request's action name, and any name not listed gets the text "error". Methods that need a
 * login go through auth, and the owner-only ones also turn away marketer logins by checking
 * isOwner. Reports, comments, card details and marketer records are changed in place in the shared
 * Store. BackendServer calls these handlers while holding the store's lock, and saves the store
 * after each POST when a data file is set.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * /app/supermarket/actions.php (contact links, FAQ, help videos, messages, sales cooperation,
 * marketers, price lists, error reports, user comments) and the old /API.php.
 */
final class ActionsHandler implements Http.Handler {
    /** Least commission balance that may be withdrawn (toman), shown by the sales cooperation screen. */
    static final long MIN_WITHDRAW = 500_000;

    private final BackendServer server;
    private final Store store;

    ActionsHandler(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    @Override
    public Http.Reply handle(Http.Req r) {
        // Dispatch uses the action name alone, matched exactly and case-sensitively.
        return switch (r.action()) {
            case "getContactUs" -> contact(r);
            case "exeption" -> exceptionReport(r);
            case "faq" -> Http.Reply.json(store.faq);
            case "getEducationVideos" -> Http.Reply.json(store.videos);
            // Both names give the same list, and neither changes any stored state.
            case "readMessages", "checkMessages" -> messages(r);
            case "user_comment" -> userComment(r);
            case "readTransactions" -> transactions(r);
            case "applyCardInfo" -> applyCard(r);
            // a payout is a payment: always refused
            case "askWithraw" -> Http.Reply.text("error");
            case "readMyMarketer" -> myMarketers(r);
            case "readMarketer" -> readMarketer(r);
            case "updateMarketer" -> updateMarketer(r);
            // price lists of things that can't be bought here: 0 = "not possible now"
            case "marketer_price" -> Http.Reply.json(Json.obj("price", 0));
            // Keys come in plain and _desk variants for the periods 1, 2 and 8. Every value is
            // fixed here, not read from the store.
            case "prices_api2" -> Http.Reply.json(Json.obj("silver1", 0, "gold1", 0, "silver2", 0, "gold2", 0,
                    "silver8", 0, "gold8", 0, "silver1_desk", 0, "gold1_desk", 0, "silver2_desk", 0, "gold2_desk", 0,
                    "silver8_desk", 0, "gold8_desk", 0, "vip", -1, "invent_off", 0, "card2card", "",
                    "gold_marketer_off", "0_0_0"));
            case "prices_api_afghanestan" -> Http.Reply.json(Json.obj("silver1", 0, "gold1", 0, "silver2", 0,
                    "gold2", 0, "silver8", 0, "gold8", 0));
            // activation codes bought by an agent: none can be bought here
            case "get_buyed_codes" -> Http.Reply.text("null");
            default -> Http.Reply.text("error");
        };
    }

    /**
     * Reads the login name under either parameter spelling via r.any. Callers treat a null result
     * as a failed login.
     */
    private Store.Principal auth(Http.Req r) {
        return store.auth(r.any("userName", "username"), r.any("password"));
    }

    // ---------------------------------------------------------------- plain server data

    private Http.Reply contact(Http.Req r) {
        String key = r.p("key");
        // Excel sample files are files of this server (404 until one is put there with putFile).
        if (key.equals("productExcelFileNew") || key.equals("personExcelFileNew") || key.equals("customerExcelFile"))
            return Http.Reply.text(server.baseUrl() + "/app/supermarket/files/" + key + ".xls");
        // Other keys are looked up in store.contacts, and an unknown key answers an empty body
        // rather than "error".
        String v = store.contacts.get(key);
        return Http.Reply.text(v == null ? "" : v);
    }

    private Http.Reply exceptionReport(Http.Req r) {
        // No login is checked here; the name is stored as sent.
        store.exceptionReports.add(Store.row("error", r.p("error"), "username", r.any("username", "userName"),
                "date_time", Store.now()));
        while (store.exceptionReports.size() > 500) store.exceptionReports.remove(0);
        return Http.Reply.text("ok");
    }

    private Http.Reply userComment(Http.Req r) {
        // Only a blank description is refused. Name, contact and user name may be empty, and no
        // login is checked.
        if (r.p("description").isBlank()) return Http.Reply.text("error");
        store.userComments.add(Store.row("name", r.p("name"), "user_contact", r.p("user_contact"),
                "description", r.p("description"), "user_name", r.p("user_name"), "date_time", Store.now()));
        return Http.Reply.text("successful");
    }

    /** Everyone's messages plus the user's own, newest first. */
    private Http.Reply messages(Http.Req r) {
        // Copies the global list, so adding the user's messages and sorting leave
        // store.globalMessages as it was.
        List<Map<String, String>> all = new ArrayList<>(store.globalMessages);
        Store.Principal who = auth(r);
        // Without a valid login only the global messages are returned.
        if (who != null) all.addAll(who.owner().messages);
        // Orders by date_time compared as text, descending, so the order follows the string form
        // that Store.now() writes.
        all.sort((a, b) -> b.get("date_time").compareTo(a.get("date_time")));
        List<Object> out = new ArrayList<>();
        for (Map<String, String> m : all)
            out.add(Json.obj("id", Long.parseLong(m.get("id")), "title", m.get("title"), "message", m.get("message"),
                    "date_time", m.get("date_time")));
        return Http.Reply.json(out);
    }

    // ---------------------------------------------------------------- sales cooperation

    private Http.Reply transactions(Http.Req r) {
        Store.Principal who = auth(r);
        // Marketer logins are refused, so only the account owner sees commissions and card
        // details.
        if (who == null || !who.isOwner()) return Http.Reply.text("error");
        Store.Account a = who.owner();
        // Commissions come from referred purchases, which this server never accepts: none exist.
        return Http.Reply.json(Json.obj("transactions", new ArrayList<>(), "allCash", 0, "min_withdraw_money", MIN_WITHDRAW,
                "inventCode", a.inviteCode, "subUsers", 0,
                "card_info", Json.obj("card_num", a.cardNum, "owner_name", a.cardOwner, "is_accept", a.cardStatus)));
    }

    private Http.Reply applyCard(Http.Req r) {
        Store.Principal who = auth(r);
        // Dashes and spaces are removed before the check, so "1234-5678 9012 3456" becomes
        // 1234567890123456 (16 digits) and passes. Any other character or length fails the
        // pattern.
        String card = r.p("cardNum").replace("-", "").replace(" ", "");
        String name = r.p("name").trim();
        // The name is trimmed first, so it needs at least four characters once leading and
        // trailing spaces are gone. Every failure, including a bad login, gives the same "error".
        if (who == null || !who.isOwner() || !card.matches("[0-9]{16}") || name.length() < 4) return Http.Reply.text("error");
        Store.Account a = who.owner();
        // Overwrites any earlier card, and cardStatus returns to 1 whatever it was before.
        a.cardNum = card;
        a.cardOwner = name;
        a.cardStatus = 1;   // sent, waiting for a check nobody here makes
        return Http.Reply.text("ok");
    }

    // ---------------------------------------------------------------- marketers

    private Http.Reply myMarketers(Http.Req r) {
        Store.Principal who = auth(r);
        if (who == null || !who.isOwner()) return Http.Reply.text("error");
        Store.Account a = who.owner();
        List<Object> arr = new ArrayList<>();
        for (Store.Marketer m : a.marketers)
            arr.add(Json.obj("id", m.id, "name", m.name, "marketer_username", m.userName, "last_seen", m.lastSeen));
        // max is the marketer limit that updateMarketer enforces when adding one. The array
        // carries no passwords or permissions.
        return Http.Reply.json(Json.obj("max", a.marketerCount, "array", arr));
    }

    /**
     * Searches only this account's marketers, so an id belonging to another account gives null.
     */
    private Store.Marketer find(Store.Account a, long id) {
        for (Store.Marketer m : a.marketers) if (m.id == id) return m;
        return null;
    }

    private Http.Reply readMarketer(Http.Req r) {
        Store.Principal who = auth(r);
        if (who == null) return Http.Reply.text("error");
        // The second argument is num's default; with it a missing marketer_id becomes -1.
        Store.Marketer m = find(who.owner(), r.num("marketer_id", -1));
        // a marketer may read only its own record; the owner reads all of them
        if (m == null || (!who.isOwner() && who.marketer() != m)) return Http.Reply.text("error");
        // The reply includes the stored password, and the permissions as the JSON text that
        // updateMarketer wrote.
        return Http.Reply.json(Json.obj("marketer_id", m.id, "marketer_username", m.userName, "marketer_name", m.name,
                "marketer_phone", m.phone, "pass", m.pass, "info", m.info, "permitions", m.permitions,
                "last_seen", m.lastSeen));
    }

    private Http.Reply updateMarketer(Http.Req r) {
        Store.Principal who = auth(r);
        if (who == null || !who.isOwner()) return Http.Reply.text("error");
        Store.Account a = who.owner();
        long id = r.num("marketer_id", -1);
        // Id 0 means create a new marketer. Any other id must name one of this account's
        // marketers, else "error"; a missing id gives -1 and so also "error".
        Store.Marketer m = id == 0 ? null : find(a, id);
        if (id != 0 && m == null) return Http.Reply.text("error");
        String user = r.p("marketer_username").trim();
        String name = r.p("marketer_name").trim();
        String pass = r.p("marketer_pass");
        // The password is checked untrimmed and needs at least 5 characters. The name needs at
        // least 3 characters after trimming.
        if (!Store.validLogin(user) || pass.length() < 5 || name.length() < 3) return Http.Reply.text("error");
        Object perms;
        try {
            // A parse failure is refused here, and the next check also refuses any JSON value that
            // is not an object, such as an array or a number.
            perms = Json.parse(r.p("permitions"));
        } catch (IllegalArgumentException e) {
            return Http.Reply.text("error");
        }
        if (!(perms instanceof Map)) return Http.Reply.text("error");
        // This runs before the limit check, so a taken name gives userNameExist even when the
        // account is full.
        if (store.nameTaken(user, m)) return Http.Reply.text("userNameExist");
        if (m == null) {
            // The limit applies only to new marketers. With marketerCount 3 and three marketers,
            // id 0 gets "max", while editing one of them still goes through.
            if (a.marketers.size() >= a.marketerCount) return Http.Reply.text("max");
            m = new Store.Marketer();
            // Draws from the store-wide counter that BackendServer also uses for message and
            // comment ids.
            m.id = store.nextId++;
            a.marketers.add(m);
        } else if (!m.userName.equalsIgnoreCase(user) || !m.pass.equals(pass)) {
            // new login name or password: the marketer's open sessions end
            store.sessionsOf(m.userName).clear();
        }
        // Fields are written only after every check has passed, so a refused request leaves the
        // marketer unchanged.
        m.userName = user;
        m.name = name;
        m.phone = r.p("marketer_phone");
        m.pass = pass;
        m.info = r.p("info");
        // Permissions are stored as re-serialized by Json.write, not as the raw text that was
        // sent.
        m.permitions = Json.write(perms);
        return Http.Reply.text("ok");
    }

    // ---------------------------------------------------------------- old /API.php

    /** The older app's API.php: work=del_customer_history drops a customer's buy/pay rows. */
    Http.Reply oldApi(Http.Req r) {
        // Only work=del_customer_history is handled; any other value gets "error".
        if (!r.p("work").equals("del_customer_history")) return Http.Reply.text("error");
        Store.Principal who = auth(r);
        // The sent shop_code must match the account's shop code, on top of the login check.
        if (who == null || !who.owner().shopCode.equals(r.p("shop_code"))) return Http.Reply.text("error");
        String customer = r.p("customer_id");
        // Without this check, an empty id would match, and delete, every buy or pay row whose
        // customer_id is empty.
        if (customer.isEmpty()) return Http.Reply.text("error");
        // Removing through the values view takes the rows out of the account's map itself. Rows of
        // other tables or other customers stay.
        who.owner().rows.values().removeIf(row ->
                (row.table.equals("customer_buy") || row.table.equals("customer_pay"))
                        && customer.equals(row.values.get("customer_id")));
        return Http.Reply.text("successful");
    }
}
