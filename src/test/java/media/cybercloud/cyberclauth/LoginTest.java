/*
 * Checks login end to end against the ApiServer. The cases are good and bad credentials, empty
 * fields, a saved login on restart, failed replies, login before consent, and user sections that
 * yield no logged-in user. Outcomes are read from the loginPrefs file, the snackbar, the button
 * background and the dialogs. @After restores the server's handlers for tests that swap replies.
 * Counting one MainActivity log line tells a test a reply was fully handled, even when nothing
 * visible changes.
 */
package media.cybercloud.cyberclauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import media.cybercloud.cyberclauth.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Read through the application, so it is the same file the activity writes.
     */
    private final SharedPreferences login = RuntimeEnvironment.getApplication()
            .getSharedPreferences("loginPrefs", 0);

    @Before
    public void startTheStandIn() throws Exception {
        App.startApi();
    }

    @After
    public void restoreTheStandIn() throws Exception {
        App.startApi();
    }

    @Test
    public void goodCredentialsLogInWithTheServersPermissions() throws Exception {
        MainActivity activity = App.startAgreed();

        App.logIn(activity, "carol@api-host.example", "carol-secret");

        App.waitFor(() -> "Hi carol, welcome to CyberClAuth".equals(App.snackbar(activity)));
        // The background's resource id shows the button switched to the logged-in look; this
        // happens only after the reply, hence the wait.
        App.waitFor(() -> shadowOf(activity.findViewById(R.id.buttonRunVip).getBackground())
                .getCreatedFromResId() == R.drawable.button_logged);
        // A default of false means these pass only when true was actually stored.
        assertTrue(login.getBoolean("loggedIn", false));
        // carol may run the companion apps but not update them.
        assertTrue(login.getBoolean("ARP", false));
        // A default of true means this passes only when false was actually stored, not when the
        // key is missing.
        assertFalse(login.getBoolean("AUV", true));
    }

    @Test
    public void wrongPasswordShowsTheServersReason() throws Exception {
        MainActivity activity = App.startAgreed();

        App.logIn(activity, "alice@api-host.example", "not-her-password");

        AlertDialog dialog = App.waitForDialog(R.string.database_error);
        // The message is the server's own error text.
        assertEquals("Wrong email or password", App.message(dialog));
        assertFalse(login.getBoolean("loggedIn", false));
    }

    @Test
    public void emptyFieldsAskForCredentials() {
        MainActivity activity = App.startAgreed();

        App.logIn(activity, "alice@api-host.example", "");

        // Checked without waiting, because empty fields are caught before any request is made.
        assertTrue(App.text(App.dialog(), R.string.empty_credentials));
    }

    @Test
    public void savedLoginLogsInByItselfOnTheNextStart() throws Exception {
        MainActivity first = App.startAgreed();
        ((CheckBox) first.findViewById(R.id.checkBoxSaveLogin)).setChecked(true);
        // The checkbox is set before the tap, so the credentials are saved with this login.
        App.logIn(first, "alice@api-host.example", "alice-secret");
        App.waitForLogin(first);

        MainActivity next = App.restart();

        assertTrue(((CheckBox) next.findViewById(R.id.checkBoxSaveLogin)).isChecked());
        // On the next start the greeting shows the full email, unlike the name shown after a fresh
        // login.
        App.waitFor(() -> "Hi alice@api-host.example, welcome to CyberClAuth".equals(App.snackbar(next)));
    }

    @Test
    public void failedRequestsShowTheirErrorDialogs() throws Exception {
        MainActivity activity = App.startAgreed();

        // Three failures in a row: a 500, a 200 whose body is not JSON, and no reply at all, which
        // reaches the app as an IOException.
        App.answerWith(500, "");
        App.logIn(activity, "alice@api-host.example", "alice-secret");
        AlertDialog httpError = App.waitForDialog(R.string.error_retrieving_data);
        assertEquals("Error 500", App.message(httpError));
        assertEquals("Mail to developer", httpError.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        App.click(httpError, DialogInterface.BUTTON_POSITIVE);

        App.answerWith(200, "not json");
        App.logIn(activity, "alice@api-host.example", "alice-secret");
        assertTrue(App.message(App.waitForDialog(R.string.catching_error)).startsWith("org.json.JSONException"));
        App.click(App.dialog(), DialogInterface.BUTTON_POSITIVE);

        App.answerWith(-1, "");
        App.logIn(activity, "alice@api-host.example", "alice-secret");
        assertTrue(App.message(App.waitForDialog(R.string.error_retrieving_data)).startsWith("java.io.IOException"));
        // None of the failed attempts set loggedIn.
        assertFalse(login.getBoolean("loggedIn", false));
    }

    @Test
    public void logInBeforeConsentWaitsForTheToken() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = App.start();

        // The GDPR dialog is left unanswered, so OneSignal has given no player id yet.
        App.logIn(activity, "alice@api-host.example", "alice-secret");

        // Without a player id the app asks for notifications instead of sending the login, and
        // does so during the tap.
        assertTrue(App.text(App.dialog(), R.string.allow_notifications));
        assertFalse(login.getBoolean("loggedIn", false));
    }

    @Test
    public void userSectionThatBuildsNoUserLogsNobodyIn() throws Exception {
        MainActivity activity = App.startAgreed();

        // A user section with hasErrors true and no other fields leaves loggedIn false.
        App.answerWith(200, reply("\"success\":\"true\",\"error\":\"null\",\"hasErrors\":\"true\""));
        logInAndWaitForTheReply(activity);
        assertFalse(login.getBoolean("loggedIn", false));

        // A successful user section that forbids running makes the activity finish, still without
        // storing loggedIn.
        App.answerWith(200, reply(OK + ",\"allowRunAuth\":\"false\""));
        logInAndWaitForTheReply(activity);
        assertTrue(activity.isFinishing());
        assertFalse(login.getBoolean("loggedIn", false));
    }

    /** A section of the login reply that reports success. */
    private static final String OK = "\"success\":\"true\",\"error\":\"null\",\"hasErrors\":\"false\"";

    /**
     * Wraps the given user fields in a full reply whose other sections all succeed; for example,
     * reply(OK) gives a user section holding only the three status fields.
     */
    private static String reply(String user) {
        return "{\"response\":{\"sender\":\"CyberClAuth\"," + OK + ",\"user\":{" + user + "},\"notify\":{" + OK
                + "},\"userNotify\":{" + OK + "},\"ip\":{" + OK + "},\"userIp\":{" + OK + "}}}";
    }

    /** Logs in and waits until the reply has been handled to its end. */
    private static void logInAndWaitForTheReply(MainActivity activity) throws InterruptedException {
        // Counted before the tap, so a line from an earlier reply cannot end the wait.
        long handled = replies();
        App.logIn(activity, "alice@api-host.example", "alice-secret");
        App.waitFor(() -> replies() > handled);
    }

    private static long replies() {
        // Counts this exact message under the MainActivity tag; only the increase since the count
        // before the tap matters.
        return ShadowLog.getLogsForTag("MainActivity").stream()
                .filter(log -> log.msg.equals("getUserDetails - onResponse: out")).count();
    }
}
