package com.zennolio.ekonomi.sabyan.el.oum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app as a device does, with Robolectric as the device: each activity that the manifest
 * declares with a MAIN/LAUNCHER intent filter is started from its launcher intent and left to run
 * (the main looper, and the services it starts or binds), and its window is written to
 * target/screens/&lt;Screen&gt;.png. Run it with
 * mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 * The screens' tests start them through it too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    private static final File SCREENS = new File("target/screens");

    /** The services that run in the app servicesApp, by class. */
    private static final Map<Class<?>, ServiceController<? extends Service>> services =
        new HashMap<Class<?>, ServiceController<? extends Service>>();
    private static Application servicesApp;
    private static int startId;

    @Test
    public void startEachScreen() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(app.getPackageName());
        SCREENS.mkdirs();
        for(ResolveInfo info: app.getPackageManager().queryIntentActivities(main, 0)) {
            final Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            final View window = launch(screen).get().getWindow().getDecorView();
            final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try(OutputStream out = new FileOutputStream(new File(SCREENS, screen.getSimpleName() + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /**
     * Starts a screen from its launcher intent and runs it until it waits for the user. A screen
     * binds the AudioService: the host creates it and hands its binder to the screen.
     */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent bind = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                                                               service(bind).get().onBind(bind));
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final ActivityController<T> controller = Robolectric.buildActivity(screen, launcher).setup();
        run();
        return controller;
    }

    /**
     * Runs the main looper and every service started meanwhile, in turn, until none is left. An
     * IntentService handles its intent and ends; another service keeps running for the next one.
     */
    static void run() {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while((intent = shadowOf(app).getNextStartedService())!=null) {
            final Class<? extends Service> type = serviceClass(intent);
            if(IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent)
                    .create().handleIntent().destroy();
            }
            else {
                service(intent).withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The running service that the intent names, created on its first intent in this app. */
    private static ServiceController<? extends Service> service(Intent intent) {
        if(servicesApp!=RuntimeEnvironment.getApplication()) {
            services.clear();
            servicesApp = RuntimeEnvironment.getApplication();
        }
        final Class<? extends Service> type = serviceClass(intent);
        ServiceController<? extends Service> controller = services.get(type);
        if(controller==null) {
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
        }
        return controller;
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        }
        catch(ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
