package stubs.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * add_to_server.php (rows up, and the two "remove all" actions) and add_to_device.php (rows down
 * since a date, in parts). Rows live per owner, keyed by table and the row's own id column
 * ("&lt;table&gt;_id"; setting rows by setting_key), with the server time they last arrived.
 */
final class SyncHandler implements Http.Handler {
    /** Rows per part of a download. */
    static final int PART_SIZE = 300;
    /** The transaction tables "remove all history" empties (as the app's own clear does). */
    static final Set<String> HISTORY_TABLES = Set.of("buy_sell", "pay_recive", "in_out", "cost", "cheque",
            "deposit", "withdrawal", "back_buy_sell");

    private final Store store;

    SyncHandler(BackendServer server) { this.store = server.store; }

    @Override
    public Http.Reply handle(Http.Req r) {
        return switch (r.action()) {
            case "add_date_to_server" -> receive(r);
            case "add_date_to_device" -> deliver(r);
            case "remove_all_history", "remove_all_data" -> removeAll(r);
            default -> Http.Reply.json(Json.obj("result", "error"));
        };
    }

    /** Checks credentials, shop code and (when sent) the session token; an error answer or null. */
    private Http.Reply refuse(Http.Req r, Store.Principal who) {
        if (who == null) return Http.Reply.json(Json.obj("result", "user_not_found"));
        if (r.has("shop_code") && !who.owner().shopCode.equals(r.p("shop_code")))
            return Http.Reply.json(Json.obj("result", "error_shop_code"));
        if (!r.p("token").isEmpty()) {
            Store.Session s = store.session(who.login(), r.p("token"));
            if (s == null) return Http.Reply.json(Json.obj("result", "error_token"));
            s.lastSeen = Store.now();
        }
        if (!who.isOwner()) who.marketer().lastSeen = Store.now();
        return null;
    }

    private static String keyColumn(String table) { return table.equals("setting") ? "setting_key" : table + "_id"; }

    // ---------------------------------------------------------------- up

    private Http.Reply receive(Http.Req r) {
        Store.Principal who = store.auth(r.any("username", "userName"), r.any("password"));
        Http.Reply no = refuse(r, who);
        if (no != null) return no;
        List<Map<String, Object>> rows = Json.parseObjectArray(r.p("data"));
        if (rows == null) return Http.Reply.json(Json.obj("result", "error"));
        Store.Account a = who.owner();
        String now = Store.now();
        List<Object> answer = new ArrayList<>();
        for (Map<String, Object> in : rows) {
            String table = Json.str(in.get("table"));
            String localId = Json.str(in.get(table + "_id"));
            String key = Json.str(in.get(keyColumn(table)));
            boolean ok = table.matches("[a-z_]+") && !key.isEmpty();
            if (ok) ok = store(a, table, key, in, now);
            Object id = localId.matches("-?[0-9]+") ? (Object) Long.parseLong(localId) : localId;
            answer.add(Json.obj("table", table, "local_id", id, "result", ok ? 1 : 0));
        }
        return Http.Reply.json(answer);
    }

    private boolean store(Store.Account a, String table, String key, Map<String, Object> in, String now) {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : in.entrySet()) {
            if (e.getKey().equals("table") || e.getKey().equals("img")) continue;
            values.put(e.getKey(), unescape(Json.str(e.getValue())));
        }
        byte[] image = null;
        String img = Json.str(in.get("img"));
        if (!img.isEmpty()) {
            image = LoginHandler.decode(img);
            if (image == null) return false;
        }
        String id = table + "\u0001" + key;
        Store.SyncRow row = a.rows.get(id);
        if (row == null) {
            row = new Store.SyncRow();
            row.table = table;
            row.key = key;
            a.rows.put(id, row);
        }
        // the later edit (by the devices' update time) wins; an older one is acknowledged and the
        // stored row is offered again to the devices
        if (row.values.isEmpty() || time(values) >= time(row.values)) row.values = values;
        row.receivedAt = now;
        String file = table + "_" + key + ".jpg";
        if (row.removed()) a.images.remove(file);
        else if (image != null) a.images.put(file, image);
        return true;
    }

    private static long time(Map<String, String> v) {
        try {
            return Long.parseLong(v.getOrDefault("update_time_milli", "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The app escapes tab, CR and LF as \t \r \n before sending; stored text gets them back. */
    static String unescape(String s) {
        if (s.indexOf('\\') < 0) return s;
        return s.replace("\\t", "\t").replace("\\r", "\r").replace("\\n", "\n");
    }

    // ---------------------------------------------------------------- down

    private Http.Reply deliver(Http.Req r) {
        String user = r.any("username", "userName");
        Store.Principal who = store.auth(user, r.any("password"));
        Http.Reply no = refuse(r, who);
        if (no != null) return no;
        Store.Account a = who.owner();
        String since = r.p("lastSyncDate").isEmpty() ? "2022-01-01 00:00:00" : r.p("lastSyncDate");
        int part = (int) Math.max(0, r.num("part", 0));
        // All parts of one download report the time its first part was asked, so rows that change
        // while parts are fetched arrive again next time instead of being skipped.
        String snapKey = r.ip + "|" + who.login() + "|" + since;
        String current = part == 0 ? null : a.syncSnapshots.get(snapKey);
        if (current == null) {
            current = Store.now();
            a.syncSnapshots.put(snapKey, current);
            if (a.syncSnapshots.size() > 50) {
                Iterator<String> it = a.syncSnapshots.keySet().iterator();
                it.next();
                it.remove();
            }
        }
        // rows in first-arrival order: a row edited later keeps its place, new rows come last,
        // so part N never skips a row that part N-1 would have carried
        Map<String, List<Object>> tables = new LinkedHashMap<>();
        int index = 0, from = part * PART_SIZE, to = from + PART_SIZE;
        boolean more = false;
        for (Store.SyncRow row : a.rows.values()) {
            if (row.receivedAt.compareTo(since) < 0) continue;
            if (index >= to) {
                more = true;
                break;
            }
            if (index++ < from) continue;
            Map<String, Object> out = new LinkedHashMap<>();
            String local = row.table.equals("setting") ? row.values.getOrDefault("setting_id", "0") : row.key;
            out.put("local_id", local.matches("-?[0-9]+") ? (Object) Long.parseLong(local) : local);
            out.putAll(row.values);
            tables.computeIfAbsent(row.table, t -> new ArrayList<>()).add(out);
        }
        Map<String, Object> answer = Json.obj("username", user, "current_date", current, "may_be_more_data", more ? 1 : 0);
        answer.putAll(tables);
        if (!more) a.syncSnapshots.remove(snapKey);
        return Http.Reply.json(answer);
    }

    // ---------------------------------------------------------------- remove all

    private Http.Reply removeAll(Http.Req r) {
        Store.Principal who = store.auth(r.any("username", "userName"), r.any("password"));
        if (who == null) return Http.Reply.text("user_not_found");
        if (!who.isOwner()) return Http.Reply.text("error");
        Store.Account a = who.owner();
        if (r.action().equals("remove_all_data")) {
            a.rows.clear();
            a.images.clear();
        } else {
            a.rows.values().removeIf(row -> HISTORY_TABLES.contains(row.table));
            a.images.keySet().removeIf(f -> HISTORY_TABLES.stream().anyMatch(t -> f.startsWith(t + "_")
                    && f.substring(t.length() + 1).matches("[0-9\\-]+\\.jpg")));
        }
        a.syncSnapshots.clear();
        return Http.Reply.text("successful");
    }
}
