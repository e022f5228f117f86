package ir.zallemex.supermarket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import tools.activity.ActivityMustLogin;
import tools.activity.intro.AppIntroViewPager;
import tools.activity.login.ActivitySignUp;

/**
 * Starts the program as Android would: the manifest's launcher activity inside the app's Application, then writes
 * a screenshot of the screen it shows to target/start.png. Run: mvn -B test -Dtest=StartIT -Dsurefire.failIfNoSpecifiedTests=false
 * The app's data and the backend replacement's stay in target/start-data between runs, as on a device: the first run
 * shows the intro, later ones the login screen, and once a user is signed up, the dashboard. -Dstart.signUp=<user>
 * signs that user up (password secret1) on the sign-up screen when nobody is logged in; delete target/start-data to
 * start afresh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-mdpi")
public class StartIT {
    private static final File DATA = new File("target/start-data").getAbsoluteFile();

    static {
        DATA.mkdirs();
        System.setProperty("stubs.server.data", new File(DATA, "server.json").getPath());
        AppRobot.server();
    }

    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        copy(new File(DATA, "app").toPath(), app.getDataDir().toPath());
        // the preferences were read when the Application started; they are read again from the restored files
        android.content.Context.class.getMethod("reloadSharedPreferences").invoke(app);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        if (launchers.isEmpty()) {
            System.out.println("START: the manifest declares no launcher activity in the build yet");
            return;
        }
        String name = launchers.get(0).activityInfo.name;
        Class<? extends Activity> launcher;
        try {
            launcher = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("START: the launcher " + name + " is not in the build yet");
            return;
        }
        Activity first = Robolectric.buildActivity(launcher, main.setClassName(app, name)).setup().get();
        ShadowLooper.idleMainLooper();
        Activity shown = follow(first);

        String user = System.getProperty("start.signUp", "");
        if (!user.isEmpty() && shown instanceof AppIntroViewPager) shown = follow(AppRobot.launch());
        if (!user.isEmpty() && shown instanceof ActivityMustLogin) {
            AppRobot.click(shown, shown.getString(R.string.register));
            ActivitySignUp signUp = AppRobot.next(ActivitySignUp.class);
            signUp.edtName.setText("Shop of " + user);
            signUp.edtUserName.setText(user);
            signUp.edtPass1.setText("secret1");
            signUp.edtPass2.setText("secret1");
            signUp.submitSignUp();
            AppRobot.waitUntil(signUp::isFinishing);
            AppRobot.resume(shown);
            shown = follow(shown);
        }

        View root = shown.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File("target/start.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("START: " + name + " opened " + shown.getClass().getName() + ", screenshot " + out.getAbsolutePath());

        // preferences written with apply() reach their files first
        Class.forName("android.app.QueuedWork").getMethod("waitToFinish").invoke(null);
        delete(new File(DATA, "app").toPath());
        copy(app.getDataDir().toPath(), new File(DATA, "app").toPath());
    }

    /** The screen the given one started (the splash routes on its own, after its background work), else itself. */
    private static Activity follow(Activity from) throws ClassNotFoundException {
        long end = System.currentTimeMillis() + 10_000;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) == null
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (next == null) return from;
        return AppRobot.next(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class));
    }

    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void delete(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) Files.delete(file);
        }
    }
}
