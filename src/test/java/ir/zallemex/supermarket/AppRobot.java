package ir.zallemex.supermarket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stubs.server.BackendServer;

/** Drives the program as a person would under Robolectric: starts it from its launcher, follows the screens it opens. */
public final class AppRobot {
    private static BackendServer server;
    private static java.util.Set<Thread> threadsBefore = java.util.Set.of();
    private static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<?>> controllers = new java.util.HashMap<>();

    private AppRobot() {}

    /** The backend replacement on 127.0.0.1, one per test run; the app reaches it through the supermarket.server setting. */
    public static synchronized BackendServer server() {
        if (server == null) server = BackendServer.start(0);
        System.setProperty("supermarket.server", server.baseUrl());
        threadsBefore = java.util.Set.copyOf(Thread.getAllStackTraces().keySet());
        // FileProvider keeps the folders of the first test's app for the whole run; each test has new ones.
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return server;
    }

    /**
     * Robolectric gives each test a new Application but keeps the app's static caches (preferences,
     * database, request queue, sync); a test ends by dropping them, as a new process would.
     */
    public static void reset() {
        // Requests and background work a test started end first, so that none of them writes into the next test.
        try {
            java.lang.reflect.Field field = SupermarketApp.class.getDeclaredField("queue");
            field.setAccessible(true);
            com.android.volley.RequestQueue queue = (com.android.volley.RequestQueue) field.get(null);
            if (queue != null) {
                queue.cancelAll(request -> true);
                queue.stop();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        long end = System.currentTimeMillis() + 10_000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (threadsBefore.contains(thread) || thread == Thread.currentThread() || !runsAppCode(thread)) continue;
            try {
                thread.join(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        for (String name : new String[] {"prefs", "queue", "dbRef", "currencyName", "selectedYear", "syncInstance"}) {
            try {
                java.lang.reflect.Field field = SupermarketApp.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        controllers.clear();
    }

    private static boolean runsAppCode(Thread thread) {
        for (StackTraceElement frame : thread.getStackTrace()) {
            String name = frame.getClassName();
            if (name.startsWith("ir.zallemex.") || name.startsWith("tools.") || name.startsWith("app.")) return true;
        }
        return false;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the manifest's launcher activity as Android does. */
    public static Activity launch() {
        Application app = app();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        String name = launchers.get(0).activityInfo.name;
        try {
            Class<? extends Activity> launcher = Class.forName(name).asSubclass(Activity.class);
            return track(Robolectric.buildActivity(launcher, main.setClassName(app, name)).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError("launcher not in the build: " + name, e);
        }
    }

    /**
     * From the launcher: intro, login screen, sign up of a new account on the backend replacement, then the
     * dashboard, which it returns.
     */
    public static tools.activity.ActivityCounter signUpToDashboard(String userName) {
        server();
        launch();
        next(tools.activity.intro.AppIntroViewPager.class);
        launch();
        tools.activity.ActivityMustLogin mustLogin = next(tools.activity.ActivityMustLogin.class);
        click(mustLogin, mustLogin.getString(R.string.register));
        tools.activity.login.ActivitySignUp signUp = next(tools.activity.login.ActivitySignUp.class);
        signUp.edtName.setText("Shop of " + userName);
        signUp.edtUserName.setText(userName);
        signUp.edtPass1.setText("secret1");
        signUp.edtPass2.setText("secret1");
        signUp.submitSignUp();
        waitUntil(signUp::isFinishing);
        resume(mustLogin);
        return next(tools.activity.ActivityCounter.class);
    }

    /** Taps the dashboard's row with this title and opens the screen it starts. */
    public static <T extends Activity> T openRow(tools.activity.ActivityCounter dashboard, int title, Class<T> screen) {
        click(dashboard, dashboard.getString(title));
        return next(screen);
    }

    /**
     * Writes junk into the database file and starts the program again from its launcher, which opens the
     * corrupt-database screen; returns it once the splash's background work has ended.
     */
    public static tools.activity.ActivityIncorrectDB launchOnJunkDatabase() {
        SupermarketApp.Companion.getDatabase().close();
        SupermarketApp.Companion.setDatabase(null);
        try {
            java.nio.file.Files.writeString(java.nio.file.Path.of(SupermarketApp.Companion.getDbDirectory(), "db.sqlite"), "junk ".repeat(1000));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        launch();
        tools.activity.ActivityIncorrectDB screen = next(tools.activity.ActivityIncorrectDB.class);
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
            .noneMatch(t -> java.util.Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith("tools.BackgroundTask2"))));
        return screen;
    }

    /** Opens the next screen the program started, waiting for it, and checks its class. */
    public static <T extends Activity> T next(Class<T> expected) {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        if (!started[0].getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("started " + started[0].getComponent().getClassName() + ", expected " + expected.getName());
        }
        return track(Robolectric.buildActivity(expected, started[0]).setup());
    }

    private static <T extends Activity> T track(org.robolectric.android.controller.ActivityController<T> controller) {
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Brings a screen back to the front, as when the screen above it closes. */
    public static void resume(Activity activity) {
        controllers.get(activity).pause().resume();
        idle();
    }

    /** Lays a screen out at the configured size, so that lists bind their rows. */
    public static void settle(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 720);
        idle();
    }

    /** Runs the main looper while background work and server answers arrive, until the condition holds (10 s at most). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs what is queued on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The window of the latest dialog. */
    public static View dialogRoot() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Whether the latest dialog is showing with a view of exactly this text. */
    public static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && findByText(dialog.getWindow().getDecorView(), text) != null;
    }

    /** The first column of the query's first row as a number. */
    public static long queryLong(String sql, String... args) {
        try (Cursor cursor = SupermarketApp.Companion.getDatabase().rawQuery(sql, args)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /** The visible view whose text is exactly the given text, or null. */
    public static View findByText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view showing the text, or the nearest clickable view around it. */
    public static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    /** Taps the view showing the text inside the given part of a screen. */
    public static void click(View root, String text) {
        View view = findByText(root, text);
        if (view == null) throw new AssertionError("no view shows \"" + text + "\"");
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }
}
