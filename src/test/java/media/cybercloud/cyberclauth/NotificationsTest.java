package media.cybercloud.cyberclauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;


import media.cybercloud.cyberclauth.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startTheApp() {
        App.startAgreed();
    }

    private Intent open(Notification notification, int button) throws Exception {
        App.open(notification, button);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void pushedNotificationIsShownGreenAndOpeningItBringsMainActivityForward() throws Exception {
        Notification notification = App.push("{\"id\":\"n1\",\"title\":\"New episode\",\"body\":\"Watch it now\","
                + "\"additionalData\":{\"customkey\":\"promo\",\"activityToBeOpened\":\"MainActivity\"}}");

        assertEquals(0xFF00FF00, notification.color);
        assertEquals("New episode", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(ShadowLog.getLogsForTag("NotificationReceivedHnd").stream()
                .anyMatch(log -> log.msg.endsWith("customkey set with value: promo")));

        Intent opened = open(notification, -1);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, opened.getFlags());
    }

    @Test
    public void openedHandlerFollowsActivityToBeOpenedAndTheButtons() throws Exception {
        assertNull(open(App.push("{\"id\":\"n2\",\"title\":\"t\",\"additionalData\":{\"activityToBeOpened\":\"AnotherActivity\"}}"), -1));
        assertEquals(MainActivity.class.getName(),
                open(App.push("{\"id\":\"n3\",\"title\":\"t\",\"additionalData\":{\"activityToBeOpened\":\"Other\"}}"), -1)
                        .getComponent().getClassName());

        Notification url = App.push("{\"id\":\"n5\",\"title\":\"t\",\"additionalData\":"
                + "{\"activityToBeOpened\":\"AnotherActivity\",\"openURL\":\"https://api-host.example/\"}}");
        assertEquals("https://api-host.example/", open(url, -1).getStringExtra("openURL"));

        Notification buttons = App.push("{\"id\":\"n4\",\"title\":\"t\",\"buttons\":[{\"id\":\"ActionOne\",\"text\":\"One\"},"
                + "{\"id\":\"ActionTwo\",\"text\":\"Two\"},{\"id\":\"ActionThree\",\"text\":\"Three\"}]}");
        assertNull(open(buttons, -1));
        assertNull(ShadowToast.getLatestToast());
        open(buttons, 0);
        assertEquals("ActionOne Button was pressed", ShadowToast.getTextOfLatestToast());
        open(buttons, 1);
        assertEquals("ActionTwo Button was pressed", ShadowToast.getTextOfLatestToast());
        open(buttons, 2);
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
