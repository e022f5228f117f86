package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * sms.php (both /app/supermarket/sms.php and /app/shop/sms.php): the SMS panel's templates
 * (drafts), sends, the sent list and one send's details. No SMS gateway exists here: a send is
 * checked, priced and stored as queued (deliveryState 0), and that is what the list shows.
 */
final class SmsHandler implements Http.Handler {
    static final int MAX_LENGTH = 35;
    static final int PAGE = 20;
    static final String SELL_BODY = "فاکتور شما به مبلغ [مبلغ] ثبت شد.";
    static final String RECIVE_BODY = "مبلغ [مبلغ] از شما دریافت شد.";
    static final String DEBT_BODY = "مانده حساب شما [مانده] می باشد.";

    private final BackendServer server;
    private final Store store;

    SmsHandler(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    @Override
    public Http.Reply handle(Http.Req r) {
        Store.Principal who = store.auth(r.any("username", "userName"), r.any("password"));
        if (who == null) return Http.Reply.text("error");
        Store.Account a = who.owner();
        return switch (r.action()) {
            case "get_sms_panel_draft" -> drafts(a);
            case "set_sms_panel_draft" -> who.isOwner() ? saveDrafts(a, r) : Http.Reply.text("error");
            case "send_sms" -> send(a, r);
            case "sms_list" -> list(a, r);
            case "check_sms" -> check(a, r);
            default -> Http.Reply.text("error");
        };
    }

    // ---------------------------------------------------------------- templates

    private Http.Reply drafts(Store.Account a) {
        Map<String, Object> out = Json.obj("max_lenght", MAX_LENGTH, "sell_body", SELL_BODY,
                "recive_body", RECIVE_BODY, "debt_body", DEBT_BODY);
        for (String key : new String[]{"sell", "recive", "debt"}) {
            Map<String, String> d = a.smsDrafts.get(key);
            Map<String, Object> section = new LinkedHashMap<>();
            if (d != null) {
                section.put("header", d.get("header"));
                section.put("footer", d.get("footer"));
                section.put("is_valid", d.get("is_valid"));
                section.put("message", d.get("message"));
                if (key.equals("sell")) section.put("attach_link", "1".equals(d.get("attach_link")) ? 1 : 0);
                if (!key.equals("debt")) section.put("attach_debt", d.get("attach_debt"));
            }
            out.put(key, section);
        }
        return Http.Reply.json(out);
    }

    private Http.Reply saveDrafts(Store.Account a, Http.Req r) {
        if (!a.mobileValid) return Http.Reply.text("phone_number_not_verified");
        saveDraft(a, "sell", r.p("sell_header"), r.p("sell_footer"), r.p("debt_in_sell"), r.p("attach_link"));
        saveDraft(a, "recive", r.p("recive_header"), r.p("recive_footer"), r.p("debt_in_recive"), "0");
        saveDraft(a, "debt", r.p("debt_header"), r.p("debt_footer"), "0", "0");
        List<String> rejected = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> e : a.smsDrafts.entrySet())
            if ("0".equals(e.getValue().get("is_valid"))) rejected.add(e.getKey() + ": " + e.getValue().get("message"));
        return Http.Reply.json(Json.obj("result", "successful", "message", String.join("\n", rejected)));
    }

    /** Stores one template and reviews it at once: it is approved unless too long or carrying a link. */
    private void saveDraft(Store.Account a, String key, String header, String footer, String attachDebt, String attachLink) {
        header = header.trim();
        footer = footer.trim();
        if (header.isEmpty() && footer.isEmpty()) {
            a.smsDrafts.remove(key);
            return;
        }
        String problem = "";
        if (header.length() > MAX_LENGTH || footer.length() > MAX_LENGTH)
            problem = "سرتیتر و پانویس حداکثر " + MAX_LENGTH + " حرف است.";
        else if ((header + " " + footer).toLowerCase().matches("(?s).*(https?://|www\\.|\\.ir\\b|\\.com\\b).*"))
            problem = "قالب پیامک نباید پیوند داشته باشد.";
        a.smsDrafts.put(key, Store.row("header", header, "footer", footer, "is_valid", problem.isEmpty() ? "1" : "0",
                "message", problem, "attach_debt", "1".equals(attachDebt) ? "1" : "0",
                "attach_link", "1".equals(attachLink) ? "1" : "0"));
    }

