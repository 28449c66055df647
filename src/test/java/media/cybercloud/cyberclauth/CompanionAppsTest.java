/*
 * Checks the run buttons that hand a logged-in user over to an installed companion app. Packages
 * are installed with App.install, login goes through the ApiServer, and then the test checks
 * either the intent the activity started or the dialog it showed. The server's per-user
 * permissions decide the outcome, so each test logs in with the account whose rights it needs.
 */
package media.cybercloud.cyberclauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import media.cybercloud.cyberclauth.activities.MainActivity;
import media.cybercloud.cyberclauth.utils.SHA512;

@RunWith(RobolectricTestRunner.class)
public class CompanionAppsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startTheStandIn() throws Exception {
        App.startApi();
    }

    @Test
    public void runStartsTheInstalledCompanionAppWithTheUsersDetailsAndCloses() throws Exception {
        // Both apps are installed before login, so they are present whenever the app looks them
        // up.
        App.install(R.string.public_package_name, R.string.public_login_intent);
        App.install(R.string.vipx_package_name, R.string.vipx_login_intent);
        MainActivity activity = App.loggedIn("alice@api-host.example", "alice-secret");

        activity.findViewById(R.id.buttonRunPublic).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Resolving through the package manager shows the intent reaches the installed
        // LoginActivity, not merely that it names a package.
        assertEquals(app.getString(R.string.public_package_name),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.packageName);
        // Every extra is a string, so success is the text true.
        assertEquals("true", intent.getStringExtra("success"));
        assertEquals("https://api-host.example/api/v2/user/", intent.getStringExtra("url"));
        // Only the part of the email before the at sign is passed: for name@host the extra holds
        // name.
        assertEquals("alice", intent.getStringExtra("email"));
        // The password travels as the app's SHA512 hash of it, never as the typed text.
        assertEquals(new SHA512("alice-secret").getEncrypt(), intent.getStringExtra("p"));
        assertNotNull(intent.getStringExtra("uuid"));
        // Comes from the versionName that App.install gave the package.
        assertEquals("1.2.0", intent.getStringExtra("versionName"));
        // After handing over, the activity finishes itself.
        assertTrue(activity.isFinishing());

        activity.findViewById(R.id.buttonRunVipx).performClick();
        // For the second app only the package name of the started intent is compared.
        assertEquals(app.getString(R.string.vipx_package_name), shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void notLoggedInOrNotInstalledGiveTheirDialogs() throws Exception {
        MainActivity activity = App.startAgreed();
        activity.findViewById(R.id.buttonRunPublic).performClick();
        assertTrue(App.text(App.dialog(), R.string.please_log_in));

        App.logIn(activity, "alice@api-host.example", "alice-secret");
        App.waitForLogin(activity);
        activity.findViewById(R.id.buttonRunPublic).performClick();

        AlertDialog dialog = App.dialog();
        assertEquals("Unable to Run CyberCloud Public", App.title(dialog));
        assertEquals(app.getString(R.string.error_app_not_installed_download_and_install), App.message(dialog));
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Declining the download offer starts no activity.
        App.click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The next start keeps the stored login, but nobody has logged in on it yet.
        MainActivity next = App.restart();
        next.findViewById(R.id.buttonRunPublic).performClick();
        assertTrue(App.text(App.dialog(next), R.string.please_log_in));
    }

    @Test
    public void userNotAllowedToRunIsTold() throws Exception {
        App.install(R.string.public_package_name, R.string.public_login_intent);
        MainActivity activity = App.loggedIn("bob@api-host.example", "bob-secret");

        activity.findViewById(R.id.buttonRunPublic).performClick();

        assertEquals("Unable to Run Public", App.title(App.dialog()));
        assertEquals("You are currently not able to run CyberCloud Public", App.message(App.dialog()));
    }

    @Test
    public void userNotAllowedToUpdateIsTold() throws Exception {
        App.install(R.string.public_package_name, R.string.public_login_intent);
        MainActivity activity = App.loggedIn("carol@api-host.example", "carol-secret");

        activity.findViewById(R.id.buttonRunPublic).performClick();

        assertEquals("Unable to Update CyberCloud Public", App.title(App.dialog()));
        // The account the server forbids updating for gets the update dialog, and no activity is
        // started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
