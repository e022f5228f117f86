package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * All the backend's data, in memory (and, when the server is given a data file, serialised to it
 * after every change). Handlers lock on this object while they read or change it.
 */
final class Store implements Serializable {
    private static final long serialVersionUID = 1L;
    static final SecureRandom RANDOM = new SecureRandom();

    long nextId = 1;
    /** Accounts by lower-cased user name. */
    final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Login sessions by lower-cased login name (an owner or a marketer). */
    final Map<String, List<Session>> sessions = new HashMap<>();
    /** Pending mobile verification codes by mobile number. */
    final Map<String, Code> codes = new HashMap<>();
    /** The last code generated for each mobile (what an SMS would have carried). */
    final Map<String, String> lastCodes = new HashMap<>();
    /** Codes generated per mobile per day: mobile -> "yyyy-MM-dd#count". */
    final Map<String, String> codeSends = new HashMap<>();
    /** Messages for every user: id, title, message, date_time. */
    final List<Map<String, String>> globalMessages = new ArrayList<>();
    final List<Map<String, Object>> faq = new ArrayList<>();
    final List<Map<String, Object>> videos = new ArrayList<>();
    final Map<String, String> contacts = new LinkedHashMap<>();
    final List<Map<String, String>> exceptionReports = new ArrayList<>();
    final List<Map<String, String>> userComments = new ArrayList<>();
    /** Downloadable files under /app/supermarket/files/NAME. */
    final Map<String, byte[]> files = new HashMap<>();
    /** Public invoice / catalog links: token -> "owner\u0001kind\u0001id". */
    final Map<String, String> links = new HashMap<>();

    static final class Account implements Serializable {
        private static final long serialVersionUID = 1L;
        long id;
        String userName, password, name, email = "", mobile = "";
        boolean mobileValid;
        String shopCode;
        String created;
        long imgEditTimeMilli;
        byte[] profileImage;
        // Plan fields as readMyAccount reports them. A fresh account is free: no days of any kind.
        String sku = "";
        int dayEndServer, dayEndLocal, dayEndMarketer, onlineShopDays;
        int marketerCount;
        // Sales cooperation (referral) data: the code to share, bank card for payouts.
        String inviteCode;
        String cardNum = "", cardOwner = "";
        int cardStatus;
        double smsCredit;
        final List<Marketer> marketers = new ArrayList<>();
        final List<Map<String, String>> messages = new ArrayList<>();
        Map<String, String> shopSettings;
        final List<Map<String, String>> comments = new ArrayList<>();
        final List<Map<String, String>> offCodes = new ArrayList<>();
        final List<Map<String, String>> sliders = new ArrayList<>();
        final List<Map<String, String>> payList = new ArrayList<>();
        /** SMS templates by key sell / recive / debt. */
        final Map<String, Map<String, String>> smsDrafts = new HashMap<>();
        final List<Sms> sms = new ArrayList<>();
        /** Sync store: "table\u0001key" -> row, in first-arrival order. */
        final LinkedHashMap<String, SyncRow> rows = new LinkedHashMap<>();
        /** Images sent with sync rows: "table_key.jpg" -> JPEG bytes. */
        final Map<String, byte[]> images = new HashMap<>();
        /** Start time of a multi-part download, by caller ip + lastSyncDate. */
        final Map<String, String> syncSnapshots = new HashMap<>();
    }

    static final class Marketer implements Serializable {
        private static final long serialVersionUID = 1L;
        long id;
        String userName, name, phone, pass, info, permitions, lastSeen = "";
    }

    static final class Session implements Serializable {
        private static final long serialVersionUID = 1L;
        String token, device, ip, lastSeen;
    }

    static final class Code implements Serializable {
        private static final long serialVersionUID = 1L;
        String code;
        long expires;
        int tries;
    }

    static final class Sms implements Serializable {
        private static final long serialVersionUID = 1L;
        long id, personId, docId, sendTime, deliveryTime;
        String text, mobile, key;
        double cost;
        int state;
    }

    static final class SyncRow implements Serializable {
        private static final long serialVersionUID = 1L;
        String table, key, receivedAt;
        LinkedHashMap<String, String> values = new LinkedHashMap<>();

        boolean removed() { return "1".equals(values.get("remove")); }
    }

    /** Who a request's credentials belong to: the owner account, and the marketer when one logged in. */
    record Principal(Account owner, Marketer marketer, String login) {
        boolean isOwner() { return marketer == null; }
    }

    // ---------------------------------------------------------------- lookups

    Account account(String userName) {
        return userName == null ? null : accounts.get(userName.trim().toLowerCase(Locale.ROOT));
    }

