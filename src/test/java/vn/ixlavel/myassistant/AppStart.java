/*
 * Plays the host's part for the app under Robolectric. It grants the permissions, allows overlays,
 * sends the boot broadcast, then launches the launcher activity. For up to 30 rounds it advances
 * the main looper by a second and starts any activity or service the app has asked for, stopping
 * early once a round asks for neither. It prints the texts of the last launched activity and of
 * every application-overlay window. The services map keeps one controller per service class, so
 * repeated starts reach one instance, as on a device.
 */
package vn.ixlavel.myassistant;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start: does the host's part under Robolectric. Robolectric has created MyApp from the
 * manifest; this launches the launcher activity as the launcher does, starts whatever activity or
 * service the app asks for, lets the main looper run, and prints the texts the screen shows.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The activity the package manager lists as the launcher entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("application: " + app.getClass().getName());
        // The phone's user has allowed what the app asks for.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
        ShadowSettings.setCanDrawOverlays(true);
        // The phone has booted: the system tells the app, then the user taps its icon.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        Activity top = launch(launch);
        ShadowApplication host = shadowOf(app);
        // Each round takes at most one activity and one service. Any others queued are picked up
        // in later rounds, since the loop stops only when both come back null.
        for (int round = 0; round < 30; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent next = host.getNextStartedActivity();
            Intent service = host.getNextStartedService();
            if (next == null && service == null) break;
            if (service != null) startService(service);
            // Intents without a component are not launched, but the top activity stays as it was.
            if (next != null && next.getComponent() != null) top = launch(next);
        }
        System.out.println("resumed screen: " + top.getClass().getName() + (top.isFinishing() ? " (finishing)" : ""));
        printTexts(top.getWindow().getDecorView());
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            // Only application-overlay windows are printed; activity and other windows are
            // skipped.
            if (((WindowManager.LayoutParams) window.getLayoutParams()).type
                    != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) continue;
            System.out.println("overlay window:");
            printTexts(window);
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        System.out.println("launching " + intent.getComponent().getClassName());
        // The class comes from the component name and must be an Activity. setup() takes it
        // through create, start and resume.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** A started service is created once; each later start reaches the same instance. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Increases across all starts, so each startCommand gets a new start id.
     */
    private int startId;

    private void startService(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            System.out.println("starting service " + name);
            // create() runs only on a service's first start.
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, service);
        }
        // withIntent makes each start deliver its own intent to the shared instance.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private static void printTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        for (String text : texts) System.out.println("  " + text);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out of the printout.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
