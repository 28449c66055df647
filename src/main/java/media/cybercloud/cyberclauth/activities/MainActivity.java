package media.cybercloud.cyberclauth.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.OSPermissionState;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionState;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

import io.hopanet.Hopa;
import java.util.concurrent.TimeUnit;

import media.cybercloud.cyberclauth.CyberClAuth;
import media.cybercloud.cyberclauth.R;
import media.cybercloud.cyberclauth.models.Ip;
import media.cybercloud.cyberclauth.models.Update;
import media.cybercloud.cyberclauth.models.User;
import media.cybercloud.cyberclauth.utils.SharedPref;
import media.cybercloud.cyberclauth.utils.Utilities;
import okhttp3.OkHttpClient;

public class MainActivity extends AppCompatActivity implements OSSubscriptionObserver {

    private static final String TAG = "MainActivity";
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private String appName = null, appNamePublic = null, appNameVip = null, appNameVipx = null;
    private String apkNamePublic = null, apkNameVip = null, apkNameVipx = null;
    private String packageNamePublic = null, packageNameVip = null, packageNameVipx = null;
    private String appFullName = null, downloadLocation = null, darkMode = null;
    private String deviceName = null, deviceModel = null, deviceManufacturer = null, deviceString = null;
    private String verifyMessage = null;
    private String OSuserPlayerId = null;
    private String currentIp = null;
    private String currentUpdate = null;
    private String currentUpdateName = null;
    private String currentVersionName = null;
    private String darkModePreferencesText = null;
    private String ipPreferencesText = null;
    private String loginPreferencesText = null;
    private String dialogTitle = null, dialogMessage = null, positiveButton = null, negativeButton = null;
    private String autoLogoutDate;

    private String tempPass;
    private String release;

    private static Boolean publicAppExists = false, vipAppExists = false, vipxAppExists = false;
    private static Update appUpdate = null;
    private static Update publicUpdate = null, vipUpdate = null, vipxUpdate = null;

    private int sdkInt;
    private int currentDayNight;
    private int currentVersionCode = 0;
    private int availableUpdates = 0;
    private Boolean isUiDark = false;
    private Boolean appExists = false;
    private Boolean isAmazon = false;
    private Boolean hasOSuserPlayerId = false;
    private Boolean permissionStatusGetEnabled = false;
    private Boolean saveLogin;

    private OSPermissionSubscriptionState permissionSubscriptionState = null;
    private OSPermissionState permissionStatus = null;
    private OSSubscriptionState subscriptionStatus = null;
    private Ip ip = null;
    private User user = null;
    private SharedPreferences settings = null, darkModePreferences, ipPreferences, loginPreferences;
    private SharedPref sharedPrefSettings = null, sharedPrefIp = null, sharedPrefLogin = null, sharedPrefDarkMode = null;
    private SharedPreferences.Editor darkModePrefsEditor, ipPrefsEditor, loginPrefsEditor;
    private Utilities utilities = null;
    private Button buttonLogIn, buttonRunVip;
    private CheckBox saveLoginCheckBox;
    private EditText editTextUsername, editTextPassword;
    private ConstraintLayout constraintLayout;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Toolbar toolbar;
    private FloatingActionButton fab;
    private OkHttpClient client;

    private Boolean loggedIn = false;
    private Boolean clickedLogin = false;
    private Boolean forceAutoLogout = false;
    private boolean readStoragePermissionGranted = false;
    private boolean writeStoragePermissionGranted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: in");
        FirebaseCrashlytics.getInstance().log("MainActivity onCreate: in");

