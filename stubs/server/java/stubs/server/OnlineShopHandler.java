package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * /app/supermarket/online_shop/action.php: the online shop's settings, customers' comments,
 * off codes, sliders and the list of site orders. Text answers "ok" / "error" / "shop_id_exist",
 * JSON for reads, "" for "nothing stored yet" where the app treats it so.
 */
final class OnlineShopHandler implements Http.Handler {
    static final String[] TEXT_FIELDS = {"name", "shop_id", "address", "phone", "mobile", "info", "rules", "aboute_us",
            "site", "e_nemad", "instagram", "telegram", "whatsapp", "apk_link", "location", "merchant_id", "shegeft_angiz"};

    private final Store store;

    OnlineShopHandler(BackendServer server) { this.store = server.store; }

    @Override
    public Http.Reply handle(Http.Req r) {
        Store.Principal who = store.auth(r.any("username", "userName"), r.any("password"));
        if (who == null) return Http.Reply.text("error");
        Store.Account a = who.owner();
        return switch (r.action()) {
            case "get_settings" -> settings(a);
            case "update_settings" -> updateSettings(a, r);
            case "pay_list" -> payList(a);
            case "get_all_comments" -> comments(a);
            case "update_comment_status" -> commentStatus(a, r);
            case "get_off_code" -> a.offCodes.isEmpty() ? Http.Reply.text("") : Http.Reply.json(a.offCodes);
            case "update_off_code" -> updateOffCodes(a, r);
            case "get_slider" -> a.sliders.isEmpty() ? Http.Reply.text("") : Http.Reply.json(a.sliders);
            case "update_slider" -> updateSliders(a, r);
            default -> Http.Reply.text("error");
        };
    }

    private Http.Reply settings(Store.Account a) {
        Map<String, String> s = a.shopSettings;
        if (s == null) return Http.Reply.text("");
        Map<String, Object> out = new LinkedHashMap<>();
        for (String f : TEXT_FIELDS) out.put(f, s.getOrDefault(f, ""));
        out.put("have_tax", "1".equals(s.get("have_tax")) ? 1 : 0);
        out.put("shipping_static_price", dbl(s.get("shipping_static_price")));
        out.put("shipping_weight_price", dbl(s.get("shipping_weight_price")));
        out.put("currency", (int) dbl(s.getOrDefault("currency", "1")));
        out.put("shipping_type", (int) dbl(s.getOrDefault("shipping_type", "0")));
        out.put("deactive_day", (long) a.onlineShopDays);
        return Http.Reply.json(out);
    }

    static double dbl(String s) {
        try {
            return s == null || s.isBlank() ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Http.Reply updateSettings(Store.Account a, Http.Req r) {
        String shopId = r.p("shop_id").trim();
        if (!shopId.isEmpty() && (shopId.length() < 5 || !shopId.matches("[A-Za-z0-9_\\-]+"))) return Http.Reply.text("error");
        if (!shopId.isEmpty())
            for (Store.Account o : store.accounts.values())
                if (o != a && o.shopSettings != null && shopId.equalsIgnoreCase(o.shopSettings.get("shop_id")))
                    return Http.Reply.text("shop_id_exist");
        Map<String, String> s = a.shopSettings == null ? new LinkedHashMap<>() : a.shopSettings;
        for (String f : TEXT_FIELDS) s.put(f, r.p(f).trim());
        s.put("shop_id", shopId);
        s.put("have_tax", "1".equals(r.p("have_tax")) ? "1" : "0");
        s.put("shipping_static_price", Double.toString(Math.max(0, dbl(r.p("shipping_static_price")))));
        s.put("shipping_weight_price", Double.toString(Math.max(0, dbl(r.p("shipping_weight_price")))));
        if (r.p("currency").matches("[12]")) s.put("currency", r.p("currency"));
        if (r.p("shipping_type").matches("[012]")) s.put("shipping_type", r.p("shipping_type"));
        // keep only well-formed "product<id>" / "sku<id>" entries, each followed by '#'
        StringBuilder picks = new StringBuilder();
        for (String item : r.p("shegeft_angiz").split("#"))
            if (item.matches("(product|sku)[0-9]+")) picks.append(item).append('#');
        s.put("shegeft_angiz", picks.toString());
        a.shopSettings = s;
        return Http.Reply.text("ok");
    }

    private Http.Reply payList(Store.Account a) {
        List<Object> out = new ArrayList<>();
        for (int i = a.payList.size() - 1; i >= 0; i--) {
            Map<String, String> p = a.payList.get(i);
            out.add(Json.obj("buy_sell_id", Long.parseLong(p.get("buy_sell_id")), "amount", dbl(p.get("amount")),
                    "add_date", p.get("add_date"), "pay_code", p.get("pay_code"), "info", p.get("info")));
        }
        return Http.Reply.json(out);
    }

    private Http.Reply comments(Store.Account a) {
        List<Object> out = new ArrayList<>();
        for (int i = a.comments.size() - 1; i >= 0; i--) {
            Map<String, String> c = a.comments.get(i);
            out.add(Json.obj("id", Long.parseLong(c.get("id")), "product_id", Long.parseLong(c.get("product_id")),
                    "name", c.get("name"), "title", c.get("title"), "comment", c.get("comment"),
                    "add_date", c.get("add_date"), "status", Integer.parseInt(c.get("status"))));
        }
        return Http.Reply.json(out);
    }

    private Http.Reply commentStatus(Store.Account a, Http.Req r) {
        String id = r.p("comment_id").trim();
        String status = r.p("status").trim();
        if (!status.matches("[123]")) return Http.Reply.text("error");
        for (Map<String, String> c : a.comments)
            if (c.get("id").equals(id)) {
                if (status.equals("3")) a.comments.remove(c);   // 3 = delete
                else c.put("status", status);                    // 1 = approved, 2 = rejected
                return Http.Reply.text("ok");
            }
        return Http.Reply.text("error");
    }

    private Http.Reply updateOffCodes(Store.Account a, Http.Req r) {
        List<Map<String, Object>> in = Json.parseObjectArray(r.p("off_code"));
        if (in == null) return Http.Reply.text("error");
        List<Map<String, String>> codes = new ArrayList<>();
        for (Map<String, Object> o : in) {
            String code = Json.str(o.get("code")).trim();
            String percent = Json.str(o.get("percent")).trim();
            if (code.isEmpty() && percent.isEmpty()) continue;
            double p = dbl(percent);
            if (code.isEmpty() || !percent.matches("[0-9]+(\\.[0-9]+)?") || p <= 0 || p > 100) return Http.Reply.text("error");
            for (Map<String, String> c : codes) if (c.get("code").equalsIgnoreCase(code)) return Http.Reply.text("error");
            codes.add(Store.row("code", code, "percent", percent));
        }
        a.offCodes.clear();
        a.offCodes.addAll(codes);
        return Http.Reply.text("ok");
    }

    private Http.Reply updateSliders(Store.Account a, Http.Req r) {
        List<Map<String, Object>> in = Json.parseObjectArray(r.p("slider"));
        if (in == null) return Http.Reply.text("error");
        List<Map<String, String>> sliders = new ArrayList<>();
        for (Map<String, Object> o : in) {
            String img = Json.str(o.get("img")).trim();
            String link = Json.str(o.get("link")).trim();
            if (img.isEmpty() && link.isEmpty()) continue;
            if (img.isEmpty()) return Http.Reply.text("error");   // a slide needs its picture
            sliders.add(Store.row("img", img, "link", link));
        }
        a.sliders.clear();
        a.sliders.addAll(sliders);
        return Http.Reply.text("ok");
    }
}
