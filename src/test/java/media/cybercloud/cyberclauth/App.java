/*
 * Drives the real MainActivity under Robolectric. It starts and restarts the screen through an
 * ActivityController and idles the main looper so posted work runs. It then finds, reads and taps
 * the dialogs, list items and snackbars that result. A shared ApiServer answers the app's HTTP
 * requests. answerWith swaps in fixed replies on three API paths, and startApi puts the server's
 * own handlers back, so any test that swaps must call startApi afterwards. All state is static, so
 * tests in one JVM share the server and the last screen.
 */
package media.cybercloud.cyberclauth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.onesignal.OneSignal;
import com.sun.net.httpserver.HttpServer;

import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import media.cybercloud.cyberclauth.activities.MainActivity;

/** Test helper: starts the app as Android does and plays the user's part on its screen. */
final class App {

    /**
     * These are the only paths answerWith overrides and startApi restores; every other path keeps
     * the server's own handler.
     */
    private static final String[] PATHS = {"/api/v2/user/", "/api/v2/notify/", "/api/v2/ip/"};
    /**
     * Set by the first start that binds and never stopped, so every later test reuses the same
     * server.
     */
    private static ApiServer api;
    /**
     * True while answerWith's handlers are registered, which tells startApi it must remove them.
     */
    private static boolean replaced;

    /** Starts the stand-in once, or gives it its own answers back after answerWith. */
    static void startApi() throws Exception {
        if (api == null) {
            try {
                api = ApiServer.start();
            } catch (BindException e) {
                // The README's stand-in already runs on this machine.
            }
        }
        if (replaced) {
            for (String path : PATHS) {
                // Removing the contexts drops the fixed replies, so the next request is answered
                // by the server's own handling.
                server().removeContext(path);
            }
            replaced = false;
        }
    }

    /** Makes the stand-in answer every request with this code and body; a code below 0 sends no reply. */
    static void answerWith(int code, String body) throws Exception {
        // Calling startApi first clears handlers from an earlier answerWith.
        // HttpServer.createContext throws IllegalArgumentException for a path that already has a
        // context, so two answerWith calls in a row would otherwise fail.
        startApi();
        for (String path : PATHS) {
            server().createContext(path, exchange -> {
                // With a negative code no headers are sent and close simply ends the exchange,
                // which LoginTest expects to reach the app as an IOException.
                if (code >= 0) {
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    // An empty body is declared with length -1, which HttpExchange takes as no
                    // body. A non-empty body must be declared with its exact byte count: "not
                    // json" is sent with length 8.
                    exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
                    exchange.getResponseBody().write(bytes);
                }
                exchange.close();
            });
        }
        replaced = true;
    }

    private static HttpServer server() {
        // Reads ApiServer's field named server by reflection; if that field changes name,
        // answerWith and the restore in startApi both fail.
        return ReflectionHelpers.getField(api, "server");
    }

