package stubs.server;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * /app/supermarket/login/action.php: sign up, log in (owner or marketer), sessions, account read
 * and edit, mobile verification codes. Answers follow the app's listeners: JSON {"massage": ...}
 * for log-in and sign-up, plain text for edit, JSON {"result": ...} for code checks.
 */
final class LoginHandler implements Http.Handler {
    /** Devices one login may hold at once; the next log-in gets "login_to_many". */
    static final int MAX_SESSIONS = Integer.getInteger("stubs.server.maxSessions", 3);
    /** Marketers a free account may define (readMyMarketer's "max"). */
    static final int FREE_MARKETERS = Integer.getInteger("stubs.server.freeMarketers", 1);
    static final int CODE_TTL_SECONDS = 600;
    static final int CODES_PER_DAY = 5;

    private final Store store;

    LoginHandler(BackendServer server) {
        this.store = server.store;
    }

    @Override
    public Http.Reply handle(Http.Req r) {
        return switch (r.action()) {
            case "signIn", "logIn" -> signIn(r);
            case "add_user" -> addUser(r);
            case "readMyAccount" -> readMyAccount(r);
            case "edit" -> edit(r);
            case "readSessions" -> readSessions(r);
            case "removeSession" -> removeSession(r);
            case "removeAllSessions" -> removeAllSessions(r);
            case "sendVerifyCodeToMobile" -> sendVerifyCode(r);
            case "sendCodeToServerForCheck" -> checkLoginCode(r);
            case "getMobileNumAddCode" -> mobileAndCode(r);
            case "checkCode" -> checkAccountCode(r);
            case "resetPasword" -> resetPassword(r);
            default -> Http.Reply.text("error");
        };
    }

    private Store.Principal auth(Http.Req r) {
        return store.auth(r.any("userName", "username"), r.any("password", "pass"));
    }

    // ---------------------------------------------------------------- log in / sign up

    private Http.Reply signIn(Http.Req r) {
        String user = r.any("userName", "username");
        // the current app sends "password", the older one "pass"
        String pass = r.has("password") ? r.p("password") : r.p("pass");
        Store.Principal who = store.auth(user, pass);
        if (who == null) return Http.Reply.json(Json.obj("massage", "logInError"));
        String device = r.any("device_model", "imei", "device_IMEI");
        Store.Session s = openSession(who.login(), device, r.ip);
        if (s == null)
            return Http.Reply.json(Json.obj("massage", "login_to_many", "massage_to_show",
                    "این حساب روی " + MAX_SESSIONS + " دستگاه باز است. برای ورود، نشست های دیگر را حذف کنید."));
        Store.Account a = who.owner();
        Map<String, Object> out = Json.obj("massage", who.isOwner() ? "logInSuccessful" : "log_as_marketer",
                "shop_code", a.shopCode, "shop_name", a.name, "token", s.token, "user_id", a.id);
        if (!who.isOwner()) {
            who.marketer().lastSeen = Store.now();
            out.put("permitions", who.marketer().permitions);
        }
        return Http.Reply.json(out);
    }

    /**
     * A new session, or the one this device (same model and address) already holds; null when the
     * login already has MAX_SESSIONS other devices.
     */
    Store.Session openSession(String login, String device, String ip) {
        List<Store.Session> list = store.sessionsOf(login);
        for (Store.Session s : list)
            if (s.device.equals(device) && s.ip.equals(ip)) {
                s.lastSeen = Store.now();
                return s;
            }
        if (list.size() >= MAX_SESSIONS) return null;
        Store.Session s = new Store.Session();
        s.token = Store.token(16);
        s.device = device;
        s.ip = ip;
        s.lastSeen = Store.now();
        list.add(s);
        return s;
    }

    private Http.Reply addUser(Http.Req r) {
        String user = r.p("userName").trim();
        String pass = r.p("pass");
        String name = r.p("name").trim();
        if (!Store.validLogin(user) || pass.length() < 5 || name.isEmpty())
            return Http.Reply.json(Json.obj("massage", "errorInServer"));
        if (store.nameTaken(user, null)) return Http.Reply.json(Json.obj("massage", "userNameExist"));
        Store.Account a = new Store.Account();
        a.id = store.nextId++;
        a.userName = user;
        a.password = pass;
        a.name = name;
        a.email = r.p("email");
        a.mobile = r.p("mobile").replace(" ", "");
        a.created = Store.now();
        a.shopCode = newShopCode();
        a.inviteCode = newInviteCode();
        a.marketerCount = FREE_MARKETERS;
        if (!r.p("base64string").isEmpty()) {
            byte[] img = decode(r.p("base64string"));
            if (img != null) {
                a.profileImage = img;
                a.imgEditTimeMilli = System.currentTimeMillis();
            }
        }
        a.messages.add(Store.row("id", Long.toString(store.nextId++), "title", "حساب شما ساخته شد",
                "message", "حساب " + user + " با کد فروشگاه " + a.shopCode + " ساخته شد.", "date_time", a.created));
        store.accounts.put(BackendServer.lower(user), a);
        Store.Session s = openSession(user, r.any("device_model", "device_IMEI", "imei"), r.ip);
        return Http.Reply.json(Json.obj("massage", "signInSuccessful", "shop_code", a.shopCode,
                "token", s == null ? "" : s.token, "user_id", a.id));
    }

