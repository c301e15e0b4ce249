/*
 * A test helper made once per test. The constructor resets static singletons, fixes media lengths,
 * makes async tasks run at once, then creates AudioService and registers its binder so that
 * binding to it reaches that instance. Tests open screens through the launcher and call settle,
 * which repeatedly idles the main looper and passes each service start the app made to deliver. An
 * IntentService gets a fresh instance per intent with onHandleIntent called directly, while other
 * services are kept in running and reused. listen records local broadcasts so tests can check
 * them.
 */
package com.solrivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Plays the part of the Android host for the app's services: the audio service is bound as the
 * screens ask, and every intent the app starts a service with is handed to that service.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    /**
     * Every intent handed to a service, in order.
     */
    final List<Intent> delivered = new ArrayList<Intent>();
    /**
     * Holds one instance per service class, so repeated starts reach the same object, as they
     * would on a device.
     */
    private final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();

    AppHost() {
        // Each test is a new process: no broadcast receiver or cache map of an earlier one is left.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheMaps");
        // The decoder stand-in: every source plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // The second argument is the preparation delay, so preparing completes without
                // waiting.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // Background tasks run at once, on the thread that starts them.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // The audio service is created before its binding is registered, so every bind to it
        // yields the binder of this one instance, the same object service(AudioService.class)
        // returns.
        audioService = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
    }

    /**
     * Collects the app's local broadcasts of the given actions as they arrive.
     */
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The DEFAULT category is listed because the app's broadcasts carry it, and a filter must
        // contain every category of an intent it accepts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // LocalBroadcastManager delivers through the main looper, so the list grows only when
        // settle or another looper idle runs.
        return received;
    }

    private static void clearStatic(Class<?> type, String field) {
        try {
            Field value = type.getDeclaredField(field);
            value.setAccessible(true);
            // The target is null because the field is static. The class builds a new value on its
            // next use.
            value.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the launcher and opens the screen with the given title from it.
     */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> openFromLauncher(String title) {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The list of screens is taken as the first child of the launcher's content root.
        ListView screens = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < screens.getCount(); i++) {
            // Rows are matched with equals on their items, so the title must be the exact text of
            // the entry.
            if (title.equals(screens.getItemAtPosition(i))) {
                shadowOf(screens).performItemClick(i);
            }
        }
        Intent started = shadowOf(launcher).getNextStartedActivity();
        shadowOf(launcher).getNextStartedActivityForResult();
        try {
            // The screen class comes from the started intent's component, and the screen is built
            // with that same intent so it sees the same extras.
            Class<T> screenClass = (Class<T>) Class.forName(started.getComponent().getClassName());
            ActivityController<T> screen = Robolectric.buildActivity(screenClass, started).setup();
            // Runs whatever the new screen queued, including any services it started.
            settle();
            return screen;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main thread and the started services until nothing is left to do.
     */
    void settle() {
        // A delivery can start further services or post more messages, so the loop runs until a
        // pass finds no started service left.
        for (Intent intent = next(); intent != null; intent = next()) {
            deliver(intent);
        }
    }

    private Intent next() {
        // The looper is idled first so messages posted by the previous delivery run and can start
        // services of their own.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /**
     * The running instance of a service that is not an IntentService, created on first use.
     */
    <T extends Service> T service(Class<T> type) {
        Service service = running.get(type);
        if (service == null) {
            // Created only on first use, so a service keeps its state across later starts.
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
        }
        return type.cast(service);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void deliver(Intent intent) {
        delivered.add(intent);
        try {
            // The service class is read from the intent's explicit component.
            Class<? extends Service> type = (Class) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // Each intent gets a freshly created instance. Its onHandleIntent runs on the
                // calling thread through reflection, and the instance is then destroyed, as an
                // IntentService stops once its queue is empty.
                ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
                Method handler = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handler.setAccessible(true);
                handler.invoke(controller.get(), intent);
                controller.destroy();
            } else {
                // Every start passes flags 0, a plain start and not a redelivery, and start id 1.
                service(type).onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
