package stubs.server;

import java.util.Map;

/**
 * invoice.php and extra/catalog.php: a POST (add_invoice_online / add_catalog_online) answers a
 * public link on this server for an invoice or catalog the user's sync store already holds (plain
 * "error" otherwise); a GET of that link shows the page, built from the synced rows.
 */
final class LinksHandler implements Http.Handler {
    private final BackendServer server;
    private final Store store;

    LinksHandler(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    @Override
    public Http.Reply handle(Http.Req r) {
        boolean invoice = r.path.endsWith("invoice.php");
        if (r.has("link")) return page(r.p("link"), invoice ? "invoice" : "catalog");
        Store.Principal who = store.auth(r.any("username", "userName"), r.any("password"));
        if (who == null) return Http.Reply.text("error");
        String url;
        if (invoice && r.action().equals("add_invoice_online")) url = invoiceLink(who.owner(), r.p("buy_sell_id"));
        else if (!invoice && r.action().equals("add_catalog_online")) url = link(who.owner(), "catalog", r.p("catalog_id"));
        else url = null;
        return Http.Reply.text(url == null ? "error" : url);
    }

    String invoiceLink(Store.Account a, String buySellId) { return link(a, "buy_sell", buySellId); }

    /** The link of a synced, not removed row of table (invoice = buy_sell, catalog); null if none. */
    private String link(Store.Account a, String table, String id) {
        Store.SyncRow row = a.rows.get(table + "\u0001" + id.trim());
        if (row == null || row.removed()) return null;
        String target = BackendServer.lower(a.userName) + "\u0001" + table + "\u0001" + id.trim();
        String token = null;
        for (Map.Entry<String, String> e : store.links.entrySet()) if (e.getValue().equals(target)) token = e.getKey();
        if (token == null) {
            token = Store.token(8);
            store.links.put(token, target);
        }
        String file = table.equals("buy_sell") ? "/app/supermarket/invoice.php" : "/app/supermarket/extra/catalog.php";
        return server.baseUrl() + file + "?link=" + token;
    }

    private Http.Reply page(String token, String kind) {
        String target = store.links.get(token);
        if (target == null) return Http.Reply.notFound();
        String[] t = target.split("\u0001");
        Store.Account a = store.account(t[0]);
        Store.SyncRow row = a == null ? null : a.rows.get(t[1] + "\u0001" + t[2]);
        if (row == null || row.removed() || !(kind.equals("invoice") == t[1].equals("buy_sell"))) return Http.Reply.notFound();
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(Http.escapeHtml(a.name)).append("</title></head><body dir=\"rtl\"><h1>")
                .append(Http.escapeHtml(a.name)).append("</h1>");
        if (t[1].equals("buy_sell")) invoice(h, a, row);
        else catalog(h, a, row);
        return Http.Reply.html(h.append("</body></html>").toString());
    }

    private String v(Store.SyncRow row, String col) { return row == null ? "" : row.values.getOrDefault(col, ""); }

    private Store.SyncRow find(Store.Account a, String table, String id) {
        Store.SyncRow r = a.rows.get(table + "\u0001" + id);
        return r == null || r.removed() ? null : r;
    }

    private void invoice(StringBuilder h, Store.Account a, Store.SyncRow bs) {
        String person = v(find(a, "person", v(bs, "buyer_id")), "name");
        if (person.isEmpty()) person = v(find(a, "person", v(bs, "seller_id")), "name");
        h.append("<p>فاکتور شماره ").append(Http.escapeHtml(v(bs, "invoice_number").isEmpty() ? bs.key : v(bs, "invoice_number")))
                .append(" — ").append(Http.escapeHtml(v(bs, "date_time"))).append("</p>")
                .append("<p>طرف حساب: ").append(Http.escapeHtml(person)).append("</p>")
                .append("<table border=\"1\"><tr><th>شرح</th><th>تعداد</th><th>فی</th><th>تخفیف</th><th>مبلغ</th></tr>");
        for (Store.SyncRow r : a.rows.values()) {
            if (!r.table.equals("in_out") || r.removed() || !bs.key.equals(v(r, "buy_sell_id"))) continue;
            String name = v(r, "name");
            if (name.isEmpty()) name = v(find(a, "product", v(r, "product_id")), "name");
            String qty = v(r, "output").isEmpty() || v(r, "output").equals("0") ? v(r, "input") : v(r, "output");
            h.append("<tr><td>").append(Http.escapeHtml(name)).append("</td><td>").append(Http.escapeHtml(qty))
                    .append(' ').append(Http.escapeHtml(v(r, "unit"))).append("</td><td>").append(Http.escapeHtml(v(r, "fee")))
                    .append("</td><td>").append(Http.escapeHtml(v(r, "off"))).append("</td><td>")
                    .append(Http.escapeHtml(v(r, "price"))).append("</td></tr>");
        }
        h.append("</table><p>تخفیف: ").append(Http.escapeHtml(v(bs, "off"))).append("</p><p>جمع کل: ")
                .append(Http.escapeHtml(v(bs, "amount"))).append("</p>");
        if (!v(bs, "info").isEmpty()) h.append("<p>").append(Http.escapeHtml(v(bs, "info"))).append("</p>");
    }

    private void catalog(StringBuilder h, Store.Account a, Store.SyncRow c) {
        h.append("<h2>").append(Http.escapeHtml(v(c, "title"))).append("</h2><ul>");
        for (String item : v(c, "content").split("#")) {
            String table = item.startsWith("product") ? "product" : item.startsWith("sku") ? "sku" : null;
            if (table == null) continue;
            String id = item.substring(table.length());
            Store.SyncRow p = find(a, table, id);
            if (p == null) continue;
            h.append("<li>");
            if (a.images.containsKey(table + "_" + id + ".jpg"))
                h.append("<img width=\"120\" src=\"").append(server.baseUrl()).append("/app/supermarket/img/")
                        .append(a.id).append('/').append(table).append('_').append(id).append(".jpg\"> ");
            h.append(Http.escapeHtml(v(p, "name"))).append(" — ").append(Http.escapeHtml(v(p, "sell_price")));
            if (!v(p, "unit").isEmpty()) h.append(' ').append(Http.escapeHtml(v(p, "unit")));
            if (!v(p, "online_info").isEmpty()) h.append("<br>").append(Http.escapeHtml(v(p, "online_info")));
            h.append("</li>");
        }
        h.append("</ul>");
    }
}
