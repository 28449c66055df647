package media.cybercloud.cyberclauth.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.OSSubscriptionObserver;
import media.cybercloud.cyberclauth.R;
import media.cybercloud.cyberclauth.models.Update;
import media.cybercloud.cyberclauth.models.User;
import media.cybercloud.cyberclauth.utils.Utilities;

/**
 * Launcher screen for the public, VIP and VIPX companion apps. It checks which of them are
 * installed and hands the signed-in user's details to the chosen one. It also observes OneSignal
 * subscription changes.
 */
public class MainActivity extends AppCompatActivity implements OSSubscriptionObserver {

    /**
     * Static, so these values are shared by every instance of this activity and survive its
     * recreation within the process. They stay null until appsInstalledCheck sets them.
     */
    private static Boolean publicAppExists;
    private static Boolean vipAppExists;
    private static Boolean vipxAppExists;
    /**
     * One Update per app, created on the first lookup and then updated in place. targetPackageFor
     * compares against these by reference, so they must not be replaced with equal copies.
     */
    private static Update appUpdate;
    private static Update publicUpdate;
    private static Update vipUpdate;
    private static Update vipxUpdate;

    private SharedPreferences loginPreferences;
    private SharedPreferences settings;
    private String OSuserPlayerId = null;
    private Boolean loggedIn;

    private int sdkInt;
    private String release;
    private int availableUpdates;
    private Boolean appExists;

    private String appName = null;
    private String appNamePublic = null;
    private String appNameVip = null;
    private String appNameVipx = null;
    private String apkNamePublic = null;
    private String apkNameVip = null;
    private String apkNameVipx = null;
    private String packageNamePublic = null;
    private String packageNameVip = null;
    private String packageNameVipx = null;
    private String appFullName = null;
    private String deviceName = null;
    private String deviceModel = null;
    private String deviceManufacturer = null;
    private String deviceString = null;
    private String verifyMessage = null;
    private String currentIp = null;
    private String dialogTitle = null;
    private String dialogMessage = null;
    private String positiveButton = null;
    private String negativeButton = null;

    private User user;
    private Utilities utilities;

    private ConstraintLayout constraintLayout;

    private Button buttonRunVip;

