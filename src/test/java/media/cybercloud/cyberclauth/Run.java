package media.cybercloud.cyberclauth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import media.cybercloud.cyberclauth.activities.MainActivity;

/**
 * The start: runs the app in Robolectric as Android starts it (the manifest's Application and
 * launcher activity), with the API stand-in, then plays the user's steps given in -Dsteps, separated
 * by ";": allow (storage), agree, disagree, type:VIEW_ID=TEXT (the showing dialog's field, else the
 * screen's), press:VIEW_ID, menu:ITEM_ID (menu:home is Up), pref:KEY (a preference of the screen),
 * choose:TEXT (an item of the showing list dialog), positive, negative (the topmost dialog's buttons),
 * call:PUBLIC_METHOD of MainActivity, file:PATH=TEXT (a file in external storage),
 * install:public|vip|vipx (a companion app), restart (close the app and start it again),
 * notifications:off|on, push:JSON (a pushed payload), open and open:BUTTON_ID (tap the last
 * notification or one of its buttons). After each step it prints the dialog (a list's items when it
 * has no message), snackbar, toast, the app's request to clear its data and the activities started, a
 * permission request among them (an activity of the app becomes the screen), and draws the screen to
 * target/run/; target/screen.png is the main screen as it starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Run {

    private final Application app = RuntimeEnvironment.getApplication();
    /** The app's activities, bottom first; the last one is the screen that the steps act on. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private String payload;
    private Notification notification;
    private int toasts;
    private boolean clearRequested;

    @Test
    public void run() throws Exception {
        App.startApi();
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        App.idle();
        draw(screen(), null, new File("target/screen.png"));
        show(0, "start", "");
        String steps = System.getProperty("steps", "");
        int n = 0;
        for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
            String[] parts = step.split(":", 2);
            Activity activity = screen();
            String result = "";
            switch (parts[0]) {
                case "allow":
                    shadowOf(app).grantPermissions(
                            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    break;
                case "agree":
                case "positive":
                    App.click(App.dialog(activity), DialogInterface.BUTTON_POSITIVE);
                    break;
                case "disagree":
                case "negative":
                    App.click(App.dialog(activity), DialogInterface.BUTTON_NEGATIVE);
                    break;
                case "type":
                    String[] view = parts[1].split("=", 2);
                    View field = App.dialog(activity) == null ? null : App.dialog(activity).findViewById(id(view[0]));
                    ((TextView) (field != null ? field : activity.findViewById(id(view[0])))).setText(view[1]);
                    break;
                case "press":
                    activity.findViewById(id(parts[1])).performClick();
                    break;
                case "menu":
                    // Up is android's home item; the app's R holds an id of that name too.
                    shadowOf(activity).clickMenuItem(parts[1].equals("home") ? android.R.id.home : id(parts[1]));
                    break;
                case "choose":
                    App.choose(App.dialog(activity), parts[1]);
                    break;
                case "pref":
                    for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                        if (fragment instanceof PreferenceFragmentCompat) {
                            ((PreferenceFragmentCompat) fragment).findPreference(parts[1]).performClick();
                        }
                    }
                    break;
                case "call":
                    MainActivity.class.getMethod(parts[1]).invoke(activity);
                    break;
                case "file":
                    String[] file = parts[1].split("=", 2);
                    File target = new File(Environment.getExternalStorageDirectory(), file[0]);
                    target.getParentFile().mkdirs();
                    Files.write(target.toPath(), file[1].getBytes(StandardCharsets.UTF_8));
                    break;
                case "install":
                    App.install(string(parts[1] + "_package_name"), string(parts[1] + "_login_intent"));
                    break;
                case "restart":
                    while (!screens.isEmpty()) {
                        App.close(screens.remove(screens.size() - 1));
                    }
                    launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
                    break;
                case "notifications":
                    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(!parts[1].equals("off"));
                    break;
                case "push":
                    payload = parts[1];
                    notification = App.push(payload);
                    result = " | posted: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                            + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                            + String.format(", colour #%08X", notification.color);
                    break;
                case "open":
                    App.open(notification, parts.length == 1 ? -1 : button(parts[1]));
                    break;
                default:
                    throw new IllegalArgumentException("unknown step " + step);
            }
            // The stand-in answers on OkHttp's threads; their dialogs come through the main looper.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            show(++n, step, result);
        }
    }

    private Activity screen() {
        return screens.get(screens.size() - 1).get();
    }

    /** Builds the app's activity that the intent names, as Android does, and makes it the screen. */
    @SuppressWarnings("unchecked")
    private String launch(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        for (ActivityController<? extends Activity> screen : screens) {
            if (type.isInstance(screen.get()) && (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                if (screen.get() != screen()) {
                    screens.get(screens.size() - 1).pause().stop();
                    screens.remove(screen);
                    screens.add(screen);
                    screen.restart().resume();
                }
                return " (brought forward)";
            }
        }
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).pause().stop();
        }
        screens.add(Robolectric.buildActivity(type, intent).setup());
        App.idle();
        return " (opened)";
    }

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    private int string(String name) {
        return app.getResources().getIdentifier(name, "string", app.getPackageName());
    }

    /** The index of the last pushed payload's button with that id, as the notification's actions hold them. */
    private int button(String id) throws Exception {
        JSONArray buttons = new JSONObject(payload).getJSONArray("buttons");
        for (int i = 0; i < buttons.length(); i++) {
            if (buttons.getJSONObject(i).getString("id").equals(id)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no button " + id);
    }

    private void show(int n, String step, String result) throws Exception {
        StringBuilder line = new StringBuilder("[" + n + "] " + step + result);
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            line.append(" | started: ").append(intent).append(extras(intent));
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                line.append(launch(intent));
            }
        }
        while (screens.size() > 1 && screen().isFinishing()) {
            line.append(" | closed: ").append(screen().getLocalClassName());
            screens.remove(screens.size() - 1).pause().stop().destroy();
            screens.get(screens.size() - 1).restart().resume();
        }
        Activity activity = screen();
        if (!clearRequested && shadowOf(app.getSystemService(ActivityManager.class)).isApplicationUserDataCleared()) {
            clearRequested = true;
            line.append(" | asked Android to clear the app's data (only the request; nothing is wiped here)");
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            line.append(" | toast: ").append(ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = App.dialog(activity);
        String name = String.format("%02d", n) + "-" + step.replaceAll("\\W", "_");
        System.out.println(line + (activity.isFinishing() ? " | app closed" : "")
                + (dialog == null ? "" : " | dialog: " + App.title(dialog) + " - " + App.message(dialog).replace("\n", " "))
                + (App.snackbar(activity) == null ? "" : " | snackbar: " + App.snackbar(activity))
                + " | screen: " + activity.getLocalClassName());
        draw(activity, dialog, new File("target/run/" + name.substring(0, Math.min(name.length(), 40)) + ".png"));
    }

    private static String extras(Intent intent) {
        Bundle extras = intent.getExtras();
        StringBuilder text = new StringBuilder();
        for (String key : extras == null ? new TreeSet<String>() : new TreeSet<>(extras.keySet())) {
            text.append(text.length() == 0 ? " with " : ", ").append(key).append('=')
                    .append(extras.get(key) instanceof String[] ? Arrays.toString((String[]) extras.get(key)) : extras.get(key));
        }
        return text.toString();
    }

    private static void draw(Activity activity, Dialog dialog, File file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            canvas.drawARGB(0, 0, 0, 0);
            window.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
