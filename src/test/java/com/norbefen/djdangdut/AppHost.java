package com.norbefen.djdangdut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the system's part for the app under Robolectric: starts the launcher that the manifest
 * names, delivers each started service intent to one live instance per service class (created
 * once, then onStartCommand), answers bindService with that instance's onBind binder, and runs
 * the loopers until the app is idle. None of the app's own logic lives here.
 */
public final class AppHost {
    private static Application app;
    private static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private static final List<Intent> bindIntents = new ArrayList<>();
    private static final java.util.Set<ComponentName> bound = new java.util.HashSet<>();

    private AppHost() {}

    /** Answers bindService with the live instance's binder (robolectric.properties names this shadow). */
    @Implements(Instrumentation.class)
    public static class HostInstrumentation extends ShadowInstrumentation {
        @Override
        protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
            Service service = service(intent.getComponent());
            if (service == null) return super.getServiceConnectionDataWrapper(intent);
            bindIntents.add(intent);
            bound.add(intent.getComponent());
            return new ServiceConnectionDataWrapper(intent.getComponent(), service.onBind(intent));
        }
    }

    private static void reset() {
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            services.clear();
            bindIntents.clear();
            bound.clear();
            media();
        }
    }

    /**
     * The application Robolectric starts for each test (robolectric.properties): it gives each test
     * its own LocalBroadcastManager, as a new process would, so no receiver of an earlier test hears it.
     */
    public static class HostApplication extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            try {
                java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The device's decoder for ShadowMediaPlayer: a data source (an asset's file descriptor, a file
     * or a URL) gets the length that its WAV header gives; one that cannot be read has no media.
     */
    private static void media() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String key = fd + "@" + offset;
            ByteBuffer header = ByteBuffer.allocate(44);
            try {
                new FileInputStream(fd).getChannel().read(header, offset);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), wav(header.array()));
            } catch (IOException ignored) {
            }
            return key;
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                java.lang.reflect.Field name = DataSource.class.getDeclaredField("dataSource");
                name.setAccessible(true);
                String uri = (String) name.get(source);
                try (InputStream in = uri.startsWith("/") ? new FileInputStream(uri) : new URL(uri).openStream()) {
                    return wav(in.readNBytes(44));
                }
            } catch (ReflectiveOperationException | IOException e) {
                return null;
            }
        });
    }

    private static MediaInfo wav(byte[] header) {
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        if (header.length < 44 || b.getInt(0) != 0x46464952) return null;  // "RIFF"
        return new MediaInfo((int) ((b.getInt(40) & 0xffffffffL) * 1000 / b.getInt(28)), 0);
    }

    /** The live instance of a service of this app, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(ComponentName name) {
        reset();
        if (name == null || !name.getPackageName().equals(app.getPackageName())) return null;
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                Class<? extends Service> type = Class.forName(name.getClassName()).asSubclass(Service.class);
                controller = Robolectric.buildService(type).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        return (T) controller.get();
    }

    public static <T extends Service> T service(Class<T> type) {
        return service(new ComponentName(RuntimeEnvironment.getApplication(), type));
    }

    /** Starts the activity that the manifest names as the launcher. */
    public static Activity launch() {
        reset();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return open(main);
    }

    /** Creates, starts and resumes the activity of an explicit intent. */
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the activity that the app last started, or null when it started none. */
    public static Activity openStarted() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : open(next);
    }

    /** Runs the loopers and delivers started services until nothing is left to do. */
    public static void idle() {
        reset();
        for (int round = 0; round < 50; round++) {
            boolean busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                ShadowLooper.idleMainLooper();
                busy = true;
            }
            // A service that stopped itself and is not bound is destroyed, as the system does.
            for (java.util.Iterator<Map.Entry<ComponentName, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<ComponentName, ServiceController<? extends Service>> e = it.next();
                if (!bound.contains(e.getKey()) && shadowOf(e.getValue().get()).isStoppedBySelf()) {
                    e.getValue().destroy();
                    it.remove();
                    busy = true;
                }
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                if (bindIntents.remove(intent)) continue;
                service(intent.getComponent());
                ServiceController<? extends Service> controller = services.get(intent.getComponent());
                if (controller != null) controller.withIntent(intent).startCommand(0, round);
            }
            if (!busy) return;
        }
    }

    /** Idles until the condition holds, letting background threads (network, tasks) finish. */
    public static boolean idleUntil(java.util.function.BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