    // ---------------------------------------------------------------- sending

    private Http.Reply send(Store.Account a, Http.Req r) {
        String key = r.p("key");
        if (!key.equals("sell") && !key.equals("recive") && !key.equals("debt")) return Http.Reply.text("error");
        Map<String, String> d = a.smsDrafts.get(key);
        if (d == null) return Http.Reply.text("draft_not_init");
        if (!"1".equals(d.get("is_valid"))) return Http.Reply.text("draft_not_valid");
        String mobile = r.p("mobile").replace(" ", "");
        if (!Store.validMobile(mobile)) return Http.Reply.text("error");
        String price = r.p("price").trim();
        String debt = r.p("debt").trim();
        String body = switch (key) {
            case "sell" -> SELL_BODY.replace("[مبلغ]", price);
            case "recive" -> RECIVE_BODY.replace("[مبلغ]", price);
            default -> DEBT_BODY.replace("[مانده]", debt);
        };
        StringBuilder text = new StringBuilder(d.get("header")).append('\n').append(body);
        if (!key.equals("debt") && "1".equals(d.get("attach_debt")) && !debt.isEmpty())
            text.append('\n').append("مانده حساب: ").append(debt);
        if (key.equals("sell") && "1".equals(d.get("attach_link"))) {
            String link = server.invoiceLink(a, r.p("doc_id"));
            if (link != null) text.append('\n').append(link);
        }
        if (!d.get("footer").isEmpty()) text.append('\n').append(d.get("footer"));
        double cost = parts(text.toString());
        if (a.smsCredit < cost) return Http.Reply.text("no_credit");
        a.smsCredit -= cost;
        Store.Sms s = new Store.Sms();
        s.id = store.nextId++;
        s.text = text.toString();
        s.mobile = mobile;
        s.key = key;
        s.cost = cost;
        s.personId = r.num("person_id", 0);
        s.docId = r.num("doc_id", 0);
        s.sendTime = System.currentTimeMillis() / 1000;
        s.state = 0;
        a.sms.add(s);
        return Http.Reply.json(Json.obj("result", "successful", "messageId", s.id,
                "message", "پیامک در صف ارسال قرار گرفت."));
    }

    /** SMS parts: 70 UCS-2 characters in one part, 67 per part when split. */
    static double parts(String text) {
        int n = text.length();
        return n <= 70 ? 1 : Math.ceil(n / 67.0);
    }

    private Http.Reply list(Store.Account a, Http.Req r) {
        int part = (int) Math.max(0, r.num("part", 0));
        List<Object> arr = new ArrayList<>();
        int from = a.sms.size() - 1 - part * PAGE;
        for (int i = from; i >= 0 && i > from - PAGE; i--) {
            Store.Sms s = a.sms.get(i);
            arr.add(Json.obj("messageId", s.id, "messageText", s.text, "mobile", s.mobile, "draft_key", s.key,
                    "cost", s.cost, "sendDateTime", s.sendTime, "deliveryDateTime", s.deliveryTime,
                    "deliveryState", s.state, "person_id", s.personId));
        }
        return Http.Reply.json(Json.obj("remining_sms", a.smsCredit, "array", arr));
    }

    private Http.Reply check(Store.Account a, Http.Req r) {
        long id = r.num("messageId", -1);
        for (Store.Sms s : a.sms)
            if (s.id == id)
                return Http.Reply.json(Json.obj("messageText", s.text, "sendDateTime", s.sendTime,
                        "deliveryDateTime", s.deliveryTime, "deliveryState", s.state == 0 ? "در صف ارسال" : "تحویل شده",
                        "cost", s.cost));
        return Http.Reply.text("error");
    }
}
