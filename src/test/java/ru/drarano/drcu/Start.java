package ru.drarano.drcu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start, not a test: runs the app the way its host does here. Robolectric starts the
 * application from the manifest, creates, resumes and shows the launcher activity, runs its main
 * looper for a few seconds (-Dstart.seconds, default 5) and prints what the screen shows. The
 * surefire configuration leaves it out of the test run; the README names the command.
 * With -Dstart.router=somov2|somov3|dsysinit it first starts the stand-in router of that family on
 * 127.0.0.1 and points the app at it through its own setting: the IP connection type and the
 * address typed on the IP-address screen. A somov2 router also gets the firmware-server stand-in,
 * with a newer version for its product, as its update server.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        String family = System.getProperty("start.router");
        standin.StandInRouter router = null;
        standin.FirmwareServer server = null;
        if (family != null) {
            // somov2 always uses port 80; the other families take any free port.
            int port = "somov2".equals(family) ? 80 : freePort();
            router = new standin.StandInRouter(family, port);
            if ("somov2".equals(family)) {
                server = new standin.FirmwareServer(freePort());
                // The server offers version 1.1.0 only for this router's model.
                server.products.add(router.state().modelId);
                server.addImage("1.1.0", 300_000);
                server.start();
                // This is set before router.start(), so the router gives this server from its
                // first request.
                router.state().updateServer = server.host();
            }
            router.start();
            ru.drarano.drcu.prefs.Prefs.setCurrentConnection(context, ru.drarano.drcu.connection.Connection.ConnectionType.IP_CONNECTION);
            ActivityController<ru.drarano.drcu.activities.IpAddressActivity> ip =
                    Robolectric.buildActivity(ru.drarano.drcu.activities.IpAddressActivity.class).setup();
            ((TextView) ip.get().findViewById(R.id.ip_address_edit)).setText("127.0.0.1:" + port);
            ip.get().findViewById(R.id.ip_address_connect).performClick();
            // This waits until the IP screen finishes after its connect click; if it never
            // finishes, the loop does not end.
            while (!ip.get().isFinishing()) {
                run(100);
            }
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // The first MAIN/LAUNCHER activity in this package is used; with none, get(0) throws
        // IndexOutOfBoundsException.
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(context, info.activityInfo.name);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launcher).setup();
        // The default is 5 s, or 15 s with a router, and -Dstart.seconds overrides both; for
        // example, 8 runs 8000 ms.
        run(Integer.getInteger("start.seconds", family == null ? 5 : 15) * 1000L);
        print(controller.get());
        if (router != null) {
            router.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    public static int freePort() throws java.io.IOException {
        // Port 0 lets the system pick a free port; the socket closes on return, so another process
        // can take the port before it is used.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the main looper while the app's background work goes on. */
    public static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // idle() runs queued main-looper tasks, and the sleep lets background threads post
            // more; the final idle runs whatever they posted last.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the visible texts and buttons of the activity's view tree, one a line. */
    static void print(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        print(activity.getWindow().getDecorView(), "");
        // Dialogs have their own windows outside the activity's decor view, so they are printed on
        // their own.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("--- dialog ---");
                print(dialog.getWindow().getDecorView(), "");
            }
        }
        System.out.println("===");
    }

    private static void print(View view, String indent) {
        // A view that is not visible hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof androidx.appcompat.widget.Toolbar && ((androidx.appcompat.widget.Toolbar) view).getSubtitle() != null) {
            System.out.println(indent + "Toolbar subtitle: " + ((androidx.appcompat.widget.Toolbar) view).getSubtitle());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