    /** Installs a companion app with an activity for its login intent. */
    static void install(int packageName, int loginIntent) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        // Both arguments are string resource ids resolved against the application. The package
        // gets versionName 1.2.0, which CompanionAppsTest expects the app to pass on.
        info.packageName = app.getString(packageName);
        info.versionName = "1.2.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName login = new ComponentName(info.packageName, info.packageName + ".LoginActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(login);
        IntentFilter filter = new IntentFilter(app.getString(loginIntent));
        // Implicit intents started with startActivity only resolve to filters in CATEGORY_DEFAULT,
        // so without this the login intent would find no activity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(login, filter);
    }

    /** The push service's part: hands the payload to the service the manifest declares for it. */
    @SuppressWarnings("unchecked")
    static Notification push(String payload) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(OneSignal.ACTION_EXTENDER).setPackage(app.getPackageName())
                .putExtra(OneSignal.EXTRA_PAYLOAD, payload);
        // resolveService returns null when no service in this package claims the extender action,
        // and the next line would then throw NullPointerException.
        ResolveInfo service = app.getPackageManager().resolveService(intent, 0);
        // The unchecked cast of the class loaded by its manifest name is why the method suppresses
        // warnings. create and one startCommand run the service's onCreate and onStartCommand.
        Robolectric.buildService((Class<? extends Service>) Class.forName(service.serviceInfo.name), intent)
                .create().startCommand(0, 1);
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Takes the newest notification; if the payload posted none, the empty list throws
        // IndexOutOfBoundsException and the test fails here.
        return shown.get(shown.size() - 1);
    }

    /** Taps the notification, or its button at that index when the index is 0 or more. */
    static void open(Notification notification, int button) throws Exception {
        (button < 0 ? notification.contentIntent : notification.actions[button].actionIntent).send();
        // Idling lets any work the sent intent posts to the main looper run before the caller
        // checks results.
        idle();
    }

    /** The main screen that start built last. */
    private static ActivityController<MainActivity> screen;

    static MainActivity start() {
        // setup runs create, start, postCreate, resume and visible in order, then idle flushes
        // anything those callbacks posted, such as dialogs shown from a Handler.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return screen.get();
    }

    /** Closes the app as Android does, then starts it again: the last screen is not left running. */
    static MainActivity restart() {
        // Closing first means the old screen's onDestroy runs before the new one's onCreate.
        close(screen);
        return start();
    }

    /** Pauses, stops and destroys the screen, as Android does when it closes. */
    static void close(ActivityController<? extends Activity> screen) {
        screen.pause().stop().destroy();
        // Idling runs anything the pause, stop and destroy callbacks posted.
        idle();
    }

    /** Starts with storage allowed and the GDPR dialog agreed, as a user who can log in. */
    static MainActivity startAgreed() {
        // Granted before start so both permissions already hold when onCreate runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = start();
        AlertDialog gdpr = dialog();
        // Only the consent dialog is accepted; any other top dialog, or none, is left alone.
        if (gdpr != null && text(gdpr, R.string.gdpr_title)) {
            click(gdpr, DialogInterface.BUTTON_POSITIVE);
        }
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while OkHttp's threads talk to the stand-in. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 seconds of wall time. Each round advances the paused main looper by
        // 20 ms, then sleeps 20 ms so background threads can deliver their callbacks.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that holds at the deadline still passes;
            // past it the assertion fails with the message timed out.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static AlertDialog dialog() {
        return dialog(null);
    }

    /** The topmost dialog that is still showing, of that screen unless it is null, or null. */
    static AlertDialog dialog(Activity screen) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks the shown dialogs from newest to oldest, so the first match is the topmost.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context context = shown.get(i).getContext();
            // A dialog's context may be a wrapper around the activity, so wrappers are peeled off
            // until an Activity is reached. With a null screen this is skipped, because any dialog
            // matches.
            while (screen != null && context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            // ShadowDialog keeps dialogs after they are dismissed, so isShowing filters those out.
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing() && (screen == null || context == screen)) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    /** Waits for a new dialog whose title is the given string. */
    static AlertDialog waitForDialog(int titleId) throws InterruptedException {
        // The top dialog can change between polls, so each round rechecks both dialog() and its
        // title.
        waitFor(() -> dialog() != null && text(dialog(), titleId));
        return dialog();
    }

    static boolean text(AlertDialog dialog, int titleId) {
        // Throws NullPointerException when the dialog has no title view, since title looks it up
        // by the appcompat alertTitle id.
        return title(dialog).equals(RuntimeEnvironment.getApplication().getString(titleId));
    }

    static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** The dialog's message, or the items of a list dialog, which has none. */
    static String message(AlertDialog dialog) {
        // A plain AlertDialog has a message view; a list dialog has none, so its items are joined
        // by List.toString, for example [A, B].
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            return message.getText().toString();
        }
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            items.add(dialog.getListView().getItemAtPosition(i));
        }
        return items.toString();
    }

    /** Taps the item with that text in the list dialog. */
    static void choose(AlertDialog dialog, String text) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                // performItemClick needs the item's child view, which sits at i minus the first
                // visible position, so only items currently laid out can be tapped.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new IllegalArgumentException("no item " + text);
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    static void logIn(MainActivity activity, String email, String password) {
        ((TextView) activity.findViewById(R.id.editTextUsername)).setText(email);
        ((TextView) activity.findViewById(R.id.editTextPassword)).setText(password);
        // Only fills the fields and taps the button; the reply arrives later, so callers wait with
        // waitForLogin or waitFor.
        activity.findViewById(R.id.buttonLogIn).performClick();
    }

    /** Logs in through the stand-in and waits until the app has stored the logged-in state. */
    static MainActivity loggedIn(String email, String password) throws InterruptedException {
        MainActivity activity = startAgreed();
        logIn(activity, email, password);
        waitForLogin(activity);
        return activity;
    }

    static void waitForLogin(MainActivity activity) throws InterruptedException {
        // Polls the loggedIn flag in the loginPrefs file, which is set once a login reply has been
        // handled.
        waitFor(() -> activity.getSharedPreferences("loginPrefs", 0).getBoolean("loggedIn", false));
    }

    /** The text of the snackbar shown on the screen, or null. */
    static String snackbar(Activity activity) {
        // Takes the first view with the snackbar text id from a depth-first search of the whole
        // decor view.
        View view = find(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private static View find(View view, int id) {
        // Checks the parent before its children, and returns null when no view in the tree has the
        // id.
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