    private String newShopCode() {
        while (true) {
            String c = Store.digits(8);
            boolean used = false;
            for (Store.Account a : store.accounts.values()) used |= a.shopCode.equals(c);
            if (!used) return c;
        }
    }

    private String newInviteCode() {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) sb.append(abc.charAt(Store.RANDOM.nextInt(abc.length())));
            boolean used = false;
            for (Store.Account a : store.accounts.values()) used |= sb.toString().equals(a.inviteCode);
            if (!used) return sb.toString();
        }
    }

    static byte[] decode(String base64) {
        try {
            return Base64.getMimeDecoder().decode(base64.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- account

    private Http.Reply readMyAccount(Http.Req r) {
        Store.Principal who = auth(r);
        if (who == null) return Http.Reply.text("error");
        Store.Account a = who.owner();
        Map<String, Object> out;
        if (who.isOwner()) {
            out = Json.obj("name", a.name, "userName", a.userName, "password", a.password, "email", a.email,
                    "mobile", a.mobile, "mobile_valid", a.mobileValid ? 1 : 0);
        } else {
            Store.Marketer m = who.marketer();
            out = Json.obj("name", m.name, "userName", m.userName, "password", m.pass, "email", "",
                    "mobile", m.phone, "mobile_valid", 0, "permitions", m.permitions);
        }
        out.put("sku", a.sku);
        out.put("shop_code", a.shopCode);
        out.put("shop_name", a.name);
        out.put("day_end_local", a.dayEndLocal);
        out.put("day_end_server", a.dayEndServer);
        out.put("day_end_marketer", who.isOwner() ? a.dayEndMarketer : a.dayEndServer);
        out.put("imgEditTimeMilli", a.imgEditTimeMilli);
        out.put("user_id", a.id);
        return Http.Reply.json(out);
    }

    private Http.Reply edit(Http.Req r) {
        // The current app authenticates with "password" (stored) and sends the new one as "pass";
        // the old app sends no current password at all, so it can't be allowed to change anything.
        Store.Principal who = store.auth(r.p("userName"), r.p("password"));
        if (who == null || !who.isOwner()) return Http.Reply.text("userNotExist");
        String newPass = r.p("pass");
        String name = r.p("name").trim();
        if (newPass.length() < 5 || name.isEmpty()) return Http.Reply.text("errorInServer");
        Store.Account a = who.owner();
        String mobile = r.p("mobile").replace(" ", "");
        if (!mobile.equals(a.mobile)) a.mobileValid = false;
        a.mobile = mobile;
        a.name = name;
        a.email = r.p("email");
        a.password = newPass;
        if (!r.p("base64string").isEmpty()) {
            byte[] img = decode(r.p("base64string"));
            if (img == null) return Http.Reply.text("errorInServer");
            a.profileImage = img;
            a.imgEditTimeMilli = System.currentTimeMillis();
        }
        return Http.Reply.text("editSuccessful");
    }

    private Http.Reply resetPassword(Http.Req r) {
        Store.Account a = store.account(r.p("userName"));
        if (a == null) return Http.Reply.json(Json.obj("result", "user_not_found"));
        return Http.Reply.json(Json.obj("result", "error", "message",
                "این سرور ایمیل یا پیامک نمی فرستد. از ورود با کد تایید شماره موبایل استفاده کنید."));
    }

    // ---------------------------------------------------------------- sessions

    private Http.Reply readSessions(Http.Req r) {
        Store.Principal who = auth(r);
        if (who == null) return Http.Reply.text("error");
        String current = r.p("token");
        List<Object> out = new ArrayList<>();
        for (Store.Session s : store.sessionsOf(who.login()))
            out.add(Json.obj("token", s.token, "device_model", s.device, "last_seen", s.lastSeen, "ip", s.ip,
                    "current_device", s.token.equals(current) ? 1 : 0));
        return Http.Reply.json(out);
    }

    private Http.Reply removeSession(Http.Req r) {
        Store.Principal who = auth(r);
        if (who == null) return Http.Reply.text("error");
        String t = r.p("tokenForRemove");
        boolean removed = store.sessionsOf(who.login()).removeIf(s -> s.token.equals(t));
        return Http.Reply.text(removed ? "ok" : "error");
    }

    private Http.Reply removeAllSessions(Http.Req r) {
        Store.Principal who = auth(r);
        if (who == null) return Http.Reply.json(Json.obj("result", "user_pass_not_found", "message", ""));
        store.sessionsOf(who.login()).clear();
        return Http.Reply.json(Json.obj("result", "ok", "message", ""));
    }

    // ---------------------------------------------------------------- mobile codes

    /** Generates a code for the mobile unless today's allowance is used up; null then. */
    private String newCode(String mobile) {
        String today = Store.today();
        String sends = store.codeSends.get(mobile);
        int count = sends != null && sends.startsWith(today + "#") ? Integer.parseInt(sends.substring(today.length() + 1)) : 0;
        if (count >= CODES_PER_DAY) return null;
        store.codeSends.put(mobile, today + "#" + (count + 1));
        Store.Code c = new Store.Code();
        c.code = Store.digits(6);
        c.expires = System.currentTimeMillis() + CODE_TTL_SECONDS * 1000L;
        store.codes.put(mobile, c);
        store.lastCodes.put(mobile, c.code);
        return c.code;
    }

    /** True when code is the live code of that mobile; a used or expired code is dropped. */
    private boolean takeCode(String mobile, String code) {
        Store.Code c = store.codes.get(mobile);
        if (c == null) return false;
        if (System.currentTimeMillis() > c.expires || c.tries >= 5) {
            store.codes.remove(mobile);
            return false;
        }
        if (!c.code.equals(code.trim())) {
            c.tries++;
            return false;
        }
        store.codes.remove(mobile);
        return true;
    }

    private List<Store.Account> accountsWithMobile(String mobile) {
        List<Store.Account> out = new ArrayList<>();
        for (Store.Account a : store.accounts.values()) if (a.mobile.equals(mobile)) out.add(a);
        return out;
    }

    private Http.Reply sendVerifyCode(Http.Req r) {
        String mobile = r.p("mobile").replace(" ", "");
        if (!Store.validMobile(mobile))
            return Http.Reply.json(Json.obj("remaining", 0, "message", "شماره موبایل معتبر نیست."));
        if (accountsWithMobile(mobile).isEmpty())
            return Http.Reply.json(Json.obj("remaining", 0, "message", "حسابی با این شماره موبایل ثبت نشده است."));
        if (newCode(mobile) == null)
            return Http.Reply.json(Json.obj("remaining", 0, "message", "تعداد درخواست کد امروز به پایان رسیده است."));
        // remaining = seconds the code stays valid
        return Http.Reply.json(Json.obj("remaining", CODE_TTL_SECONDS, "message", "کد تایید ارسال شد."));
    }

    private Http.Reply checkLoginCode(Http.Req r) {
        String mobile = r.p("mobile").replace(" ", "");
        if (!takeCode(mobile, r.p("code")))
            return Http.Reply.json(Json.obj("result", "error", "message", "کد وارد شده صحیح نیست یا منقضی شده است."));
        List<Object> accounts = new ArrayList<>();
        for (Store.Account a : accountsWithMobile(mobile)) {
            a.mobileValid = true;   // the code proved the number belongs to the caller
            accounts.add(Json.obj("user_name", a.userName, "pass", a.password));
        }
        return Http.Reply.json(Json.obj("result", "successful", "message", "", "accounts", accounts));
    }

    private Http.Reply mobileAndCode(Http.Req r) {
        Store.Principal who = auth(r);
        if (who == null || !who.isOwner()) return Http.Reply.text("error");
        Store.Account a = who.owner();
        if (!a.mobileValid && Store.validMobile(a.mobile)) {
            Store.Code live = store.codes.get(a.mobile);
            if (live == null || System.currentTimeMillis() > live.expires) newCode(a.mobile);
        }
        return Http.Reply.json(Json.obj("mobile", a.mobile, "mobile_valid", a.mobileValid ? 1 : 0));
    }

    private Http.Reply checkAccountCode(Http.Req r) {
        Store.Principal who = auth(r);
        if (who == null || !who.isOwner()) return Http.Reply.text("error");
        Store.Account a = who.owner();
        String mobile = r.p("mobile").replace(" ", "");
        if (!mobile.equals(a.mobile))
            return Http.Reply.json(Json.obj("result", "error", "message", "شماره موبایل با حساب یکسان نیست."));
        if (!takeCode(mobile, r.p("code")))
            return Http.Reply.json(Json.obj("result", "error", "message", "کد وارد شده صحیح نیست یا منقضی شده است."));
        a.mobileValid = true;
        return Http.Reply.json(Json.obj("result", "successful", "message", ""));
    }
}
