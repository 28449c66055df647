package media.cybercloud.cyberclauth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import media.cybercloud.cyberclauth.activities.MainActivity;

/**
 * The start: runs the app in Robolectric as Android starts it (the manifest's Application and
 * launcher activity), with the API stand-in, then plays the user's steps given in -Dsteps, separated
 * by ";": allow (storage), agree, disagree, type:VIEW_ID=TEXT, press:VIEW_ID, menu:ITEM_ID,
 * positive, negative (dialog buttons), call:PUBLIC_METHOD of MainActivity, file:PATH=TEXT (a file in
 * external storage). After each step it prints the dialog and snackbar shown and
 * draws the screen to target/run/; target/screen.png is the main screen as it starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Run {

    @Test
    public void run() throws Exception {
        App.startApi();
        MainActivity activity = App.start();
        draw(activity, null, new File("target/screen.png"));
        show(activity, 0, "start");
        String steps = System.getProperty("steps", "");
        int n = 0;
        for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
            String[] parts = step.split(":", 2);
            switch (parts[0]) {
                case "allow":
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    break;
                case "agree":
                case "positive":
                    App.click(App.dialog(), DialogInterface.BUTTON_POSITIVE);
                    break;
                case "disagree":
                case "negative":
                    App.click(App.dialog(), DialogInterface.BUTTON_NEGATIVE);
                    break;
                case "type":
                    String[] view = parts[1].split("=", 2);
                    ((TextView) activity.findViewById(id(view[0]))).setText(view[1]);
                    break;
                case "press":
                    activity.findViewById(id(parts[1])).performClick();
                    break;
                case "menu":
                    shadowOf(activity).clickMenuItem(id(parts[1]));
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
                default:
                    throw new IllegalArgumentException("unknown step " + step);
            }
            // The stand-in answers on OkHttp's threads; their dialogs come through the main looper.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            show(activity, ++n, step);
        }
    }

    private static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    private static void show(MainActivity activity, int n, String step) throws Exception {
        AlertDialog dialog = App.dialog();
        System.out.println("[" + n + "] " + step + (activity.isFinishing() ? " | app closed" : "")
                + (dialog == null ? "" : " | dialog: " + App.title(dialog) + " - " + App.message(dialog))
                + (App.snackbar(activity) == null ? "" : " | snackbar: " + App.snackbar(activity))
                + (shadowOf(activity).peekNextStartedActivity() == null ? ""
                        : " | started: " + shadowOf(activity).peekNextStartedActivity()));
        draw(activity, dialog, new File("target/run/" + String.format("%02d", n) + "-" + step.replaceAll("\\W", "_") + ".png"));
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