    public void runVipClickHandler(View view) {
        Log.d("MainActivity", "runVipClickHandler: in");
        FirebaseCrashlytics.getInstance().log("MainActivity runVipClickHandler: in");
        // Re-read from preferences on every click instead of trusting the field, so a logout
        // elsewhere is seen here.
        loggedIn = loginPreferences.getBoolean("loggedIn", false);
        if (loggedIn) {
            // Refreshes only the VIP flag right before it is read, so an app installed or removed
            // since the last full check is seen.
            appsInstalledCheck(packageNameVip);
            // Cleared so text from a previous click cannot show up in this click's dialog.
            dialogTitle = null;
            dialogMessage = null;
            positiveButton = getString(R.string.update);
            negativeButton = getString(R.string.mail_to_developer);
            // null means no dialog (the app was launched or nothing applies), true means an
            // information dialog, false means an error dialog whose negative button offers a mail.
            Boolean notifyTrueErrorFalse = null;
            if (vipAppExists) {
                if (user.isAllowRunVip()) {
                    if (user.isAllowUpdateVip()) {
                        // The app is launched only when nothing is pending; any count of 1 or more
                        // blocks it.
                        if (availableUpdates < 1) {
                            runIntent(getString(R.string.vip_login_intent), vipUpdate);
                        } else {
                            dialogTitle = getString(R.string.error_unable_to) + " " + getString(R.string.buttonRunVip);
                            dialogMessage = getString(R.string.error_you_are_currently_not_able_to) + " " + getString(R.string.run).toLowerCase() + " " + getString(R.string.appVip) + ".\n" + getString(R.string.error_update_other_apps_first) + " " + getString(R.string.run).toLowerCase() + " " + getString(R.string.appVip);
                            positiveButton = getString(R.string.ok);
                            notifyTrueErrorFalse = true;
                        }
                    }
                } else {
                    dialogTitle = getString(R.string.error_unable_to) + " " + getString(R.string.buttonRunVip);
                    dialogMessage = getString(R.string.error_you_are_currently_not_able_to) + " " + getString(R.string.run).toLowerCase() + " " + getString(R.string.appVip);
                    positiveButton = getString(R.string.ok);
                    notifyTrueErrorFalse = false;
                }
            } else {
                if (user.isAllowUpdateVip()) {
                    dialogTitle = getString(R.string.error_unable_to) + " " + getString(R.string.run) + " " + getString(R.string.appVip);
                    dialogMessage = getString(R.string.error_app_not_installed_download_and_install);
                    positiveButton = getString(R.string.yes);
                    negativeButton = getString(R.string.no);
                    notifyTrueErrorFalse = false;
                }
            }
            // Runs last on purpose. When updating is not allowed, this message replaces any
            // earlier choice, including the "not able to run" one.
            if (!user.isAllowUpdateVip()) {
                dialogTitle = getString(R.string.error_unable_to) + " " + getString(R.string.update) + " " + getString(R.string.appVip);
                dialogMessage = getString(R.string.error_you_are_currently_not_able_to) + " " + getString(R.string.update).toLowerCase() + " " + getString(R.string.appVip);
                positiveButton = getString(R.string.ok);
                notifyTrueErrorFalse = false;
            }
            if (notifyTrueErrorFalse != null) {
                if (notifyTrueErrorFalse) {
                    utilities.notifyDialog(this, dialogTitle, dialogMessage, positiveButton, null);
                } else {
                    // The negative-button listener always composes the mail, whatever label the
                    // negative button carries.
                    utilities.errorDialog(this, dialogTitle, dialogMessage, positiveButton, negativeButton, null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int id) {
                            Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                            //User clicked negativeButton button.
                            //Send mail to developer.
                            Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
                            verifyMessage = utilities.generateVerifyMessage();
                            Intent i = new Intent(Intent.ACTION_SEND);
                            // Includes the dialog text, device details and a freshly generated
                            // verify message, so the mail describes the failure that was just
                            // shown.
                            String emailBody = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
                            String recipient = getString(R.string.info_email);
                            String subject = getString(R.string.error_email_subject);
                            i.setType("message/rfc822");
                            i.putExtra(Intent.EXTRA_EMAIL, new String[] {recipient});
                            i.putExtra(Intent.EXTRA_SUBJECT, subject);
                            i.putExtra(Intent.EXTRA_TEXT, emailBody);
                            try {
                                startActivity(Intent.createChooser(i, "Send mail..."));
                            } catch (ActivityNotFoundException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                // Shown when no app can handle ACTION_SEND; the failure is also
                                // reported to Crashlytics.
                                utilities.showSnackbar(getApplicationContext(), constraintLayout, getString(R.string.no_email_clients), 0, R.color.colorBtnLoggedOut);
                            }
                            Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");
                            Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                        }
                    });
                }
            }
        } else {
            notLoggedIn();
        }
        Log.d("MainActivity", "runVipClickHandler: out");
        FirebaseCrashlytics.getInstance().log("MainActivity runVipClickHandler: out");
    }

    public void runVipxClickHandler(View view) {
    }

    private void appsInstalledCheck(String packageName) {
        Log.d("MainActivity", "appsInstalledCheck: in");
        FirebaseCrashlytics.getInstance().log("MainActivity appsInstalledCheck: in");
        // "0" is the value that asks for a full check of all apps. Any other value that matches
        // none of the three package names changes no flag.
        if (packageName.equals("0")) {
            appExists = isAppInstalled(appName);
            publicAppExists = isAppInstalled(packageNamePublic);
            vipAppExists = isAppInstalled(packageNameVip);
            vipxAppExists = isAppInstalled(packageNameVipx);
        } else {
            if (packageName.equals(packageNamePublic)) {
                publicAppExists = isAppInstalled(packageNamePublic);
            } else if (packageName.equals(packageNameVip)) {
                vipAppExists = isAppInstalled(packageNameVip);
            } else if (packageName.equals(packageNameVipx)) {
                vipxAppExists = isAppInstalled(packageNameVipx);
            }
        }
        // Regenerated after every check so it reflects the checksums just collected.
        verifyMessage = utilities.generateVerifyMessage();
        Log.d("MainActivity", "appsInstalledCheck: out");
        FirebaseCrashlytics.getInstance().log("MainActivity appsInstalledCheck: out");
    }

    /**
     * Returns true only when the package manager finds the package. As a side effect it creates or
     * refreshes the matching static Update.
     */
    private Boolean isAppInstalled(String packageName) {
        Log.d("MainActivity", "isAppInstalled: in");
        FirebaseCrashlytics.getInstance().log("MainActivity isAppInstalled: in");
        String versionName = "0.0.0";
        int versionCode = 0;
        // This local hides the field of the same name, so the field is left unchanged here. It
        // ends up holding the checksum followed by a blank line.
        String verifyMessage = "";
        PackageManager pm = getPackageManager();
        boolean appInstalled = false;
        // The own app is matched by appName, but its lookup uses the package_name resource.
        if (packageName.equals(appName)) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(getString(R.string.package_name), 0);
                versionName = packageInfo.versionName;
                // Below API 28 the int versionCode is used. From API 28 the long value is cast to
                // int, which keeps only the low 32 bits: 0x1_0000_0005 becomes 5.
                if (Build.VERSION.SDK_INT < 28) {
                    //noinspection deprecation
                    versionCode = packageInfo.versionCode;
                } else {
                    versionCode = (int) packageInfo.getLongVersionCode();
                }
                String checksum = utilities.getChecksum(packageInfo);
                verifyMessage = verifyMessage + checksum + "\n\n";
                appInstalled = true;
                if (appUpdate == null) {
                    appUpdate = new Update(appName, appName, versionName, versionCode, appInstalled, checksum, verifyMessage);
                } else {
                    appUpdate.setCurrentVersionName(versionName);
                    appUpdate.setCurrentVersionCode(versionCode);
                    appUpdate.setMd5(checksum);
                }
            } catch (PackageManager.NameNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                if (appUpdate == null) {
                    appUpdate = new Update(appName,versionName,versionCode,appInstalled);
                }
            }
        } else if (packageName.equals(getString(R.string.public_package_name))){
            try {
                // This first lookup only probes whether the package exists. A missing package
                // throws here and skips to the catch.
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                PackageInfo packageInfo = pm.getPackageInfo(getString(R.string.public_package_name), 0);
                versionName = packageInfo.versionName;
                if (Build.VERSION.SDK_INT < 28) {
                    //noinspection deprecation
                    versionCode = packageInfo.versionCode;
                } else {
                    versionCode = (int) packageInfo.getLongVersionCode();
                }
                String checksum = utilities.getChecksum(packageInfo);
                verifyMessage = verifyMessage + checksum + "\n\n";
                appInstalled = true;
                if (publicUpdate == null) {
                    publicUpdate = new Update(appNamePublic, apkNamePublic, versionName, versionCode, appInstalled, checksum, verifyMessage);
                } else {
                    publicUpdate.setCurrentVersionName(versionName);
                    publicUpdate.setCurrentVersionCode(versionCode);
                    publicUpdate.setMd5(checksum);
                }
            } catch (PackageManager.NameNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                if (publicUpdate == null) {
                    publicUpdate = new Update(appNamePublic, versionName, versionCode, appInstalled);
                }
            }
        } else if (packageName.equals(getString(R.string.vip_package_name))) {
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                PackageInfo packageInfo = pm.getPackageInfo(getString(R.string.vip_package_name), 0);
                versionName = packageInfo.versionName;
                if (Build.VERSION.SDK_INT < 28) {
                    //noinspection deprecation
                    versionCode = packageInfo.versionCode;
                } else {
                    versionCode = (int) packageInfo.getLongVersionCode();
                }
                String checksum = utilities.getChecksum(packageInfo);
                verifyMessage = verifyMessage + checksum + "\n\n";
                appInstalled = true;
                if (vipUpdate == null) {
                    vipUpdate = new Update(appNameVip, apkNameVip, versionName, versionCode, appInstalled, checksum, verifyMessage);
                } else {
                    vipUpdate.setCurrentVersionName(versionName);
                    vipUpdate.setCurrentVersionCode(versionCode);
                    vipUpdate.setMd5(checksum);
                }
            } catch (PackageManager.NameNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                if (vipUpdate == null) {
                    vipUpdate = new Update(appNameVip, versionName, versionCode, appInstalled);
                }
            }
        } else if (packageName.equals(getString(R.string.vipx_package_name))){
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                PackageInfo packageInfo = pm.getPackageInfo(getString(R.string.vipx_package_name), 0);
                versionName = packageInfo.versionName;
                if (Build.VERSION.SDK_INT < 28) {
                    //noinspection deprecation
                    versionCode = packageInfo.versionCode;
                } else {
                    versionCode = (int) packageInfo.getLongVersionCode();
                }
                String checksum = utilities.getChecksum(packageInfo);
                verifyMessage = verifyMessage + checksum + "\n\n";
                appInstalled = true;
                if (vipxUpdate == null) {
                    vipxUpdate = new Update(appNameVipx, apkNameVipx, versionName, versionCode, appInstalled, checksum, verifyMessage);
                } else {
                    vipxUpdate.setCurrentVersionName(versionName);
                    vipxUpdate.setCurrentVersionCode(versionCode);
                    vipxUpdate.setMd5(checksum);
                }
            } catch (PackageManager.NameNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                if (vipxUpdate == null) {
                    vipxUpdate = new Update(appNameVipx, versionName, versionCode, appInstalled);
                }
            }
        }
        Log.d("MainActivity", "isAppInstalled: out");
        FirebaseCrashlytics.getInstance().log("MainActivity isAppInstalled: out");
        return appInstalled;
    }

    /**
     * Starts the target app's login activity with the user's details as string extras, then exits
     * this app.
     */
    private void runIntent(String intentToRun, Update update) {
        Log.d("MainActivity", "runIntent: in");
        FirebaseCrashlytics.getInstance().log("MainActivity runIntent: in");
        // Re-read so the "success" extra carries the current login state as "true" or "false".
        loggedIn = loginPreferences.getBoolean("loggedIn", false);
        // The pieces are joined with no separator, so each resource must carry its own slashes.
        String webUrl = getString(R.string.websiteUrlHttps) + getString(R.string.websiteUrl) + getString(R.string.apiUrl);
        String apiVersion = getString(R.string.apiVersion);
        String apiUserUrl = getString(R.string.apiUrlUser);
        String url =  webUrl + apiVersion + apiUserUrl;
        String success = String.valueOf(loggedIn);
        String email = user.getUsername();
        String p = user.getPassword();
        // Stays null until a OneSignal player id has been stored in this field.
        String uuid = OSuserPlayerId;
        String versionName = update.getCurrentVersionName();
        String versionCode = String.valueOf(update.getCurrentVersionCode());
        // The literal string "null" is sent, not a null extra, so the receiver always gets a
        // string.
        currentIp = "null";
        deviceName = settings.getString(getString(R.string.prefKeyDeviceName), null);
        if (deviceName == null) {
            deviceName = "null";
        }

        Intent intent = new Intent(intentToRun);
        // Restricts delivery to the app this Update belongs to. A null result leaves the intent
        // implicit.
        intent.setPackage(targetPackageFor(update));
        // Needed so the target opens in its own task; this app exits right after starting it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("success", success);
        intent.putExtra("sender", appName);
        intent.putExtra("url", url);
        intent.putExtra("email", email);
        intent.putExtra("p", p);
        intent.putExtra("uuid", uuid);
        intent.putExtra("versionName", versionName);
        // Sent as a string, like every other extra here, so the receiver must parse it.
        intent.putExtra("versionCode", versionCode);
        intent.putExtra("deviceManufacturer", deviceManufacturer);
        intent.putExtra("deviceModel", deviceModel);
        intent.putExtra("androidRelease", release);
        intent.putExtra("androidApi", String.valueOf(sdkInt));
        intent.putExtra("deviceName", deviceName);
        intent.putExtra("lastKnownIp", currentIp);
        startActivity(intent);
        utilities.exitApp(this);
        Log.d("MainActivity", "runIntent: out");
        FirebaseCrashlytics.getInstance().log("MainActivity runIntent: out");
    }

    /**
     * Matches by reference, not equals(). Only the exact static Update objects map to a package;
     * appUpdate, null or any other object gives null.
     */
    private String targetPackageFor(Update update) {
        if (update != null && update == publicUpdate) {
            return getString(R.string.public_package_name);
        } else if (update != null && update == vipUpdate) {
            return getString(R.string.vip_package_name);
        } else if (update != null && update == vipxUpdate) {
            return getString(R.string.vipx_package_name);
        }
        return null;
    }

    /**
     * Opens the account page on the website; the URL parts are joined with no separator.
     */
    public void accountClickHandler(View view) {
        Log.d("MainActivity", "accountClickHandler: in");
        FirebaseCrashlytics.getInstance().log("MainActivity accountClickHandler: in");
        String webUrl = getString(R.string.websiteUrlHttps) + getString(R.string.websiteUrl) + getString(R.string.accountUrl);
        goToUrl(webUrl);
        Log.d("MainActivity", "accountClickHandler: out");
        FirebaseCrashlytics.getInstance().log("MainActivity accountClickHandler: out");
    }

    public void registerClickHandler(View view) {
        Log.d("MainActivity", "registerClickHandler: in");
        FirebaseCrashlytics.getInstance().log("MainActivity registerClickHandler: in");
        String webUrl = getString(R.string.websiteUrlHttps) + getString(R.string.websiteUrl) + getString(R.string.registerUrl);
        goToUrl(webUrl);
        Log.d("MainActivity", "registerClickHandler: out");
        FirebaseCrashlytics.getInstance().log("MainActivity registerClickHandler: out");
    }
}