        client = new OkHttpClient.Builder().connectTimeout(300, TimeUnit.SECONDS).readTimeout(300, TimeUnit.SECONDS).writeTimeout(300, TimeUnit.SECONDS).build();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        sharedPrefSettings = new SharedPref(this);
        settings = sharedPrefSettings.getSharedPreferences();
        darkMode = settings.getString(this.getString(R.string.prefKeyDarkMode), "n/a");
        deviceName = settings.getString(this.getString(R.string.prefKeyDeviceName), "n/a");

        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);

        release = Build.VERSION.RELEASE;
        sdkInt = Build.VERSION.SDK_INT;
        deviceModel = Build.MODEL.toUpperCase();
        deviceManufacturer = Build.MANUFACTURER.toUpperCase();
        deviceString = deviceManufacturer + " " + deviceModel + " Android " + release + ", API " + sdkInt;
        currentVersionName = "0.6.0";
        currentVersionCode = 60;
        appName = getString(R.string.app_name);
        appNamePublic = getString(R.string.appPublic);
        appNameVip = getString(R.string.appVip);
        appNameVipx = getString(R.string.appVipx);
        appFullName = appName + " " + currentVersionName + " (" + currentVersionCode + ")";
        apkNamePublic = getString(R.string.apkPublic);
        apkNameVip = getString(R.string.apkVip);
        apkNameVipx = getString(R.string.apkVipx);
        packageNamePublic = getString(R.string.public_package_name);
        packageNameVip = getString(R.string.vip_package_name);
        packageNameVipx = getString(R.string.vipx_package_name);
        downloadLocation = getString(R.string.CyberClAuthDataLocation) + getString(R.string.CyberClAuthUpdateLocation);

        if(deviceManufacturer.equals(getString(R.string.AMAZON))) {
            isAmazon = true;
        }

        darkModePreferencesText = "darkModePrefs";
        ipPreferencesText = "ipPrefs";
        loginPreferencesText = "loginPrefs";

        sharedPrefDarkMode = new SharedPref(this, darkModePreferencesText);
        darkModePreferences = sharedPrefDarkMode.getSharedPreferences();
        darkModePrefsEditor = sharedPrefDarkMode.getSharedPreferencesEditor();

        sharedPrefIp = new SharedPref(this, ipPreferencesText);
        ipPreferences = sharedPrefIp.getSharedPreferences();
        ipPrefsEditor = sharedPrefIp.getSharedPreferencesEditor();
        ip = new Ip(currentIp);

        currentIp = ipPreferences.getString("currentIp", null);
        if(currentIp != null) {
            ip.setCurrentIp(currentIp);
        }

        utilities = new Utilities();

        verifyStoragePermissions(this);

        String checkValue = "0";
        appsInstalledCheck(checkValue);

        final CyberClAuth.NotificationReceivedHandler notificationReceivedHandler = new CyberClAuth.NotificationReceivedHandler(this);
        final CyberClAuth.NotificationOpenedHandler notificationOpenedHandler = new CyberClAuth.NotificationOpenedHandler(this);

        OneSignal.setRequiresUserPrivacyConsent(true);

        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.InAppAlert)
                .setNotificationReceivedHandler(notificationReceivedHandler)
                .setNotificationOpenedHandler(notificationOpenedHandler)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        OneSignal.addSubscriptionObserver(this);

        startAction(this);

        buttonLogIn = (Button) findViewById(R.id.buttonLogIn);
        buttonRunVip = (Button) findViewById(R.id.buttonRunVip);
        editTextUsername = (EditText) findViewById(R.id.editTextUsername);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        saveLoginCheckBox = (CheckBox) findViewById(R.id.checkBoxSaveLogin);

        sharedPrefLogin = new SharedPref(this, loginPreferencesText);
        loginPreferences = sharedPrefLogin.getSharedPreferences();
        loginPrefsEditor = sharedPrefLogin.getSharedPreferencesEditor();
        loggedIn = loginPreferences.getBoolean("loggedIn", false);
        saveLogin = loginPreferences.getBoolean("saveLogin", false);

        loginPrefsEditor.putString("autoLogoutDate", "");
        loginPrefsEditor.commit();

        if(saveLogin) {
            buttonLogIn.requestFocus();
            buttonLogIn.setFocusableInTouchMode(true);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editTextUsername.getWindowToken(), 0);
            editTextUsername.setText(loginPreferences.getString("username", ""));
            editTextPassword.setText(loginPreferences.getString("password", ""));
            saveLoginCheckBox.setChecked(true);
            autoLogoutDate = loginPreferences.getString("autoLogoutDate", "");
            forceAutoLogout = false;
            logInClickHandler(null);
        }

        Hopa hopa = new Hopa.Builder().withPublisher("YOUR_HOPA_PUBLISHER_ID").build(this);
        hopa.start();

        Log.d(TAG, "onCreate: out");
        FirebaseCrashlytics.getInstance().log("MainActivity onCreate: out");
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume: in");
        FirebaseCrashlytics.getInstance().log("MainActivity onResume: in");

        super.onResume();

        if(darkMode.equals("Same As System")) {

            switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_YES:
                    isUiDark = true;
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                    isUiDark = false;
                    break;
            }
        }

        Log.d(TAG, "onResume: out");
        FirebaseCrashlytics.getInstance().log("MainActivity onResume: in");
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "onRestart: in");
        FirebaseCrashlytics.getInstance().log("MainActivity onRestart: in");

        super.onRestart();

        if(currentDayNight != AppCompatDelegate.getDefaultNightMode()){
            recreate();
        }

        Log.d(TAG, "onRestart: out");
        FirebaseCrashlytics.getInstance().log("MainActivity onRestart: in");
    }

    public static Boolean getPublicAppExists() {
        return publicAppExists;
    }

    public static Boolean getVipAppExists() {
        return vipAppExists;
    }

    public static Boolean getVipxAppExists() {
        return vipxAppExists;
    }

    public static Update getAppUpdate() {
        return appUpdate;
    }

    public static Update getPublicUpdate() {
        return publicUpdate;
    }

    public static Update getVipUpdate() {
        return vipUpdate;
    }

    public static Update getVipxUpdate() {
        return vipxUpdate;
    }

    public void checkForUpdates() {
        Log.d(TAG, "checkForUpdates: in");
        FirebaseCrashlytics.getInstance().log("MainActivity checkForUpdates: in");

        changeUi(1);

        Log.d(TAG, "checkForUpdates: out");
        FirebaseCrashlytics.getInstance().log("MainActivity checkForUpdates: out");
    }

    @Override
    public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {
        Log.d(TAG, "onOSSubscriptionChanged: in");
        FirebaseCrashlytics.getInstance().log("MainActivity onOSSubscriptionChanged: in");

        if (!stateChanges.getFrom().getSubscribed() &&
            stateChanges.getTo().getSubscribed()) {
            setOSValues();
        } else {
            OSuserPlayerId = null;
            hasOSuserPlayerId = false;
        }

        Log.d(TAG, "onOSSubscriptionChanged: out");
        FirebaseCrashlytics.getInstance().log("MainActivity onOSSubscriptionChanged: out");
    }

    private void verifyStoragePermissions(final Activity activity) {
        Log.d(TAG, "verifyStoragePermissions: in");
        FirebaseCrashlytics.getInstance().log("MainActivity verifyStoragePermissions: in");

        if(!readStoragePermissionGranted || !writeStoragePermissionGranted) {
            int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                dialogTitle = getString(R.string.please_allow_permissions);
                dialogMessage = getString(R.string.need_read_write_access);
                positiveButton = getString(R.string.retry);

                utilities.notifyDialog(this, dialogTitle, dialogMessage, positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(TAG, "notifyDialog - onClick positiveButton: in");
                        FirebaseCrashlytics.getInstance().log("MainActivity notifyDialog - onClick positiveButton: in");

                        Log.d(TAG, "notifyDialog - positiveButton Retry: in");
                        FirebaseCrashlytics.getInstance().log("MainActivity notifyDialog - positiveButton Retry: in");

                        Log.d(TAG, "notifyDialog - positiveButton Retry: in");
                        FirebaseCrashlytics.getInstance().log("MainActivity notifyDialog - positiveButton Retry: in");

                        // Request access to the external storage.
                        ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);

                        Log.d(TAG, "notifyDialog - positiveButton Retry: out");
                        FirebaseCrashlytics.getInstance().log("MainActivity notifyDialog - positiveButton Retry: out");
                    }
                });
            }
        }

        Log.d(TAG, "verifyStoragePermissions: out");
        FirebaseCrashlytics.getInstance().log("MainActivity verifyStoragePermissions: out");
    }

    private  boolean isReadStoragePermissionGranted() {
        Log.d(TAG, "isReadStoragePermissionGranted: in");
        FirebaseCrashlytics.getInstance().log("MainActivity isReadStoragePermissionGranted: in");

        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "isReadStoragePermissionGranted - Granted");
                FirebaseCrashlytics.getInstance().log("MainActivity isReadStoragePermissionGranted - Granted");

                Log.d(TAG, "isReadStoragePermissionGranted: out");
                FirebaseCrashlytics.getInstance().log("MainActivity isReadStoragePermissionGranted: out");
                return true;
            } else {
                Log.d(TAG, "isReadStoragePermissionGranted - Revoked");
                FirebaseCrashlytics.getInstance().log("MainActivity isReadStoragePermissionGranted - Revoked");

                Log.d(TAG, "isReadStoragePermissionGranted: out");
                FirebaseCrashlytics.getInstance().log("MainActivity isReadStoragePermissionGranted: out");
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.d(TAG, "isReadStoragePermissionGranted - Granted");
            FirebaseCrashlytics.getInstance().log("MainActivity isReadStoragePermissionGranted - Granted");

            Log.d(TAG, "isReadStoragePermissionGranted: out");
            FirebaseCrashlytics.getInstance().log("MainActivity isReadStoragePermissionGranted: out");
            return true;
        }
    }
}
