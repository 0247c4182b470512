package free.vpn.unblock.proxy.vpnmonster;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import co.mellevel.lib.host.AppProcess;
import co.mellevel.lib.vip.ApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import free.vpn.unblock.proxy.vpnmonster.activity.AgreePrivacyActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a launch, run with {@code mvn -B test -Dtest=Start}: the Application from the
 * manifest (Robolectric creates it; AppProcess grants its permissions and creates its providers),
 * then the manifest's launcher activity, then each activity it starts, as Android would, with the
 * API stand-in (stubs/apiserver, its servers.txt) as the app's API server. On this first run the
 * consent shows; the user accepts it, and the app goes on to the
 * main screen, with the splash, then the status screen. Each screen is written to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppProcess.start(app);
        ApiStandIn api = new ApiStandIn(ApiStandIn.appSignature(),
                Files.readAllLines(Paths.get("stubs/apiserver/servers.txt")).toArray(new String[0]));
        ApiStandIn.setMetaData("api_servers", api.url);
        // Animations run on the main looper's clock, which run() moves on in step with real time.
        ShadowChoreographer.setPaused(true);
        try {
            Activity shown = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            screenshot(shown, "1-");
            if (shown instanceof AgreePrivacyActivity) {
                System.out.println("the user accepts the privacy policy");
                shown.findViewById(R.id.tv_accept).performClick();
                shown = launch(shadowOf(shown).getNextStartedActivity());
                screenshot(shown, "2-");
                View splash = shown.findViewById(R.id.layout_splash);
                for (int i = 0; i < 1000 && splash.getVisibility() == View.VISIBLE; i++) {
                    run(10);
                }
                run(1000);
                screenshot(shown, "3-");
            }
        } finally {
            api.stop();
        }
    }

    /**
     * Starts the activity, then each one it starts in turn; gives the last.
     */
    private static Activity launch(Intent intent) throws Exception {
        Activity shown = null;
        while (intent != null && intent.getComponent() != null) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(cls, intent).setup().get();
            run(100);
            System.out.println("started " + cls.getName());
            intent = shadowOf(shown).getNextStartedActivity();
        }
        return shown;
    }

    /**
     * Lets the app run for this many milliseconds.
     */
    private static void run(long millis) throws InterruptedException {
        for (long i = 0; i < millis; i += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * Draws the screen twice, a second apart: view animations start on the first frame drawn. A
     * frame's drawing time is the clock's, as the window's own frames would have it.
     */
    private static void screenshot(Activity activity, String prefix) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        root.draw(new Canvas(bitmap));
        run(1000);
        ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + prefix + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
