package media.cybercloud.cyberclauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.onesignal.OneSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import media.cybercloud.cyberclauth.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheMainScreenAndAsksForStorageAndConsent() {
        MainActivity activity = App.start();

        assertTrue(RuntimeEnvironment.getApplication() instanceof CyberClAuth);
        for (int id : new int[]{R.id.toolbar, R.id.editTextUsername, R.id.editTextPassword, R.id.checkBoxSaveLogin,
                R.id.buttonLogIn, R.id.buttonRunPublic, R.id.buttonRunVip, R.id.buttonRunVipx,
                R.id.buttonBackupFavorites, R.id.buttonBackupWatchedEpisodes, R.id.buttonBackupWatchedMovies}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());

        assertEquals(2, ShadowDialog.getShownDialogs().size());
        AlertDialog storage = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertTrue(App.text(storage, R.string.please_allow_permissions));
        assertTrue(App.text(App.dialog(), R.string.gdpr_title));

        App.click(storage, DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]
                .endsWith("EXTERNAL_STORAGE"));
    }

    @Test
    public void agreeGivesConsentShowsTheFabAndIsNotAskedAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = App.start();
        assertFalse(OneSignal.userProvidedPrivacyConsent());

        App.click(App.dialog(), DialogInterface.BUTTON_POSITIVE);

        assertTrue(OneSignal.userProvidedPrivacyConsent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertFalse(activity.isFinishing());

        ShadowDialog.reset();
        MainActivity next = App.start();
        assertNull(App.dialog());
        assertEquals(View.VISIBLE, next.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void dontAgreeClosesTheApp() {
        MainActivity activity = App.start();

        App.click(App.dialog(), DialogInterface.BUTTON_NEGATIVE);

        assertFalse(OneSignal.userProvidedPrivacyConsent());
        assertTrue(activity.isFinishing());
    }
}
