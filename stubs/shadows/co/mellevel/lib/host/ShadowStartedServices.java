package co.mellevel.lib.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.tools.ToolProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: Robolectric only records a startService(). Here, as on Android, the started
 * service is then created (once, until it stops itself) and handed the intent on the main looper.
 * Before the first start, the host installs the executables the app ships, as Android's installer
 * puts an APK's native binaries in its native library dir: libopenvpn.so, a launcher of the
 * openvpn stand-in (stubs/openvpn, compiled once per run into target/openvpn).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowStartedServices extends ShadowContextImpl {
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static File standInClasses;
    private static int startId;

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName name = super.startService(service);
        new Handler(Looper.getMainLooper()).post(ShadowStartedServices::runStartedServices);
        return name;
    }

    private static void runStartedServices() {
        Application application = RuntimeEnvironment.getApplication();
        installExecutables(application);
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                // Robolectric lists bound services with the started ones: this is a library's bind
                // to another app's service (the Facebook SDK's to Play services), not a start.
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller != null && controller.get().getApplication() != application) {
                // An earlier test's.
                controller = null;
            }
            if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                controller = null;
            }
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private static void installExecutables(Application application) {
        if (application.getApplicationInfo().nativeLibraryDir != null) {
            return;
        }
        try {
            if (standInClasses == null) {
                File classes = new File("target/openvpn").getAbsoluteFile();
                String source = new File("stubs/openvpn/OpenVpn.java").getAbsolutePath();
                if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), source) != 0) {
                    throw new IllegalStateException("the openvpn stand-in does not compile");
                }
                standInClasses = classes;
            }
            File lib = new File(application.getApplicationInfo().dataDir, "lib");
            File openvpn = new File(lib, "libopenvpn.so");
            lib.mkdirs();
            Files.write(openvpn.toPath(), ("#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -cp '"
                    + standInClasses + "' OpenVpn \"$@\"\n").getBytes());
            openvpn.setExecutable(true);
            application.getApplicationInfo().nativeLibraryDir = lib.getPath();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