    Principal auth(String userName, String password) {
        if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) return null;
        Account a = account(userName);
        if (a != null) return a.password.equals(password) ? new Principal(a, null, a.userName) : null;
        for (Account o : accounts.values())
            for (Marketer m : o.marketers)
                if (m.userName.equalsIgnoreCase(userName.trim()))
                    return m.pass.equals(password) ? new Principal(o, m, m.userName) : null;
        return null;
    }

    /** True when an account or a marketer (other than {@code except}) uses this login name. */
    boolean nameTaken(String userName, Marketer except) {
        if (account(userName) != null) return true;
        for (Account o : accounts.values())
            for (Marketer m : o.marketers)
                if (m != except && m.userName.equalsIgnoreCase(userName)) return true;
        return false;
    }

    /** An account named by user name, shop code or numeric id (image folders). */
    Account accountByFolder(String folder) {
        Account a = account(folder);
        if (a != null) return a;
        for (Account o : accounts.values())
            if (o.shopCode.equals(folder) || Long.toString(o.id).equals(folder)) return o;
        return null;
    }

    List<Session> sessionsOf(String login) {
        return sessions.computeIfAbsent(login.toLowerCase(Locale.ROOT), k -> new ArrayList<>());
    }

    Session session(String login, String token) {
        if (token == null || token.isEmpty()) return null;
        for (Session s : sessionsOf(login)) if (s.token.equals(token)) return s;
        return null;
    }

    // ---------------------------------------------------------------- helpers

    static String now() { return fmt(System.currentTimeMillis()); }

    static String fmt(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    static String today() { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()); }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        sb.append(1 + RANDOM.nextInt(9));
        while (sb.length() < n) sb.append(RANDOM.nextInt(10));
        return sb.toString();
    }

    static boolean validMobile(String m) { return m != null && m.matches("09[0-9]{9}"); }

    static boolean validLogin(String s) { return s != null && s.length() >= 5 && s.matches("[a-zA-Z0-9_]+"); }

    static Map<String, String> row(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    // ---------------------------------------------------------------- persistence

    void save(Path file) throws IOException {
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (OutputStream o = Files.newOutputStream(tmp); ObjectOutputStream out = new ObjectOutputStream(o)) {
            out.writeObject(this);
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    static Store load(Path file) throws IOException {
        try (InputStream i = Files.newInputStream(file); ObjectInputStream in = new ObjectInputStream(i)) {
            return (Store) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    // ---------------------------------------------------------------- seeded server data

    /** The rows the real service keeps in its own tables: FAQ, help videos, contact links, news. */
    void seed() {
        faq.add(Json.obj("question", "چگونه از اطلاعاتم نسخه پشتیبان بگیرم؟",
                "answer", "از منوی تنظیمات، گزینه پشتیبان گیری را بزنید. با اشتراک سرور، اطلاعات به صورت خودکار با سرور همگام می شود.",
                "tags", "پشتیبان همگام سازی #ir.zallemex.supermarket.ActivitySetting"));
        faq.add(Json.obj("question", "چگونه دستگاه های وارد شده به حسابم را ببینم؟",
                "answer", "در صفحه حساب کاربری، بخش نشست ها فهرست دستگاه ها را نشان می دهد و می توانید هر کدام را خارج کنید.",
                "tags", "نشست دستگاه #tools.activity.login.ActivitySessions"));
        faq.add(Json.obj("question", "رمز عبورم را فراموش کرده ام.",
                "answer", "در صفحه ورود، گزینه ارسال کد تایید به شماره موبایل را بزنید؛ با کد تایید، حساب های ثبت شده با آن شماره باز می شوند.",
                "tags", "رمز ورود موبایل"));
        faq.add(Json.obj("question", "پیامک های خودکار چگونه ارسال می شوند؟",
                "answer", "ابتدا شماره موبایل حساب را تایید کنید، سپس در سامانه پیامکی قالب پیامک را ثبت کنید. پس از تایید قالب، پیامک فروش، دریافت و بدهی قابل ارسال است.",
                "tags", "پیامک قالب #tools.sms_panel.ActivitySmsPanel"));
        faq.add(Json.obj("question", "فروشگاه آنلاین را چگونه راه اندازی کنم؟",
                "answer", "در تنظیمات فروشگاه آنلاین، نام، شناسه (حداقل ۵ حرف) و روش ارسال را وارد و ذخیره کنید.",
                "tags", "فروشگاه آنلاین #tools.activity.onlineshop.ActivityOnlineShop"));

        videos.add(Json.obj("link", "https://www.youtube.example/watch?v=getting-started#https://www.aparat.example/v/getting-started",
                "description", "شروع کار با برنامه: تعریف کالا و ثبت اولین فاکتور"));
        videos.add(Json.obj("link", "https://www.instagram.example/p/sync-and-backup#https://www.youtube.example/watch?v=sync-and-backup",
                "description", "همگام سازی با سرور و پشتیبان گیری"));
        videos.add(Json.obj("link", "https://www.aparat.example/v/marketers",
                "description", "تعریف بازاریاب و تعیین دسترسی ها"));

        contacts.put("email", "support@market-app.example");
        contacts.put("website", "https://www.market-app.example");
        contacts.put("whatsapp_direct", "https://wa.me.example/989000000000");
        contacts.put("telegram_direct", "https://t.me.example/market_support");
        contacts.put("telegram_channel", "https://t.me.example/market_channel");
        contacts.put("telegram_channel_afghanestan", "https://t.me.example/market_channel_af");
        contacts.put("instagram", "https://www.instagram.example/market_app");
        contacts.put("google_download_link", "https://play.example/store/apps/details?id=ir.zallemex.supermarket");

        globalMessages.add(row("id", "1", "title", "خوش آمدید",
                "message", "به برنامه مدیریت فروشگاه خوش آمدید. برای راهنما به بخش آموزش ها سر بزنید.",
                "date_time", "2024-01-01 09:00:00"));
        nextId = Math.max(nextId, 2);
    }
}
