/*
 * Replacement of the app's backend, which can't be had: a small working server for the shop
 * app's own requests (accounts and sessions, mobile verification, messages/FAQ/help videos,
 * marketers, online shop settings, SMS panel, sync store with images, invoice and catalog links).
 * It keeps its data in memory, and in the file named by the system property
 * `stubs.server.data` when that is set. Licence, activation, referral, payment and purchase
 * actions always refuse. It binds 127.0.0.1 only and routes by URL path (the app's hosts are
 * placeholders), so point the app's requests at baseUrl() keeping their paths.
 *
 * Start it:
 *   javac -d /tmp/srv $(find stubs/server -name '*.java')
 *   java -cp /tmp/srv [-Dstubs.server.data=/tmp/backend.bin] stubs.server.BackendServer [port]
 * (port defaults to 8080; 0 picks a free one; it prints the base URL and runs until killed).
 * From a test: BackendServer s = BackendServer.start(0); ... s.baseUrl() ... s.stop();
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {
    final Store store;
    private final HttpServer http;
    private static final java.util.concurrent.atomic.AtomicInteger THREADS = new java.util.concurrent.atomic.AtomicInteger();
    private final ExecutorService pool;
    private final Path dataFile;
    private final LoginHandler login;
    private final ActionsHandler actions;
    private final BuyHandler buy = new BuyHandler();
    private final OnlineShopHandler onlineShop;
    private final SmsHandler sms;
    private final SyncHandler sync;
    private final LinksHandler links;

    private BackendServer(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        Store s = null;
        if (dataFile != null && Files.isRegularFile(dataFile)) s = Store.load(dataFile);
        if (s == null) {
            s = new Store();
            s.seed();
        }
        this.store = s;
        login = new LoginHandler(this);
        actions = new ActionsHandler(this);
        onlineShop = new OnlineShopHandler(this);
        sms = new SmsHandler(this);
        sync = new SyncHandler(this);
        links = new LinksHandler(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        pool = Executors.newFixedThreadPool(8, r -> new Thread(r, "backend-" + THREADS.incrementAndGet()));
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        http.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 = any free port). */
    public static BackendServer start(int port) {
        String data = System.getProperty("stubs.server.data");
        try {
            return new BackendServer(port, data == null || data.isBlank() ? null : Path.of(data));
        } catch (IOException e) {
            throw new IllegalStateException("backend replacement could not start: " + e, e);
        }
    }

    /** e.g. "http://127.0.0.1:8080". */
    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer s = start(port);
        System.out.println(s.baseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
    }

    // ------------------------------------------------------------------ routing

    private void exchange(HttpExchange ex) throws IOException {
        Http.Reply reply;
        try {
            Http.Req req = Http.read(ex);
            synchronized (store) {
                reply = route(req);
                if ("POST".equals(req.method) && dataFile != null) store.save(dataFile);
            }
        } catch (RuntimeException e) {
            reply = new Http.Reply(500, "text/plain; charset=utf-8", ("error: " + e).getBytes());
        }
        Http.send(ex, reply);
    }

    /** By path only: the file name at its end, and its folder where two files share a name. */
    Http.Reply route(Http.Req r) {
        String path = r.path;
        String[] parts = path.split("/");
        String file = parts.length == 0 ? "" : parts[parts.length - 1];
        String dir = parts.length >= 2 ? parts[parts.length - 2] : "";
        int userImages = path.indexOf("/login/userImages/");
        if (userImages >= 0) return profileImage(path.substring(userImages + "/login/userImages/".length()));
        int img = path.indexOf("/img/");
        if (img >= 0 && !file.endsWith(".php")) return syncImage(path.substring(img + "/img/".length()));
        if (dir.equals("files") && !file.isEmpty()) {
            byte[] b = store.files.get(file);
            return b == null ? Http.Reply.notFound() : Http.Reply.bytes("application/octet-stream", b);
        }
        switch (file) {
            case "action.php":
                if (dir.equals("login")) return login.handle(r);
                if (dir.equals("online_shop")) return onlineShop.handle(r);
                return Http.Reply.notFound();
            case "actions.php":
                return dir.equals("buy") ? buy.handle(r) : actions.handle(r);
            case "verify_buy_code.php":
                return buy.handle(r);
            case "sms.php":
                return sms.handle(r);
            case "add_to_server.php":
            case "add_to_device.php":
                return sync.handle(r);
            case "invoice.php":
            case "catalog.php":
                return links.handle(r);
            case "API.php":
                return actions.oldApi(r);
            default:
                return Http.Reply.notFound();
        }
    }

    private Http.Reply profileImage(String name) {
        String user = name.endsWith(".jpg") ? name.substring(0, name.length() - 4) : name;
        Store.Account a = store.account(user);
        if (a == null || a.profileImage == null) return Http.Reply.notFound();
        return Http.Reply.bytes("image/jpeg", a.profileImage);
    }

    private Http.Reply syncImage(String rest) {
        int slash = rest.indexOf('/');
        if (slash <= 0) return Http.Reply.notFound();
        Store.Account a = store.accountByFolder(rest.substring(0, slash));
        String name = rest.substring(slash + 1);
        if (!name.endsWith(".jpg")) name = name + ".jpg";
        byte[] b = a == null ? null : a.images.get(name);
        return b == null ? Http.Reply.notFound() : Http.Reply.bytes("image/jpeg", b);
    }

    /** A public link to a synced invoice (buy_sell row) of this account, or null. */
    String invoiceLink(Store.Account a, String buySellId) { return links.invoiceLink(a, buySellId); }

    // ------------------------------------------------------------------ test / operator helpers

    /** The last verification code generated for this mobile (an SMS can't be sent), or null. */
    public String lastCodeFor(String mobile) {
        synchronized (store) { return store.lastCodes.get(mobile); }
    }

    /** True when an account with this user name exists. */
    public boolean hasAccount(String userName) {
        synchronized (store) { return store.account(userName) != null; }
    }

    /** Number of login sessions (devices) of an owner or marketer login. */
    public int sessionCount(String login) {
        synchronized (store) { return store.sessionsOf(login).size(); }
    }

    /** Copies of the sync rows a user's store holds for one table (values as stored). */
    public List<Map<String, String>> syncRows(String userName, String table) {
        synchronized (store) {
            List<Map<String, String>> out = new ArrayList<>();
            Store.Account a = store.account(userName);
            if (a != null)
                for (Store.SyncRow row : a.rows.values())
                    if (row.table.equals(table)) out.add(new LinkedHashMap<>(row.values));
            return out;
        }
    }

    /** A comment left on the online shop's site by a customer (the site is not part of this server). */
    public long addOnlineComment(String userName, long productId, String name, String title, String comment) {
        synchronized (store) {
            Store.Account a = need(userName);
            long id = store.nextId++;
            a.comments.add(Store.row("id", Long.toString(id), "product_id", Long.toString(productId), "name", name,
                    "title", title, "comment", comment, "add_date", Store.now(), "status", "0"));
            return id;
        }
    }

    /** An order paid (payCode) or not (empty payCode) on the online shop's site. */
    public void addOnlineOrder(String userName, long buySellId, double amount, String payCode, String info) {
        synchronized (store) {
            need(userName).payList.add(Store.row("buy_sell_id", Long.toString(buySellId),
                    "amount", Json.write(amount), "add_date", Store.now(), "pay_code", payCode == null ? "" : payCode,
                    "info", info == null ? "" : info));
        }
    }

    /** Operator top-up of SMS panel credit (counted in SMS parts); the app's purchase path stays refused. */
    public void addSmsCredit(String userName, double parts) {
        synchronized (store) { need(userName).smsCredit += parts; }
    }

    /** A message for one user, or for everyone when userName is null. */
    public long addMessage(String userName, String title, String message) {
        synchronized (store) {
            long id = store.nextId++;
            Map<String, String> m = Store.row("id", Long.toString(id), "title", title, "message", message, "date_time", Store.now());
            if (userName == null) store.globalMessages.add(m);
            else need(userName).messages.add(m);
            return id;
        }
    }

    /** A file served at /app/supermarket/files/NAME (e.g. the Excel samples getContactUs links to). */
    public void putFile(String name, byte[] content) {
        synchronized (store) { store.files.put(name, content.clone()); }
    }

    private Store.Account need(String userName) {
        Store.Account a = store.account(userName);
        if (a == null) throw new IllegalArgumentException("no account " + userName);
        return a;
    }

    static String lower(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT); }
}
