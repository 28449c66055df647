package media.cybercloud.cyberclauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import media.cybercloud.cyberclauth.utils.SHA512;
import media.cybercloud.cyberclauth.utils.Utilities;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private final Utilities utilities = new Utilities();

    @Test
    public void installAppHandsTheDownloadedApkToTheInstallerThroughTheFileProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String downloadLocation = app.getString(R.string.CyberClAuthDataLocation) + app.getString(R.string.CyberClAuthUpdateLocation);
        File apk = new File(Environment.getExternalStorageDirectory(), downloadLocation + app.getString(R.string.apkVip));
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "apk bytes".getBytes(StandardCharsets.UTF_8));

        utilities.installApp(app, downloadLocation, app.getString(R.string.apkVip));

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("media.cybercloud.cyberclauth.provider", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(intent.getData())) {
            assertEquals("apk bytes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void autoLogoutTimeIsForcedOnlyOnceReached() throws Exception {
        String inTenMinutes = utilities.setAutoLogout(10);
        long at = new SimpleDateFormat("yyyy:MM:dd:HH:mm").parse(inTenMinutes).getTime();
        assertTrue(Math.abs(at - (System.currentTimeMillis() + 600000)) < 61000);

        assertFalse(utilities.forceAutoLogout(inTenMinutes));
        assertTrue(utilities.forceAutoLogout(utilities.setAutoLogout(-10)));
        assertFalse(utilities.forceAutoLogout("not a date"));
    }

    @Test
    public void eachSha512KeepsItsOwnDigest() {
        SHA512 alice = new SHA512("alice-secret");
        new SHA512("bob-secret");

        assertEquals("83c7a6056291100204d9b065b1a8562421c8a9273e7020d91678af2f58b1903c"
                + "c5b23581ac3d7d320f569b02c72c28ad824b94146067678607b061360b94f943", alice.getEncrypt());
    }
}
