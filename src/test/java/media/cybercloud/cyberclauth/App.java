package media.cybercloud.cyberclauth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import media.cybercloud.cyberclauth.activities.MainActivity;

/** Test helper: starts the app as Android does and plays the user's part on its screen. */
final class App {

    private static final String[] PATHS = {"/api/v2/user/", "/api/v2/notify/", "/api/v2/ip/"};
    private static ApiServer api;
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
                server().removeContext(path);
            }
            replaced = false;
        }
    }

    /** Makes the stand-in answer every request with this code and body; a code below 0 sends no reply. */
    static void answerWith(int code, String body) throws Exception {
        startApi();
        for (String path : PATHS) {
            server().createContext(path, exchange -> {
                if (code >= 0) {
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
                    exchange.getResponseBody().write(bytes);
                }
                exchange.close();
            });
        }
        replaced = true;
    }

    private static HttpServer server() {
        return ReflectionHelpers.getField(api, "server");
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Starts with storage allowed and the GDPR dialog agreed, as a user who can log in. */
    static MainActivity startAgreed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = start();
        AlertDialog gdpr = dialog();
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
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Waits for a new dialog whose title is the given string. */
    static AlertDialog waitForDialog(int titleId) throws InterruptedException {
        waitFor(() -> dialog() != null && text(dialog(), titleId));
        return dialog();
    }

    static boolean text(AlertDialog dialog, int titleId) {
        return title(dialog).equals(RuntimeEnvironment.getApplication().getString(titleId));
    }

    static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    static void logIn(MainActivity activity, String email, String password) {
        ((TextView) activity.findViewById(R.id.editTextUsername)).setText(email);
        ((TextView) activity.findViewById(R.id.editTextPassword)).setText(password);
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
        waitFor(() -> activity.getSharedPreferences("loginPrefs", 0).getBoolean("loggedIn", false));
    }

    /** The text of the snackbar shown on the screen, or null. */
    static String snackbar(MainActivity activity) {
        View view = find(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private static View find(View view, int id) {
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
