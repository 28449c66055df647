/*
 * Runs the real MainActivity against the ApiServer to check the features used after login. These
 * are backing up favourites and watched lists from files on external storage, showing the push
 * token, clearing the stored IP, fixing a crash, and opening the account and register pages.
 * Backup files are written under a path built from string resources before the screen acts on
 * them. @Before and @After both call startApi, because failedRepliesShowTheirDialogs swaps in
 * fixed replies with App.answerWith.
 */
package media.cybercloud.cyberclauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import com.onesignal.OneSignal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import media.cybercloud.cyberclauth.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    /**
     * A one-item favourites list as JSON; the backup test expects the server to report its size in
     * characters, which is FAVORITES.length().
     */
    private static final String FAVORITES = "[{\"bannerUrl\":\"b.jpg\",\"id\":\"7\",\"imdbId\":\"tt0903747\",\"name\":\"Breaking\","
            + "\"posterUrl\":\"p.jpg\",\"service\":\"tv\",\"tmdbId\":\"1396\",\"tvdbId\":\"81189\",\"type\":\"show\",\"year\":\"2008\"}]";
    /**
     * A watched-episodes list, also written as the favourites file to check that a list of the
     * wrong kind gets the wrong_file dialog.
     */
    private static final String EPISODES = "[{\"episode\":\"3\",\"id\":\"7\",\"season\":\"2\",\"tmdbId\":\"1396\"}]";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startTheStandIn() throws Exception {
        App.startApi();
    }

    @After
    public void restoreTheStandIn() throws Exception {
        App.startApi();
    }

    /**
     * Creates the folders, then writes the file. Files.write replaces any earlier content, so a
     * test can rewrite a file between taps.
     */
    private void backupFile(int name, String content) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(),
                app.getString(R.string.PublicDataLocation) + app.getString(R.string.BackupLocation) + app.getString(name));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Matches a title given as literal text, unlike App.waitForDialog, which takes a resource id.
     */
    private static AlertDialog waitForDialog(String title) throws InterruptedException {
        App.waitFor(() -> App.dialog() != null && App.title(App.dialog()).equals(title));
        return App.dialog();
    }

    @Test
    public void backupsGoToTheCloud() throws Exception {
        backupFile(R.string.FavoritesBackupFile, FAVORITES);
        backupFile(R.string.WatchedEpisodesBackupFile, EPISODES);
        MainActivity activity = App.loggedIn("alice@api-host.example", "alice-secret");

        activity.findViewById(R.id.buttonBackupFavorites).performClick();
        // The expected length is computed from the fixture, so the check still holds if the
        // fixture changes.
        assertEquals("Your Favorites backup of " + FAVORITES.length() + " characters is kept for alice@api-host.example",
                App.message(waitForDialog("Favorites complete")));
        // Dismissing this dialog leaves the next backup's dialog as the topmost one.
        App.click(App.dialog(), DialogInterface.BUTTON_POSITIVE);

        activity.findViewById(R.id.buttonBackupWatchedEpisodes).performClick();
        waitForDialog("Watched Episodes complete");
    }

    @Test
    public void backupsRefuseWhatTheyCannotSend() throws Exception {
        MainActivity activity = App.startAgreed();
        // Each refusal in this test is asserted without waiting, so every one is shown during the
        // tap itself, with no server reply.
        activity.findViewById(R.id.buttonBackupFavorites).performClick();
        assertTrue(App.text(App.dialog(), R.string.please_log_in));

        App.logIn(activity, "alice@api-host.example", "alice-secret");
        App.waitForLogin(activity);
        activity.findViewById(R.id.buttonBackupFavorites).performClick();
        assertTrue(App.text(App.dialog(), R.string.backup_not_exists));

        backupFile(R.string.FavoritesBackupFile, EPISODES);
        activity.findViewById(R.id.buttonBackupFavorites).performClick();
        assertTrue(App.text(App.dialog(), R.string.wrong_file));

        // An empty list is refused as the wrong file as well.
        backupFile(R.string.WatchedMoviesBackupFile, "[]");
        App.click(App.dialog(), DialogInterface.BUTTON_POSITIVE);
        activity.findViewById(R.id.buttonBackupWatchedMovies).performClick();
        assertTrue(App.text(App.dialog(), R.string.wrong_file));

        // The next start keeps the stored login, but nobody has logged in on it yet.
        backupFile(R.string.FavoritesBackupFile, FAVORITES);
        MainActivity next = App.restart();
        next.findViewById(R.id.buttonBackupFavorites).performClick();
        // dialog(next) limits the search to the new screen, because the closed screen's dialogs
        // stay in ShadowDialog's list.
        assertTrue(App.text(App.dialog(next), R.string.please_log_in));
    }

    @Test
    public void pushTokenShowsTheTokenAndUuidOrAsksForNotifications() throws Exception {
        MainActivity activity = App.loggedIn("alice@api-host.example", "alice-secret");
        // Read after login, so the subscription already has a player id to compare with the
        // dialog.
        String uuid = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();

        activity.findViewById(R.id.fab).performClick();

        String message = App.message(App.waitForDialog(R.string.token_and_uuid));
        // matches covers the whole message: 32 lowercase hex characters for the token, then the
        // player id, with nothing after it.
        assertTrue(message, message.matches("Your token is:\n[0-9a-f]{32}\n\nYour UUID is:\n" + uuid));
        App.click(App.dialog(), DialogInterface.BUTTON_POSITIVE);

        // With notifications disabled, the same button shows allow_notifications at once instead
        // of contacting the server.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        activity.findViewById(R.id.fab).performClick();
        assertTrue(App.text(App.dialog(), R.string.allow_notifications));
    }

    @Test
    public void accountAndRegisterOpenTheWebsite() {
        // Needs neither login nor consent; Robolectric only records the started intents.
        MainActivity activity = App.start();

        activity.findViewById(R.id.buttonAccount).performClick();
        // getNextStartedActivity removes the recorded intent, so reading right after each tap
        // pairs each button with its own intent.
        Intent account = shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.buttonRegister).performClick();
        Intent register = shadowOf(activity).getNextStartedActivity();

        assertEquals(Intent.ACTION_VIEW, account.getAction());
        assertEquals("https://api-host.example/account/", account.getDataString());
        assertEquals("https://api-host.example/register/", register.getDataString());
    }

    @Test
    public void clearIpForgetsTheStoredAddress() throws Exception {
        // This screen is not logged in, so the clear item only shows please_log_in.
        MainActivity stranger = App.startAgreed();
        shadowOf(stranger).clickMenuItem(R.id.action_clear);
        assertTrue(App.text(App.dialog(), R.string.please_log_in));

        MainActivity activity = App.loggedIn("alice@api-host.example", "alice-secret");
        // Login stores the address the server reports under ipPrefs.
        assertEquals("127.0.0.1", activity.getSharedPreferences("ipPrefs", 0).getString("currentIp", null));

        shadowOf(activity).clickMenuItem(R.id.action_clear);

        // Checked without waiting, so the address is removed and the dialog shown during the menu
        // click itself.
        assertEquals("Clear IP complete", App.title(App.dialog()));
        assertNull(activity.getSharedPreferences("ipPrefs", 0).getString("currentIp", null));
    }

    @Test
    public void fixCrashIsAnsweredByTheServer() throws Exception {
        MainActivity activity = App.loggedIn("alice@api-host.example", "alice-secret");

        activity.fixCrash();

        assertEquals("Click RUN again", App.message(waitForDialog("Crash Fixed")));
    }

    @Test
    public void failedRepliesShowTheirDialogs() throws Exception {
        backupFile(R.string.FavoritesBackupFile, FAVORITES);
        MainActivity activity = App.loggedIn("alice@api-host.example", "alice-secret");
        String error = app.getString(R.string.error_retrieving_data);
        String caught = app.getString(R.string.catching_error);
        String refused = "{\"response\":{\"success\":\"false\",\"error\":\"Server says no\",\"sender\":\"CyberClAuth\"}}";

        // Three rounds hit all three features: a 503 with no body, a truncated JSON body, and a
        // well-formed reply whose success is false. In the last round the backup shows the
        // database_error title, while the token and crash paths keep error_retrieving_data.
        App.answerWith(503, "");
        expect(() -> activity.findViewById(R.id.buttonBackupFavorites).performClick(), error, "Error 503");
        expect(() -> activity.findViewById(R.id.fab).performClick(), error, "Error 503");
        expect(activity::fixCrash, error, "Could not fix crash:\nError 503");

        // The body ends right after the colon, so parsing fails with a JSONException.
        App.answerWith(200, "{\"response\":");
        expect(() -> activity.findViewById(R.id.buttonBackupFavorites).performClick(), caught, "org.json.JSONException");
        expect(() -> activity.findViewById(R.id.fab).performClick(), caught, "org.json.JSONException");
        expect(activity::fixCrash, caught, "org.json.JSONException");

        App.answerWith(200, refused);
        expect(() -> activity.findViewById(R.id.buttonBackupFavorites).performClick(),
                app.getString(R.string.database_error), "Server says no");
        expect(() -> activity.findViewById(R.id.fab).performClick(), error, "Server says no");
        expect(activity::fixCrash, error, "Could not fix crash:\nServer says no");
    }

    /**
     * Runs the action, waits for the exact title, and checks the message prefix and the Mail to
     * developer button. It then dismisses with the positive button, so the next call does not find
     * this dialog on top.
     */
    private static void expect(Runnable action, String title, String messageStart) throws InterruptedException {
        action.run();
        AlertDialog dialog = waitForDialog(title);
        assertTrue(App.message(dialog), App.message(dialog).startsWith(messageStart));
        assertEquals("Mail to developer", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        App.click(dialog, DialogInterface.BUTTON_POSITIVE);
    }
}
