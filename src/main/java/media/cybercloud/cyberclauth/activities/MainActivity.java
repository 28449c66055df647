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

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import androidx.core.content.ContextCompat;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.HashMap;
import media.cybercloud.cyberclauth.utils.SHA512;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// MainActivity Class
/**
 * Launcher screen for the public, VIP and VIPX companion apps. It checks which of them are
 * installed and hands the signed-in user's details to the chosen one. It also observes OneSignal
 * subscription changes.
 *
 * Main screen activity; it also observes OneSignal subscription changes through
 * OSSubscriptionObserver.
 *
 * Activity that uploads backup files from external storage to the cloud. As an
 * OSSubscriptionObserver it also receives OneSignal subscription changes.
 *
 * Activity that posts a backup to the server and reports the outcome to the user in dialogs.
 *
 * Activity that gates OneSignal on privacy consent, then uses the floating button to request a
 * token by the OneSignal player ID once notifications are enabled.
 */
public class MainActivity extends AppCompatActivity implements OSSubscriptionObserver {

    private static final String TAG = "MainActivity";
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Sent as "sender" and compared with the "sender" in the reply. It must not be null when a
     * request is made.
     */
    private String appName = null, appNamePublic = null, appNameVip = null, appNameVipx = null;
    private String apkNamePublic = null, apkNameVip = null, apkNameVipx = null;
    private String packageNamePublic = null, packageNameVip = null, packageNameVipx = null;
    // Initialization
    private String appFullName = null, downloadLocation = null, darkMode = null;
    /**
     * Each of these is sent as a form field with every request. They must be set first, because a
     * null value stops the form from building.
     */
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
    // AlertDialog
    /**
     * Shared by every dialog in this class. The mail-to-developer handlers read dialogTitle and
     * dialogMessage when the button is clicked, not when the dialog is built, so a later dialog
     * that overwrites them changes what an earlier dialog would mail.
     */
    /**
     * Dialog text is held in shared fields that every dialog overwrites. The mail-to-developer
     * handlers read them again when clicked, so the mail carries whatever was stored last.
     */
    /**
     * The dialog fields are shared by every error path, and the mail listeners read them when the
     * button is clicked, not when the dialog opens. A later error therefore changes what an
     * earlier dialog's report contains.
     */
    /**
     * These hold the text of the most recent dialog. Every dialog path overwrites them before
     * showing its dialog, and the mail listeners read them later, when the user presses the
     * button.
     */
    private String dialogTitle = null, dialogMessage = null, positiveButton = null, negativeButton = null;
    private String autoLogoutDate;

    /**
     * Holds the password until a successful response hands it to the User. It is cleared after
     * that.
     */
    private String tempPass;
    private String release;

    /**
     * Static, so these values are shared by every instance of this activity and survive its
     * recreation within the process. They stay false until appsInstalledCheck sets them.
     */
    private static Boolean publicAppExists = false, vipAppExists = false, vipxAppExists = false;
    /**
     * One Update per app, created on the first lookup and then updated in place. targetPackageFor
     * compares against these by reference, so they must not be replaced with equal copies.
     */
    private static Update appUpdate = null;
    private static Update publicUpdate = null, vipUpdate = null, vipxUpdate = null;

    private int sdkInt;
    private int currentDayNight;
    /**
     * Sent as the "versionCode" form field after conversion to text.
     */
    private int currentVersionCode = 0;
    private int availableUpdates = 0;
    private Boolean isUiDark = false;
    private Boolean appExists = false;
    private Boolean isAmazon = false;
    // Other variables
    private Boolean hasOSuserPlayerId = false;
    private Boolean permissionStatusGetEnabled = false;
    private Boolean saveLogin;

    private OSPermissionSubscriptionState permissionSubscriptionState = null;
    private OSPermissionState permissionStatus = null;
    private OSSubscriptionState subscriptionStatus = null;
    // Classes
    private Ip ip = null;
    private User user = null;
    private SharedPreferences settings = null, darkModePreferences, ipPreferences, loginPreferences;
    private SharedPref sharedPrefSettings = null, sharedPrefIp = null, sharedPrefLogin = null, sharedPrefDarkMode = null;
    private SharedPreferences.Editor darkModePrefsEditor, ipPrefsEditor, loginPrefsEditor;
    // Utilities
    private Utilities utilities = null;
    // XML reference
    private Button buttonLogIn, buttonRunVip;
    private CheckBox saveLoginCheckBox;
    private EditText editTextUsername, editTextPassword;
    // class vars
    private ConstraintLayout constraintLayout;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Toolbar toolbar;
    /**
     * Hidden while a request is pending and shown again in both callbacks.
     */
    private FloatingActionButton fab;
    // Http Client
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

        buttonLogIn = findViewById(R.id.buttonLogIn);
        buttonRunVip = findViewById(R.id.buttonRunVip);
        editTextUsername = findViewById(R.id.editTextUsername);
        editTextPassword = findViewById(R.id.editTextPassword);
        saveLoginCheckBox = findViewById(R.id.checkBoxSaveLogin);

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

    private boolean isWriteStoragePermissionGranted() {
        Log.d("MainActivity", "isWriteStoragePermissionGranted: in");
        FirebaseCrashlytics.getInstance().log("MainActivity isWriteStoragePermissionGranted: in");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.d("MainActivity", "isWriteStoragePermissionGranted - Granted");
                FirebaseCrashlytics.getInstance().log("MainActivity isWriteStoragePermissionGranted - Granted");
                Log.d("MainActivity", "isWriteStoragePermissionGranted: out");
                FirebaseCrashlytics.getInstance().log("MainActivity isWriteStoragePermissionGranted: out");
                return true;
            } else {
                Log.d("MainActivity", "isWriteStoragePermissionGranted - Revoked");
                FirebaseCrashlytics.getInstance().log("MainActivity isWriteStoragePermissionGranted - Revoked");
                Log.d("MainActivity", "isWriteStoragePermissionGranted: out");
                FirebaseCrashlytics.getInstance().log("MainActivity isWriteStoragePermissionGranted: out");
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.d("MainActivity", "isWriteStoragePermissionGranted - Granted");
            FirebaseCrashlytics.getInstance().log("MainActivity isWriteStoragePermissionGranted - Granted");
            Log.d("MainActivity", "isWriteStoragePermissionGranted: out");
            FirebaseCrashlytics.getInstance().log("MainActivity isWriteStoragePermissionGranted: out");
            return true;
        }
    }



    public void logInClickHandler(View view) {
        Log.d("MainActivity", "logInClickHandler: in");
        FirebaseCrashlytics.getInstance().log("MainActivity logInClickHandler: in");

        readStoragePermissionGranted = isReadStoragePermissionGranted();
        writeStoragePermissionGranted = isWriteStoragePermissionGranted();

        // Only perform operation if permission has been granted for both reading and writing, else request permissions
        if (readStoragePermissionGranted && writeStoragePermissionGranted) {
            Log.d("MainActivity", "Permissions granted for read and write: in");
            FirebaseCrashlytics.getInstance().log("MainActivity Permissions granted for read and write: in");

            // Read OneSignal subscription values
            setOSValues();


            // Check if user has notifications enabled
            if (utilities.areNotificationsEnabled(getApplicationContext())) {

                // Only continue with logging in if the token is generated by OneSignal
                if (hasOSuserPlayerId && permissionStatusGetEnabled) {


                    // Get username field from resource ID
                    editTextUsername = findViewById(R.id.editTextUsername);
                    // Get password field from resource ID
                    editTextPassword = findViewById(R.id.editTextPassword);

                    // Get username string value from editText and assign to string variable
                    String editTextUsernameValue = editTextUsername.getText().toString();
                    // Get password string value from editText and assign to string variable
                    String editTextPasswordValue = editTextPassword.getText().toString();

                    boolean fieldsAreValid = false;
                    // Check that username and password are not empty
                    if (!editTextUsernameValue.isEmpty() && !editTextPasswordValue.isEmpty()) {
                        fieldsAreValid = true;
                    }
                    // Username and password cannot be empty
                    else {
                        cantBeEmpty();
                    }

                    if (fieldsAreValid) {

                        // Check if the session has not been forced to expire
                        if (!forceAutoLogout) {

                            // Hash password using the SHA-512 algorithm
                            SHA512 mSHA512 = new SHA512(editTextPasswordValue);
                            String mSHA512Password = mSHA512.getEncrypt();

                            // Set isValid to false to see if password is invalid
                            boolean isValid = false;
                            // Password entered by user is valid
                            if (!mSHA512Password.isEmpty()) {
                                isValid = true;
                            }
                            // Password entered by user is invalid
                            else {
                                cantBeEmpty();
                            }

                            // If password entered by user is valid
                            if (isValid) {
                                try {
                                    // Check if "Save password" checkbox is set to true
                                    if (saveLoginCheckBox.isChecked()) {

                                        // Add Boolean "saveLogin" to Object holding detailed preferences,
                                        // value set to "true"
                                        loginPrefsEditor.putBoolean("saveLogin", true);
                                        // Add String "username" to Object holding detailed preferences,
                                        // value set to string value of editTextUsernameValue
                                        loginPrefsEditor.putString("username", editTextUsernameValue);
                                        // Add String "password" to Object holding detailed preferences,
                                        // value set to string value of editTextPasswordValue
                                        loginPrefsEditor.putString("password", editTextPasswordValue);
                                        // Commit creation of loginPrefsEditor preferences
                                        loginPrefsEditor.commit();

                                    }
                                    // "Save password" checkbox is set to false
                                    else {
                                        // Clear loginPrefsEditor object values
                                        loginPrefsEditor.clear();
                                        // Commit creation of loginPrefsEditor preferences
                                        loginPrefsEditor.commit();
                                    }

                                    tempPass = mSHA512Password;



                                    // User is not logged in yet
                                    if (!loggedIn) {
                                        if (!clickedLogin) {
                                            dialogMessage = getString(R.string.be_patient)
                                                    + ", " + getString(R.string.logging_in) + " ...";
                                            utilities.showSnackbar(getApplicationContext(), constraintLayout,
                                                    dialogMessage, Snackbar.LENGTH_LONG, R.color.colorBtnLoggedOut);
                                            getUserDetails(editTextUsernameValue, tempPass);
                                        }

                                        // User already clicked the Log In button once
                                        else {
                                            dialogMessage = getString(R.string.be_patient)
                                                    + ", " + getString(R.string.already_clicked) + " ...";
                                            utilities.showSnackbar(getApplicationContext(), constraintLayout,
                                                    dialogMessage, Snackbar.LENGTH_LONG, R.color.colorBtnLoggedOut);
                                        }

                                    }

                                    // User is logged in already
                                    else {

                                        // Display Welcome message to user
                                        String welcomeMessage = "Hi " + editTextUsernameValue + ", welcome to " + appName;
                                        utilities.showSnackbar(getApplicationContext(), constraintLayout,
                                                welcomeMessage, Snackbar.LENGTH_LONG, R.color.colorBtnLoggedIn);

                                        // Get saved role values
                                        Boolean APP_REPLICATION_AVAILABLE = loginPreferences.getBoolean("ARA", false);
                                        Boolean USER_MANAGEMENT_AVAILABLE = loginPreferences.getBoolean("AUA", false);
                                        Boolean PEER_REPLICATION_AVAILABLE = loginPreferences.getBoolean("ARP", false);
                                        Boolean USER_MANAGEMENT_PEERS_AVAILABLE = loginPreferences.getBoolean("AUP", false);
                                        Boolean APP_REPLICATION_VIEW = loginPreferences.getBoolean("ARV", true);
                                        Boolean USER_MANAGEMENT_VIEW = loginPreferences.getBoolean("AUV", true);
                                        Boolean APP_REPLICATION_XTR = loginPreferences.getBoolean("ARX", false);
                                        Boolean USER_MANAGEMENT_XTR = loginPreferences.getBoolean("AUX", false);

                                        // Initialize user roles object
                                        user = new User(editTextUsernameValue, tempPass,
                                                APP_REPLICATION_AVAILABLE, USER_MANAGEMENT_AVAILABLE,
                                                PEER_REPLICATION_AVAILABLE, USER_MANAGEMENT_PEERS_AVAILABLE,
                                                APP_REPLICATION_VIEW, USER_MANAGEMENT_VIEW,
                                                APP_REPLICATION_XTR, USER_MANAGEMENT_XTR);

                                        loggedIn = true;

                                        // Write loggedIn Boolean to loginPreferences
                                        loginPrefsEditor.putBoolean("loggedIn", loggedIn);
                                        loginPrefsEditor.commit();

                                        // UI state constant 1 - User is logged in
                                        changeUi(1);

                                    }
                                } catch (IOException e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    dialogTitle = getString(R.string.catching_error);
                                    dialogMessage = e.toString();
                                    positiveButton = getString(R.string.ok);
                                    negativeButton = getString(R.string.mail_to_developer);
                                    utilities.errorDialog(this, dialogTitle, dialogMessage, positiveButton, negativeButton,
                                            null, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                                                    Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");

                                                    // Generate verification message
                                                    verifyMessage = utilities.generateVerifyMessage();

                                                    // Send Email of exception to developer
                                                    Intent i = new Intent(Intent.ACTION_SEND);
                                                    String message = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: "
                                                            + appFullName + "\n\n" + verifyMessage;

                                                    String to = getString(R.string.info_email);
                                                    String subject = getString(R.string.error_email_subject);
                                                    i.setType("message/rfc822");
                                                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                                                    i.putExtra(Intent.EXTRA_SUBJECT, subject);
                                                    i.putExtra(Intent.EXTRA_TEXT, message);
                                                    try {
                                                        startActivity(Intent.createChooser(i, "Send mail..."));
                                                    } catch (android.content.ActivityNotFoundException ex) {
                                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                                        utilities.showSnackbar(getApplicationContext(), constraintLayout,
                                                                getString(R.string.no_email_clients), Snackbar.LENGTH_LONG, R.color.colorBtnLoggedOut);
                                                    }
                                                    Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");
                                                    Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                                                }
                                            });
                                }
                            }
                        }

                        // Session was forced to expire
                        else {
                            // UI state constant 0 - User has not logged in yet
                            changeUi(0);

                            // Reset automatic logout
                            forceAutoLogout = false;

                            // User needs to log in again
                            loggedIn = false;
                            // Write loggedIn Boolean to loginPreferences
                            loginPrefsEditor.putBoolean("loggedIn", loggedIn);
                            loginPrefsEditor.commit();

                            // Tell user that the session has expired
                            dialogTitle = getString(R.string.session_expired);
                            dialogMessage = getString(R.string.session_expired_text);
                            positiveButton = getString(R.string.ok);
                            utilities.notifyDialog(this, dialogTitle, dialogMessage, positiveButton,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Log.d("MainActivity", "notifyDialog - onClick positiveButton: in");
                                            FirebaseCrashlytics.getInstance().log("MainActivity notifyDialog - onClick positiveButton: in");
                                            Log.d("MainActivity", "notifyDialog - positiveButton OK: in");
                                            FirebaseCrashlytics.getInstance().log("MainActivity notifyDialog - positiveButton OK: in");
                                            Log.d("MainActivity", "notifyDialog - positiveButton OK: in");
                                            FirebaseCrashlytics.getInstance().log("MainActivity notifyDialog - positiveButton OK: in");

                                            // Try to log in again
                                            logInClickHandler(null);
                                            Log.d("MainActivity", "notifyDialog - positiveButton OK: out");
                                            FirebaseCrashlytics.getInstance().log("MainActivity notifyDialog - positiveButton OK: out");
                                        }
                                    });
                        }
                    }


                }
                // OneSignal token has not been generated yet
                else {
                    dialogTitle = getString(R.string.generating_token);
                    dialogMessage = getString(R.string.token_being_generated);
                    positiveButton = getString(R.string.ok);
                    negativeButton = getString(R.string.mail_to_developer);
                    utilities.errorDialog(this, dialogTitle, dialogMessage, positiveButton, negativeButton,
                            null, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                                    Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");

                                    // Generate verification message
                                    verifyMessage = utilities.generateVerifyMessage();

                                    // Send error email to developer; the shared dialog fields already hold
                                    // the allow-notifications prompt shown after this dialog.
                                    Intent i = new Intent(Intent.ACTION_SEND);
                                    String message = getString(R.string.generating_token) + "\n" + getString(R.string.token_being_generated) + "\n\n" + deviceString + "\nCaused in: "
                                            + appFullName + "\n\n" + verifyMessage;

                                    String to = getString(R.string.info_email);
                                    String subject = getString(R.string.error_email_subject);
                                    i.setType("message/rfc822");
                                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                                    i.putExtra(Intent.EXTRA_SUBJECT, subject);
                                    i.putExtra(Intent.EXTRA_TEXT, message);
                                    try {
                                        startActivity(Intent.createChooser(i, "Send mail..."));
                                    } catch (android.content.ActivityNotFoundException ex) {
                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                        utilities.showSnackbar(getApplicationContext(), constraintLayout,
                                                getString(R.string.no_email_clients), Snackbar.LENGTH_LONG, R.color.colorBtnLoggedOut);
                                    }
                                    Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");
                                    Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                                }
                            });

                    // Prompt user to allow notifications for the app so that the
                    // OneSignal token can be generated
                    dialogTitle = getString(R.string.allow_notifications);
                    dialogMessage = getString(R.string.enable_notifications_text);
                    positiveButton = getString(R.string.ok);
                    utilities.notifyDialog(this, dialogTitle, dialogMessage, positiveButton, null);
                }

                Log.d("MainActivity", "Permissions granted for read and write: out");
                FirebaseCrashlytics.getInstance().log("MainActivity Permissions granted for read and write: out");
            }
            // The user does not have push notifications enabled, prompt the user to allow push
            // notifications for the App by showing a notification dialog.
            else {
                // Prompt user to allow notifications for the app so that the
                // OneSignal token can be generated
                dialogTitle = getString(R.string.allow_notifications);
                dialogMessage = getString(R.string.enable_notifications_text);
                positiveButton = getString(R.string.ok);
                utilities.notifyDialog(this, dialogTitle, dialogMessage, positiveButton, null);
            }
        } else { // Read or write permission not granted, request them
            verifyStoragePermissions(this);
        }
        Log.d("MainActivity", "logInClickHandler: out");
        FirebaseCrashlytics.getInstance().log("MainActivity logInClickHandler: out");
    }

    /**
     * Handle runPublic button clicks
     */
    public void runPublicClickHandler(View view) {
        Log.d("MainActivity", "runPublicClickHandler: in");
        FirebaseCrashlytics.getInstance().log("MainActivity runPublicClickHandler: in");
        // Re-read from preferences on every click instead of trusting the field, so a logout
        // elsewhere is seen here. The stored flag outlives the User of an earlier start, which
        // Log In builds again.
        loggedIn = loginPreferences.getBoolean("loggedIn", false);
        if (loggedIn && user != null) {
            // Refreshes only the Public flag right before it is read, so an app installed or removed
            // since the last full check is seen.
            appsInstalledCheck(packageNamePublic);
            runCompanionApp(publicAppExists, user.isAllowRunPublic(), user.isAllowUpdatePublic(), R.string.public_login_intent, publicUpdate, R.string.buttonRunPublic, R.string.appPublic);
        } else {
            notLoggedIn();
        }
        Log.d("MainActivity", "runPublicClickHandler: out");
        FirebaseCrashlytics.getInstance().log("MainActivity runPublicClickHandler: out");
    }

    public void runVipClickHandler(View view) {
        Log.d("MainActivity", "runVipClickHandler: in");
        FirebaseCrashlytics.getInstance().log("MainActivity runVipClickHandler: in");
        // Re-read from preferences on every click instead of trusting the field, so a logout
        // elsewhere is seen here. The stored flag outlives the User of an earlier start, which
        // Log In builds again.
        loggedIn = loginPreferences.getBoolean("loggedIn", false);
        if (loggedIn && user != null) {
            // Refreshes only the VIP flag right before it is read, so an app installed or removed
            // since the last full check is seen.
            appsInstalledCheck(packageNameVip);
            runCompanionApp(vipAppExists, user.isAllowRunVip(), user.isAllowUpdateVip(), R.string.vip_login_intent, vipUpdate, R.string.buttonRunVip, R.string.appVip);
        } else {
            notLoggedIn();
        }
        Log.d("MainActivity", "runVipClickHandler: out");
        FirebaseCrashlytics.getInstance().log("MainActivity runVipClickHandler: out");
    }

    public void runVipxClickHandler(View view) {
        Log.d("MainActivity", "runVipxClickHandler: in");
        FirebaseCrashlytics.getInstance().log("MainActivity runVipxClickHandler: in");
        // Re-read from preferences on every click instead of trusting the field, so a logout
        // elsewhere is seen here. The stored flag outlives the User of an earlier start, which
        // Log In builds again.
        loggedIn = loginPreferences.getBoolean("loggedIn", false);
        if (loggedIn && user != null) {
            // Refreshes only the VIPX flag right before it is read, so an app installed or removed
            // since the last full check is seen.
            appsInstalledCheck(packageNameVipx);
            runCompanionApp(vipxAppExists, user.isAllowRunVipx(), user.isAllowUpdateVipx(), R.string.vipx_login_intent, vipxUpdate, R.string.buttonRunVipx, R.string.appVipx);
        } else {
            notLoggedIn();
        }
        Log.d("MainActivity", "runVipxClickHandler: out");
        FirebaseCrashlytics.getInstance().log("MainActivity runVipxClickHandler: out");
    }

    /**
     * Runs a companion app for the logged-in user, or shows why it can't run: not installed, not
     * allowed to run or to update, or updates pending.
     */
    private void runCompanionApp(boolean installed, boolean allowRun, boolean allowUpdate, int loginIntent, Update update, int buttonName, int companionName) {
        // Cleared so text from a previous click cannot show up in this click's dialog.
        dialogTitle = null;
        dialogMessage = null;
        positiveButton = getString(R.string.update);
        negativeButton = getString(R.string.mail_to_developer);
        // null means no dialog (the app was launched or nothing applies), true means an
        // information dialog, false means an error dialog whose negative button offers a mail.
        Boolean notifyTrueErrorFalse = null;
        if (installed) {
            if (allowRun) {
                if (allowUpdate) {
                    // The app is launched only when nothing is pending; any count of 1 or more
                    // blocks it.
                    if (availableUpdates < 1) {
                        runIntent(getString(loginIntent), update);
                    } else {
                        dialogTitle = getString(R.string.error_unable_to) + " " + getString(buttonName);
                        dialogMessage = getString(R.string.error_you_are_currently_not_able_to) + " " + getString(R.string.run).toLowerCase() + " " + getString(companionName) + ".\n" + getString(R.string.error_update_other_apps_first) + " " + getString(R.string.run).toLowerCase() + " " + getString(companionName);
                        positiveButton = getString(R.string.ok);
                        notifyTrueErrorFalse = true;
                    }
                }
            } else {
                dialogTitle = getString(R.string.error_unable_to) + " " + getString(buttonName);
                dialogMessage = getString(R.string.error_you_are_currently_not_able_to) + " " + getString(R.string.run).toLowerCase() + " " + getString(companionName);
                positiveButton = getString(R.string.ok);
                notifyTrueErrorFalse = false;
            }
        } else {
            if (allowUpdate) {
                dialogTitle = getString(R.string.error_unable_to) + " " + getString(R.string.run) + " " + getString(companionName);
                dialogMessage = getString(R.string.error_app_not_installed_download_and_install);
                positiveButton = getString(R.string.yes);
                negativeButton = getString(R.string.no);
                notifyTrueErrorFalse = false;
            }
        }
        // Runs last on purpose. When updating is not allowed, this message replaces any
        // earlier choice, including the "not able to run" one.
        if (!allowUpdate) {
            dialogTitle = getString(R.string.error_unable_to) + " " + getString(R.string.update) + " " + getString(companionName);
            dialogMessage = getString(R.string.error_you_are_currently_not_able_to) + " " + getString(R.string.update).toLowerCase() + " " + getString(companionName);
            positiveButton = getString(R.string.ok);
            notifyTrueErrorFalse = false;
        }
        if (notifyTrueErrorFalse != null) {
            if (notifyTrueErrorFalse) {
                utilities.notifyDialog(this, dialogTitle, dialogMessage, positiveButton, null);
            } else {
                // The negative button composes the mail, except the No of the install question,
                // which only closes the dialog.
                utilities.errorDialog(this, dialogTitle, dialogMessage, positiveButton, negativeButton, null, negativeButton.equals(getString(R.string.no)) ? null : new DialogInterface.OnClickListener() {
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
                            utilities.showSnackbar(getApplicationContext(), constraintLayout, getString(R.string.no_email_clients), Snackbar.LENGTH_LONG, R.color.colorBtnLoggedOut);
                        }
                        Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");
                        Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                    }
                });
            }
        }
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

    /**
     * Posts the user's username, appName and the app version to the IP add endpoint, then reports
     * the outcome in a dialog. The fields appName, user, client and currentVersionName must be set
     * first: user is dereferenced here, and OkHttp's FormBody.Builder.add throws on a null value.
     */
    public void fixCrash() {
    Log.d("MainActivity", "fixCrash: in");
    FirebaseCrashlytics.getInstance().log("MainActivity fixCrash: in");
    // Hidden while the request is in flight so it cannot be pressed again. Both callbacks make it
    // visible again, so any new exit path from them must do the same.
    buttonRunVip.setVisibility(View.GONE);

    String sender = appName;
    String fullUrl = "https://api-host.example/api/v2/ip/add/20200617/";
    String email = user.getUsername();

    RequestBody formBody = new FormBody.Builder()
    .add("sender", sender)
    .add("email", email)
    .add("versionName", currentVersionName)
    .add("versionCode", String.valueOf(currentVersionCode))
    .build();

    Request request = new Request.Builder().url(fullUrl).post(formBody).build();

        // Works like call.enqueue but also records the call in Firebase Performance. The callbacks
        // run on an OkHttp worker thread, which is why view changes go through runOnUiThread.
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), new Callback() {

        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("MainActivity", "fixCrash - onFailure: in");
            FirebaseCrashlytics.getInstance().log("MainActivity fixCrash - onFailure: in");
            // The call has already failed, so this cancel only marks it as cancelled.
            call.cancel();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buttonRunVip.setVisibility(View.VISIBLE);
                }
            });

            dialogTitle = getString(R.string.error_retrieving_data);
            dialogMessage = null;
            positiveButton = getString(R.string.ok);
            negativeButton = getString(R.string.mail_to_developer);
            String exception = e.toString();
            // This is an exact, whole-string match. A handshake failure with any extra detail in
            // its message falls through and is shown raw.
            String sslV1_3Error = "javax.net.ssl.SSLHandshakeException: Handshake failed";
            String sslV1_3NotSupported = "SSL TLS 1.3 is not supported";
            // A bare handshake failure is shown as missing TLS 1.3 support
            if (exception.equals(sslV1_3Error)) {
                dialogMessage = sslV1_3NotSupported;
            } else {
                dialogMessage = exception;
            }

            utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, negativeButton, null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                            Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");

                            // The mail is built when the button is clicked, from the current field
                            // values. Example body: "<title>\n<message>\n\n<deviceString>\nCaused
                            // in: <appFullName>\n\n<verifyMessage>".
                            verifyMessage = utilities.generateVerifyMessage();
                            Intent i = new Intent(Intent.ACTION_SEND);
                            String emailBody = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
                            String recipient = getString(R.string.info_email);
                            String subject = getString(R.string.error_email_subject);
                            i.setType("message/rfc822");
                            i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                            i.putExtra(Intent.EXTRA_SUBJECT, subject);
                            i.putExtra(Intent.EXTRA_TEXT, emailBody);

                            try {
                                // If no app can take the chooser intent, the exception is recorded
                                // and a snackbar is shown, so the dialog click never crashes.
                                startActivity(Intent.createChooser(i, "Send mail..."));
                            } catch (ActivityNotFoundException ex) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                                utilities.showSnackbar(getApplicationContext(), constraintLayout, getString(R.string.no_email_clients), Snackbar.LENGTH_LONG, R.color.colorBtnLoggedOut);
                            }

                            Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");
                            Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                        }
                    }
            );
            Log.d("MainActivity", "fixCrash - onFailure: out");
            FirebaseCrashlytics.getInstance().log("MainActivity fixCrash - onFailure: out");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            Log.d("MainActivity", "fixCrash - onResponse: in");
            FirebaseCrashlytics.getInstance().log("MainActivity fixCrash - onResponse: in");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buttonRunVip.setVisibility(View.VISIBLE);
                }
            });

            // Only exactly 200 is parsed. Any other code, including other 2xx codes, goes to the
            // "Error <code>" dialog.
            int responseCode = response.code();
            ResponseBody myResponseBody = response.body();
            // The body is read here, before the status check, and string() can only be read once.
            // Later code must reuse myResponseString rather than reading the body again.
            String myResponseString = myResponseBody.string();

            if (responseCode == 200) {
                try {
                    // The expected shape is {"response": {"error": ..., "success": ...}}. Both
                    // keys are required even on success: getString throws when a key is missing,
                    // and that sends the response to the catching-error dialog.
                    JSONObject JSONResponseObject = new JSONObject(myResponseString).getJSONObject("response");
                    String responseError = JSONResponseObject.getString("error");
                    String isSuccess = JSONResponseObject.getString("success");

                    // Android's JSONObject.getString coerces non-string values, so both a JSON
                    // boolean true and the string "true" count as success.
                    if (isSuccess.equals("true")) {
                        dialogTitle = "Crash Fixed";
                        dialogMessage = "Click RUN again";
                        positiveButton = getString(R.string.thanks);
                        utilities.notifyDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, null);
                    }else{
                        dialogTitle = getString(R.string.error_retrieving_data);
                        dialogMessage = "Could not fix crash:\n" + responseError;
                        positiveButton = getString(R.string.ok);
                        negativeButton = getString(R.string.mail_to_developer);

                        utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, negativeButton, null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                                        Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");

                                        verifyMessage = utilities.generateVerifyMessage();
                                        Intent i = new Intent(Intent.ACTION_SEND);
                                        String emailBody = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
                                        String recipient = getString(R.string.info_email);
                                        String subject = getString(R.string.error_email_subject);

                                        i.setType("message/rfc822");
                                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                                        i.putExtra(Intent.EXTRA_SUBJECT, subject);
                                        i.putExtra(Intent.EXTRA_TEXT, emailBody);

                                        try {
                                            startActivity(Intent.createChooser(i, "Send mail..."));
                                        } catch (ActivityNotFoundException ex) {
                                            FirebaseCrashlytics.getInstance().recordException(ex);
                                            utilities.showSnackbar(getApplicationContext(), constraintLayout, getString(R.string.no_email_clients), Snackbar.LENGTH_LONG, R.color.colorBtnLoggedOut);
                                        }

                                        Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");
                                        Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                                    }
                                }
                        );
                    }
                } catch (JSONException e) {
                    // A malformed or incomplete 200 body ends up here, and the exception text is
                    // shown and mailed as the message.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    dialogTitle = getString(R.string.catching_error);
                    dialogMessage = e.toString();
                    positiveButton = getString(R.string.ok);
                    negativeButton = getString(R.string.mail_to_developer);

                    utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, negativeButton, null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                                    Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");

                                    verifyMessage = utilities.generateVerifyMessage();
                                    Intent i = new Intent(Intent.ACTION_SEND);
                                    String emailBody = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
                                    String recipient = getString(R.string.info_email);
                                    String subject = getString(R.string.error_email_subject);
                                    i.setType("message/rfc822");
                                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                                    i.putExtra(Intent.EXTRA_SUBJECT, subject);
                                    i.putExtra(Intent.EXTRA_TEXT, emailBody);

                                    try {
                                        startActivity(Intent.createChooser(i, "Send mail..."));
                                    } catch (ActivityNotFoundException ex) {
                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                        utilities.showSnackbar(getApplicationContext(), constraintLayout, getString(R.string.no_email_clients), Snackbar.LENGTH_LONG, R.color.colorBtnLoggedOut);
                                    }

                                    Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");
                                    Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                                }
                            }
                    );
                }

            } else {
                dialogTitle = getString(R.string.error_retrieving_data);
                // For example, a 503 response shows "Could not fix crash:\nError 503".
                dialogMessage = "Could not fix crash:\nError " + responseCode;
                positiveButton = getString(R.string.ok);
                negativeButton = getString(R.string.mail_to_developer);
                utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, negativeButton, null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                                Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");

                                verifyMessage = utilities.generateVerifyMessage();
                                Intent i = new Intent(Intent.ACTION_SEND);
                                String emailBody = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
                                String recipient = getString(R.string.info_email);
                                String subject = getString(R.string.error_email_subject);

                                i.setType("message/rfc822");
                                i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                                i.putExtra(Intent.EXTRA_TEXT, emailBody);

                                try {
                                    startActivity(Intent.createChooser(i, "Send mail..."));
                                } catch (ActivityNotFoundException ex) {
                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                    utilities.showSnackbar(getApplicationContext(), constraintLayout, getString(R.string.no_email_clients), Snackbar.LENGTH_LONG, R.color.colorBtnLoggedOut);
                                }

                                Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");
                                Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                            }
                        }
                );
            }
            Log.d("MainActivity", "fixCrash - onResponse: out");
            FirebaseCrashlytics.getInstance().log("MainActivity fixCrash - onResponse: out");
        }
    });
        // This is logged right after enqueueing, so it comes before either callback's log lines.
        Log.d("MainActivity", "fixCrash: out");
        FirebaseCrashlytics.getInstance().log("MainActivity fixCrash: out");
}
    
    /**
     * Click handler for the backup-favourites button. It runs the backup only when the user is
     * logged in and no forced logout is pending.
     */
    public void backupFavoritesClickHandler(View target) {
        Log.d("MainActivity", "backupFavoritesClickHandler: in");
        FirebaseCrashlytics.getInstance().log("MainActivity backupFavoritesClickHandler: in");
        // The assignment also refreshes the loggedIn field as a side effect. A missing preference
        // counts as logged out, and so does a stored login whose User this screen has not built
        // yet. forceAutoLogout is unboxed here, so it must be non-null before this runs.
        if ((loggedIn = loginPreferences.getBoolean("loggedIn", false)) && !forceAutoLogout && user != null) {
            // The two resource strings are joined with no separator, so the separator must already
            // be part of one of them.
            String path = getString(R.string.PublicDataLocation) + getString(R.string.BackupLocation);
            String file = getString(R.string.FavoritesBackupFile);

            backupParseJSON(path, file);
        } else {
            notLoggedIn();
        }
        Log.d("MainActivity", "backupFavoritesClickHandler: out");
        FirebaseCrashlytics.getInstance().log("MainActivity backupFavoritesClickHandler: out");
    }

    /**
     * Public, with a single View parameter, which is the shape android:onClick handlers need.
     */
    public void backupWatchedEpisodesClickHandler(View v) {
        Log.d("MainActivity", "backupWatchedEpisodesClickHandler: in");
        FirebaseCrashlytics.getInstance().log("MainActivity backupWatchedEpisodesClickHandler: in");

        // The assignment re-reads the stored flag on every click and caches it in loggedIn. The
        // backup runs only when the stored flag is true, forceAutoLogout is false and a User is
        // built. Otherwise the user gets the please-log-in dialog.
        if ((loggedIn = loginPreferences.getBoolean("loggedIn", false)) && !forceAutoLogout && user != null) {
            // Both resources are joined with no separator added. The result is later resolved
            // under the external storage root, so the resource values must supply their own
            // slashes.
            String path = getString(R.string.PublicDataLocation) + getString(R.string.BackupLocation);
            String file = getString(R.string.WatchedEpisodesBackupFile);

            backupParseJSON(path, file);
        }
        else {
            notLoggedIn();
        }

        Log.d("MainActivity", "backupWatchedEpisodesClickHandler: out");
        FirebaseCrashlytics.getInstance().log("MainActivity backupWatchedEpisodesClickHandler: out");
    }

    public void backupWatchedMoviesClickHandler(View v) {
        Log.d("MainActivity", "backupWatchedMoviesClickHandler: in");
        FirebaseCrashlytics.getInstance().log("MainActivity backupWatchedMoviesClickHandler: in");

        if ((loggedIn = loginPreferences.getBoolean("loggedIn", false)) && !forceAutoLogout && user != null) {
            String path = getString(R.string.PublicDataLocation) + getString(R.string.BackupLocation);
            String file = getString(R.string.WatchedMoviesBackupFile);

            backupParseJSON(path, file);
        }
        else {
            notLoggedIn();
        }

        Log.d("MainActivity", "backupWatchedMoviesClickHandler: out");
        FirebaseCrashlytics.getInstance().log("MainActivity backupWatchedMoviesClickHandler: out");
    }

    private void notLoggedIn() {
        Log.d("MainActivity", "notLoggedIn: in");
        FirebaseCrashlytics.getInstance().log("MainActivity notLoggedIn: in");

        dialogTitle = getString(R.string.please_log_in);
        dialogMessage = getString(R.string.not_logged_in);
        positiveButton = getString(R.string.ok);
        utilities.notifyDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, null);

        Log.d("MainActivity", "notLoggedIn: out");
        FirebaseCrashlytics.getInstance().log("MainActivity notLoggedIn: out");
    }

    /**
     * Uri.parse does not validate the string. An ActivityNotFoundException from startActivity is
     * not caught here and reaches the caller.
     */
    private void goToUrl (String URL) {
        Log.d("MainActivity", "goToUrl: in");
        FirebaseCrashlytics.getInstance().log("MainActivity goToUrl: in");

        Uri uriUrl = Uri.parse(URL);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);

        Log.d("MainActivity", "goToUrl: out");
        FirebaseCrashlytics.getInstance().log("MainActivity goToUrl: out");
    }

    private void cantBeEmpty() {
        Log.d("MainActivity", "cantBeEmpty: in");
        FirebaseCrashlytics.getInstance().log("MainActivity cantBeEmpty: in");

        dialogTitle = getString(R.string.empty_credentials);
        dialogMessage = getString(R.string.empty_credentials_text);
        positiveButton = getString(R.string.ok);
        utilities.notifyDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, null);

        Log.d("MainActivity", "cantBeEmpty: out");
        FirebaseCrashlytics.getInstance().log("MainActivity cantBeEmpty: out");
    }

    private void changeUi(int logState) {
        Log.d("MainActivity", "changeUi: in");
        FirebaseCrashlytics.getInstance().log("MainActivity changeUi: in");

        final Button buttonPublic = findViewById(R.id.buttonRunPublic);
        final Button buttonVip = findViewById(R.id.buttonRunVip);
        final Button buttonVipx = findViewById(R.id.buttonRunVipx);
        final Button buttonBackupFavorites = findViewById(R.id.buttonBackupFavorites);
        final Button buttonBackupWatchedEpisodes = findViewById(R.id.buttonBackupWatchedEpisodes);
        final Button buttonBackupWatchedMovies = findViewById(R.id.buttonBackupWatchedMovies);

        int button_logged = R.drawable.button_logged;
        int button_notlogged = R.drawable.button_notlogged;

        // Any logState other than 1 gets the not-logged-in drawable, so 0, -1 and 2 all look the
        // same.
        int buttonBackground = button_notlogged;
        if (logState == 1) {
            buttonBackground = button_logged;
        }

        final int finalButtonBackground = buttonBackground;

        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise. This lets changeUi be called from any thread.
        runOnUiThread(new Runnable() { // Proper way to update UI from background thread
            public void run() {
                buttonPublic.setBackground( ContextCompat.getDrawable(MainActivity.this.getApplicationContext(), finalButtonBackground));
                buttonVip.setBackground( ContextCompat.getDrawable(MainActivity.this.getApplicationContext(), finalButtonBackground));
                buttonVipx.setBackground( ContextCompat.getDrawable(MainActivity.this.getApplicationContext(), finalButtonBackground));
                buttonBackupFavorites.setBackground( ContextCompat.getDrawable(MainActivity.this.getApplicationContext(), finalButtonBackground));
                buttonBackupWatchedEpisodes.setBackground( ContextCompat.getDrawable(MainActivity.this.getApplicationContext(), finalButtonBackground));
                buttonBackupWatchedMovies.setBackground( ContextCompat.getDrawable(MainActivity.this.getApplicationContext(), finalButtonBackground));
            }
        });

        Log.d("MainActivity", "changeUi: out");
        FirebaseCrashlytics.getInstance().log("MainActivity changeUi: out");
    }

    // Loads the backup JSON file, checks that it is the expected backup and uploads it to the cloud
    protected void backupParseJSON(String path, String file) {
        Log.d("MainActivity", "backupParseJSON: in");
        FirebaseCrashlytics.getInstance().log("MainActivity backupParseJSON: in");

        try {
            // The path is relative to Environment.getExternalStorageDirectory(). For example, with
            // path "a/b/" and file "c.json" it opens "<storage root>/a/b/c.json".
            File cloudFile = new File(Environment.getExternalStorageDirectory(), path + file);
            // A missing file gets its own dialog telling the user to make a backup first. Nothing
            // is read or uploaded.
            if (!cloudFile.exists()) {
                dialogTitle = getString(R.string.backup_not_exists);
                dialogMessage = getString(R.string.make_backup_first);
                positiveButton = getString(R.string.ok);
                utilities.notifyDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, null);
            }
            else {
                String jsonStr = null;

                // The stream is opened outside the inner try. The finally block then closes it
                // whether or not mapping or decoding fails.
                FileInputStream fin = new FileInputStream(cloudFile);
                try {
                    FileChannel fc = fin.getChannel();
                    // Maps the whole file read-only, from offset 0 to the channel's current size.
                    // A zero-length file gives an empty buffer and an empty string.
                    MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                    // Decoding uses the platform default charset, not one stored with the backup.
                    jsonStr = Charset.defaultCharset().decode(bb).toString();

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    dialogTitle = getString(R.string.catching_error);
                    dialogMessage = e.toString();
                    positiveButton = getString(R.string.ok);
                    negativeButton = getString(R.string.mail_to_developer);
                    utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, negativeButton, null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                            Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
                            // mail to developer
                            verifyMessage = utilities.generateVerifyMessage();
                            Intent i = new Intent(Intent.ACTION_SEND);
                            // Null fields are written out as the text "null" by string
                            // concatenation. dialogTitle and dialogMessage are read when the
                            // button is pressed, not when the dialog opened.
                            String message = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
                            String email = getString(R.string.info_email);
                            String subject = getString(R.string.error_email_subject);
                            // The message/rfc822 type limits the chooser to apps that handle mail.
                            i.setType("message/rfc822");
                            i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
                            i.putExtra(Intent.EXTRA_SUBJECT, subject);
                            i.putExtra(Intent.EXTRA_TEXT, message);
                            try {
                                startActivity(Intent.createChooser(i, "Send mail..."));
                            } catch (ActivityNotFoundException ex) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                                utilities.showSnackbar(getApplicationContext(), constraintLayout, getString(R.string.no_email_clients), Snackbar.LENGTH_LONG, R.color.colorBtnLoggedOut);
                            }
                            Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");
                            Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                        }
                    });
                    // Nothing was read, so nothing is parsed, and this error stays the one shown.
                    return;
                } finally {
                    fin.close();
                }

                // Getting JSON Array
                JSONArray jsonarray = new JSONArray(jsonStr);

                String FavoritesBackupFile = getString(R.string.FavoritesBackupFile);
                String WatchedEpisodesBackupFile = getString(R.string.WatchedEpisodesBackupFile);
                String WatchedMoviesBackupFile = getString(R.string.WatchedMoviesBackupFile);
                String BackupFavorites = getString(R.string.backup_favorites);
                String BackupWatchedEpisodes = getString(R.string.backup_watched_episodes);
                String BackupWatchedMovies = getString(R.string.backup_watched_movies);

                // The requested file name picks both the required text prefix and the cloud key.
                // Favorites and watched episodes are the only names accepted here.
                if (file.equals(FavoritesBackupFile)) {
                    // The prefix check is on the raw text, so leading whitespace or a byte-order
                    // mark makes a valid backup count as the wrong file.
                    if (jsonStr.startsWith(getString(R.string.FavoritesBackupFileStartsWith))) {
                        // Every element must be an object with all ten keys. One missing key
                        // throws JSONException, so nothing from the file is uploaded.
                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject jsonobject = jsonarray.getJSONObject(i);
                            String id = jsonobject.getString("id");
                            String bannerUrl = jsonobject.getString("bannerUrl");
                            String posterUrl = jsonobject.getString("posterUrl");
                            String imdbId = jsonobject.getString("imdbId");
                            String tmdbId = jsonobject.getString("tmdbId");
                            String tvdbId = jsonobject.getString("tvdbId");
                            String name = jsonobject.getString("name");
                            String year = jsonobject.getString("year");
                            String type = jsonobject.getString("type");
                            String service = jsonobject.getString("service");

                            HashMap<String, String> parsedData = new HashMap<>();
                            parsedData.put("id", id);
                            parsedData.put("bannerUrl", bannerUrl);
                            parsedData.put("posterUrl", posterUrl);
                            parsedData.put("imdbId", imdbId);
                            parsedData.put("tmdbId", tmdbId);
                            parsedData.put("tvdbId", tvdbId);
                            parsedData.put("name", name);
                            parsedData.put("year", year);
                            parsedData.put("type", type);
                            parsedData.put("service", service);
                        }
                        // The raw file text is uploaded, not the maps built in the loop.
                        backupToCloud(jsonStr, BackupFavorites);
                    }
                    else {
                        dialogTitle = getString(R.string.wrong_file);
                        dialogMessage = getString(R.string.file_corrupt);
                        positiveButton = getString(R.string.ok);
                        utilities.notifyDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, null);
                    }
                }
                else if (file.equals(WatchedEpisodesBackupFile)) {
                    if (jsonStr.startsWith(getString(R.string.WatchedEpisodesBackupFileStartsWith))) {
                        // Each entry needs id, tmdbId, season and episode. getString also accepts
                        // numbers and returns their text form.
                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject jsonobject = jsonarray.getJSONObject(i);
                            String id = jsonobject.getString("id");
                            String tmdbId = jsonobject.getString("tmdbId");
                            String season = jsonobject.getString("season");
                            String episode = jsonobject.getString("episode");

                            HashMap<String, String> parsedData = new HashMap<>();
                            parsedData.put("id", id);
                            parsedData.put("tmdbId", tmdbId);
                            parsedData.put("season", season);
                            parsedData.put("episode", episode);
                        }
                        // This runs only after every entry has passed the loop without throwing.
                        backupToCloud(jsonStr, BackupWatchedEpisodes);
                    }
                    else {
                        dialogTitle = getString(R.string.wrong_file);
                        dialogMessage = getString(R.string.file_corrupt);
                        positiveButton = getString(R.string.ok);
                        utilities.notifyDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, null);
                    }
                }
                else { // any other file, the watched movies backup included, is rejected
                    dialogTitle = getString(R.string.wrong_file);
                    dialogMessage = getString(R.string.file_corrupt);
                    positiveButton = getString(R.string.ok);
                    utilities.notifyDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, null);
                }
            }
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            dialogTitle = getString(R.string.catching_error);
            dialogMessage = e.toString();
            positiveButton = getString(R.string.ok);
            negativeButton = getString(R.string.mail_to_developer);
            utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, negativeButton, null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                    Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
                    // mail to developer
                    verifyMessage = utilities.generateVerifyMessage();
                    Intent i = new Intent(Intent.ACTION_SEND);
                    // Same rules as the inner handler: fields are read at click time, and null
                    // values appear as "null".
                    String message = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
                    String email = getString(R.string.info_email);
                    String subject = getString(R.string.error_email_subject);
                    i.setType("message/rfc822");
                    i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
                    i.putExtra(Intent.EXTRA_SUBJECT, subject);
                    i.putExtra(Intent.EXTRA_TEXT, message);
                    try {
                        startActivity(Intent.createChooser(i, "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        utilities.showSnackbar(getApplicationContext(), constraintLayout, getString(R.string.no_email_clients), Snackbar.LENGTH_LONG, R.color.colorBtnLoggedOut);
                    }
                    Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");
                    Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                }
            });
        }

        Log.d("MainActivity", "backupParseJSON: out");
        FirebaseCrashlytics.getInstance().log("MainActivity backupParseJSON: out");
    }

    /**
     * Sends logFile and the device and account details as a form POST and returns at once. The
     * outcome reaches the user only through the dialogs opened in the callback. user must be set,
     * and every form value must be non-null before this runs, because the OkHttp form builder does
     * not accept null values.
     */
    public void backupToCloud(String logFile, String type) {

        Log.d("MainActivity", "backupToCloud: in");
        FirebaseCrashlytics.getInstance().log("MainActivity backupToCloud: in");

        // The server echoes this value back as "sender", and onResponse compares it with appName.
        // If the two are changed separately, successful backups stop showing a dialog.
        String sender = appName;

        // The resource strings are joined with no separators, so each one must carry its own
        // slashes. The order is scheme and host, API path, version, then the user and backup
        // paths.
        String apiUrl = getString(R.string.websiteUrlHttps) + getString(R.string.websiteUrl) + getString(R.string.apiUrl);
        String apiVer = getString(R.string.apiVersion);
        String apiUsr = getString(R.string.apiUrlUser) + getString(R.string.apiUrlBackup);

        String postUrl = apiUrl + apiVer + apiUsr;

        String usrName = user.getUsername();
        String usrPass = user.getPassword();

        RequestBody postBody = new FormBody.Builder()
                .add("sender", sender)
                .add("type", type)
                .add("uuid", OSuserPlayerId)
                .add("email", usrName)
                .add("p", usrPass)
                .add("versionName", currentVersionName)
                .add("versionCode", String.valueOf(currentVersionCode))
                .add("deviceManufacturer", deviceManufacturer)
                .add("deviceModel", deviceModel)
                .add("androidRelease", release)
                .add("androidApi", String.valueOf(sdkInt))
                .add("file", logFile)
                .build();

        Request request = new Request.Builder()
                .url(postUrl)
                .post(postBody)
                .build();

        // The call runs asynchronously, and its callbacks run later on another thread. They write
        // the shared dialog fields, so a second backup started before the first finishes can
        // overwrite what the first one displays or mails.
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("MainActivity", "backupToCloud - onFailure: in");
                FirebaseCrashlytics.getInstance().log("MainActivity backupToCloud - onFailure: in");

                // The call has already failed at this point, so cancelling it only marks it as
                // cancelled.
                call.cancel();

                dialogTitle = getString(R.string.error_retrieving_data);
                dialogMessage = null;
                positiveButton = getString(R.string.ok);
                negativeButton = getString(R.string.mail_to_developer);

                // toString gives the exception class name, then ": " and the message. The
                // comparison below therefore matches only that exact class and message text; any
                // other handshake failure shows its raw text.
                String error = e.toString();

                // A failed handshake is reported as missing TLS 1.3 support
                String errorString = "javax.net.ssl.SSLHandshakeException: Handshake failed";
                String dialogMessageString = "SSL TLS 1.3 is not supported";

                if (error.equals(errorString)) {
                    dialogMessage = dialogMessageString;
                } else {
                    dialogMessage = e.toString();
                }

                utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage,
                        positiveButton, negativeButton,  null,
                        new DialogInterface.OnClickListener() {
                            // This handler appears in all four error paths. Any change to the mail
                            // content must be made in each copy.
                            public void onClick(DialogInterface dialog, int id) {
                                Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");

                                Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");

                                // The value is generated when the button is clicked, not when the
                                // dialog opens.
                                verifyMessage = utilities.generateVerifyMessage();

                                Intent mail = new Intent(Intent.ACTION_SEND);
                                // The fields are read at click time, so the mail describes
                                // whichever error last wrote them, which may not be the error this
                                // dialog showed.
                                String emailText = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
                                String[] reply = new String[]{getString(R.string.info_email)};
                                String replySubject = getString(R.string.error_email_subject);
                                // The RFC 822 type limits the chooser to apps that can send mail.
                                mail.setType("message/rfc822");
                                mail.putExtra(Intent.EXTRA_EMAIL, reply);
                                mail.putExtra(Intent.EXTRA_SUBJECT, replySubject);
                                mail.putExtra(Intent.EXTRA_TEXT, emailText);

                                try {
                                    startActivity(Intent.createChooser(mail, "Send mail..."));
                                } catch (ActivityNotFoundException ex) {
                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                    utilities.showSnackbar(getApplicationContext(), constraintLayout,
                                            getString(R.string.no_email_clients),
                                            0, R.color.colorBtnLoggedOut);
                                }

                                Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");

                                Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                            }
                        });

                Log.d("MainActivity", "backupToCloud - onFailure: out");
                FirebaseCrashlytics.getInstance().log("MainActivity backupToCloud - onFailure: out");

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("MainActivity", "backupToCloud - onResponse: in");
                FirebaseCrashlytics.getInstance().log("MainActivity backupToCloud - onResponse: in");
                final int httpResponse = response.code();
                final ResponseBody myResponseBody = response.body();
                // string() reads and consumes the whole body, so the body can be read only once.
                // It is read before the status check, so the body is read for every status code.
                final String myResponseString = myResponseBody.string();

                // Only 200 is parsed. Every other code, including other 2xx codes, shows a generic
                // error such as "Error 404".
                if (httpResponse == 200) {
                    try {
                        JSONObject JSONObjectFull = new JSONObject(myResponseString);
                        JSONObject JSONObjectResponse = JSONObjectFull.getJSONObject("response");
                        // Both "error" and "success" are required even on success. If either is
                        // missing, getString throws and the catch block shows the parse-error
                        // dialog.
                        String responseError = JSONObjectResponse.getString("error");
                        String responseSuccess = JSONObjectResponse.getString("success");

                        // getString turns a JSON boolean into its text, so both true and "true"
                        // pass here. "True" or 1 does not pass.
                        if (responseSuccess.equals("true")) {
                            JSONObject backupObject = JSONObjectResponse.getJSONObject("backup");
                            String senderFromResponse = JSONObjectResponse.getString("sender");
                            // Boolean.valueOf is true only for "true", ignoring case. Any other
                            // value gives false, so the backup ends with no dialog at all.
                            Boolean verified = Boolean.valueOf(backupObject.getString("verified"));
                            String type = backupObject.getString("type");
                            String message = backupObject.getString("message");

                            // Only a verified answer addressed to this app is shown
                            if (senderFromResponse.equals(appName) && verified) {
                                dialogTitle = type + " " + getString(R.string.complete);
                                dialogMessage = message;
                                positiveButton = getString(R.string.thanks);

                                utilities.notifyDialog(MainActivity.this, dialogTitle,
                                            dialogMessage, positiveButton, null);
                            }

                        } else {
                            dialogTitle = getString(R.string.database_error);
                            // The server's own error text becomes the dialog body and is included
                            // in the mail sent from it.
                            dialogMessage = responseError;
                            positiveButton = getString(R.string.ok);
                            negativeButton = getString(R.string.mail_to_developer);

                            utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage,
                                    positiveButton, negativeButton,  null,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");

                                            Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");

                                            verifyMessage = utilities.generateVerifyMessage();

                                            Intent mail = new Intent(Intent.ACTION_SEND);
                                            String emailText = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
                                            String[] reply = new String[]{getString(R.string.info_email)};
                                            String replySubject = getString(R.string.error_email_subject);
                                            mail.setType("message/rfc822");
                                            mail.putExtra(Intent.EXTRA_EMAIL, reply);
                                            mail.putExtra(Intent.EXTRA_SUBJECT, replySubject);
                                            mail.putExtra(Intent.EXTRA_TEXT, emailText);

                                            try {
                                                startActivity(Intent.createChooser(mail, "Send mail..."));
                                            } catch (ActivityNotFoundException ex) {
                                                FirebaseCrashlytics.getInstance().recordException(ex);
                                                utilities.showSnackbar(getApplicationContext(), constraintLayout,
                                                        getString(R.string.no_email_clients),
                                                        0, R.color.colorBtnLoggedOut);
                                            }

                                            Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");

                                            Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                                        }
                                    });
                        }
                    } catch (JSONException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        dialogTitle = getString(R.string.catching_error);
                        dialogMessage = e.toString();
                        positiveButton = getString(R.string.ok);
                        negativeButton = getString(R.string.mail_to_developer);

                        utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage,
                                positiveButton, negativeButton,  null,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");

                                        Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");

                                        verifyMessage = utilities.generateVerifyMessage();

                                        Intent mail = new Intent(Intent.ACTION_SEND);
                                        String emailText = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
                                        String[] reply = new String[]{getString(R.string.info_email)};
                                        String replySubject = getString(R.string.error_email_subject);
                                        mail.setType("message/rfc822");
                                        mail.putExtra(Intent.EXTRA_EMAIL, reply);
                                        mail.putExtra(Intent.EXTRA_SUBJECT, replySubject);
                                        mail.putExtra(Intent.EXTRA_TEXT, emailText);

                                        try {
                                            startActivity(Intent.createChooser(mail, "Send mail..."));
                                        } catch (ActivityNotFoundException ex) {
                                            FirebaseCrashlytics.getInstance().recordException(ex);
                                            utilities.showSnackbar(getApplicationContext(), constraintLayout,
                                                    getString(R.string.no_email_clients),
                                                    0, R.color.colorBtnLoggedOut);
                                        }

                                        Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");

                                        Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                                    }
                                });
                    }
                } else {
                    dialogTitle = getString(R.string.error_retrieving_data);
                    dialogMessage = "Error " + httpResponse;
                    positiveButton = getString(R.string.ok);
                    negativeButton = getString(R.string.mail_to_developer);

                    utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage,
                            positiveButton, negativeButton,  null,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");

                                    Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");

                                    verifyMessage = utilities.generateVerifyMessage();

                                    Intent mail = new Intent(Intent.ACTION_SEND);
                                    String emailText = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
                                    String[] reply = new String[]{getString(R.string.info_email)};
                                    String replySubject = getString(R.string.error_email_subject);
                                    mail.setType("message/rfc822");
                                    mail.putExtra(Intent.EXTRA_EMAIL, reply);
                                    mail.putExtra(Intent.EXTRA_SUBJECT, replySubject);
                                    mail.putExtra(Intent.EXTRA_TEXT, emailText);

                                    try {
                                        startActivity(Intent.createChooser(mail, "Send mail..."));
                                    } catch (ActivityNotFoundException ex) {
                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                        utilities.showSnackbar(getApplicationContext(), constraintLayout,
                                                getString(R.string.no_email_clients),
                                                0, R.color.colorBtnLoggedOut);
                                    }

                                    Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");

                                    Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                                }
                            });
                }

                Log.d("MainActivity", "backupToCloud - onResponse: out");
                FirebaseCrashlytics.getInstance().log("MainActivity backupToCloud - onResponse: out");
            }
        });

        // This line logs before the request completes, so it appears in the log ahead of the
        // onResponse or onFailure entries.
        Log.d("MainActivity", "backupToCloud: out");
        FirebaseCrashlytics.getInstance().log("MainActivity backupToCloud: out");
    }

    /**
     * Builds the screen, asks for consent if it has not been given, and wires the floating button.
     * The app exits if consent is refused.
     */
    protected void startAction(Context context) {
        Log.d("MainActivity", "startAction: in");
        FirebaseCrashlytics.getInstance().log("MainActivity startAction: in");
        // Must run before any findViewById call below, or those lookups find no views.
        setContentView(R.layout.activity_main);

        constraintLayout = findViewById(R.id.constraintLayout);

        // Get Toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get current default night mode
        currentDayNight = AppCompatDelegate.getDefaultNightMode();

        // Must be looked up before either setOSValues call, since setOSValues makes this button
        // visible.
        fab = findViewById(R.id.fab);

        // Check for GDPR permission
        if (!OneSignal.userProvidedPrivacyConsent()) {
            // Without consent, OneSignal state is read only after the user agrees in this dialog.
            dialogTitle = getString(R.string.gdpr_title);
            dialogMessage = getString(R.string.gdpr_message);
            positiveButton = getString(R.string.agree);
            negativeButton = getString(R.string.dont_agree);


            utilities.errorDialog(
                    this, dialogTitle, dialogMessage,
                    positiveButton, negativeButton,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.d("MainActivity", "errorDialog - onClick positiveButton: in");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick positiveButton: in");

                            Log.d("MainActivity", "errorDialog - onClick - OneSignal consent ok: in");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick - OneSignal consent ok: in");

                            // Consent has to be granted before setOSValues reads the permission
                            // and subscription state.
                            OneSignal.provideUserConsent(true);
                            setOSValues();

                            Log.d("MainActivity", "errorDialog - onClick - OneSignal consent ok: out");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick - OneSignal consent ok: out");

                            Log.d("MainActivity", "errorDialog - onClick positiveButton: out");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick positiveButton: out");
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");

                            Log.d("MainActivity", "errorDialog - onClick Refused OneSignal consent : in");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Refused OneSignal consent : in");

                            // Refusing consent leaves the app rather than running without
                            // OneSignal.
                            utilities.exitApp(MainActivity.this);

                            Log.d("MainActivity", "errorDialog - onClick Refused OneSignal consent : out");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Refused OneSignal consent : out");

                            Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                        }
                    }
            );
        } else {
            setOSValues();
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // State is read again on every tap, so a permission the user has since enabled or
                // a player ID assigned since start is picked up.
                setOSValues();

                if (hasOSuserPlayerId && permissionStatusGetEnabled) {
                    try {
                        getTokenByOSuserPlayerId(OSuserPlayerId);
                    } catch (IOException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        dialogTitle = getString(R.string.catching_error);
                        // The exception text shown here is also copied into the error email below.
                        dialogMessage = e.toString();
                        positiveButton = getString(R.string.ok);
                        negativeButton = getString(R.string.mail_to_developer);

                        utilities.errorDialog(
                                MainActivity.this, dialogTitle, dialogMessage,
                                positiveButton, negativeButton, null,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");

                                        Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");

                                        // A new verify message is generated for each email
                                        // attempt.
                                        verifyMessage = utilities.generateVerifyMessage();
                                        Intent emailIntent = new Intent(Intent.ACTION_SEND);

                                        // dialogTitle and dialogMessage are fields read when the
                                        // button is clicked, so the email carries whatever was
                                        // assigned to them last, not necessarily this error.
                                        String message = dialogTitle + "\n" + dialogMessage +
                                                "\n\n" + deviceString + "\n" + "Caused in: " + appFullName + "\n\n" + verifyMessage;
                                        String emailAddress = getString(R.string.info_email);
                                        String subject = getString(R.string.error_email_subject);

                                        // The message/rfc822 type narrows the chooser to apps that
                                        // handle email.
                                        emailIntent.setType("message/rfc822");
                                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
                                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                        emailIntent.putExtra(Intent.EXTRA_TEXT, message);

                                        try {
                                            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                                        } catch (ActivityNotFoundException ex) {
                                            FirebaseCrashlytics.getInstance().recordException(ex);
                                            // Reached when no installed app accepts the send
                                            // intent; a snackbar is shown in place of the chooser.
                                            utilities.showSnackbar(getApplicationContext(), constraintLayout,
                                                    getString(R.string.no_email_clients), Snackbar.LENGTH_LONG, R.color.colorBtnLoggedOut);

                                        }

                                        Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");

                                        Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                                    }
                                });
                    }
                } else {
                    // Reached when notifications are not enabled for the app.
                    dialogTitle = getString(R.string.allow_notifications);
                    dialogMessage = getString(R.string.enable_notifications_text);
                    positiveButton = getString(R.string.ok);

                    utilities.notifyDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, null);
                }
            }
        });

        Log.d("MainActivity", "startAction: out");
        FirebaseCrashlytics.getInstance().log("MainActivity startAction: out");

    }

    /**
     * Copies OneSignal's permission and subscription state into fields. The button is shown only
     * once a player ID exists, and nothing here hides it again.
     */
    private void setOSValues() {
        // OneSignal Initialization
        Log.d("MainActivity", "setOSValues: in");
        FirebaseCrashlytics.getInstance().log("MainActivity setOSValues: in");

        permissionSubscriptionState = OneSignal.getPermissionSubscriptionState();
        permissionStatus = permissionSubscriptionState.getPermissionStatus();
        permissionStatusGetEnabled = permissionStatus.getEnabled();
        subscriptionStatus = permissionSubscriptionState.getSubscriptionStatus();
        // Null until OneSignal has assigned this device a player ID.
        OSuserPlayerId = subscriptionStatus.getUserId();
        if (OSuserPlayerId != null) {
            fab.setVisibility(View.VISIBLE);
            // Crash reports are tied to the OneSignal player ID.
            FirebaseCrashlytics.getInstance().setUserId(OSuserPlayerId);
            FirebaseCrashlytics.getInstance().setCustomKey("OSuserPlayerId", OSuserPlayerId);
        }
        Log.d("MainActivity", "setOSValues: Player ID:\n" + OSuserPlayerId);
        FirebaseCrashlytics.getInstance().log("MainActivity setOSValues: Player ID: " + OSuserPlayerId);

        hasOSuserPlayerId = OSuserPlayerId != null;

        Log.d("MainActivity", "setOSValues: out");
        FirebaseCrashlytics.getInstance().log("MainActivity setOSValues: out");
    }

    /**
     * Clears the stored IP only for a logged-in user when forceAutoLogout is off. Otherwise it
     * falls through to notLoggedIn.
     */
    private void clearIp() {
        Log.d("MainActivity", "clearIp: in");
        FirebaseCrashlytics.getInstance().log("MainActivity clearIp: in");

        // A missing key counts as logged out.
        loggedIn = loginPreferences.getBoolean("loggedIn", false);
        if (loggedIn && !forceAutoLogout) {
            currentIp = null;
            ip.setCurrentIp(null);
            // Putting null removes the key from SharedPreferences, so a later read gets its
            // default.
            ipPrefsEditor.putString("currentIp", currentIp);
            // commit writes synchronously, so the value is already cleared when the dialog tells
            // the user to try again.
            ipPrefsEditor.commit();

            dialogTitle = getString(R.string.action_clear) + " " + getString(R.string.complete);
            // The user is told a restart is needed for the change to take effect.
            dialogMessage = getString(R.string.try_again_now) + "\n\n" + getString(R.string.restart_cyberclauth_to_apply);
            positiveButton = getString(R.string.ok);

            utilities.notifyDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, null);
        } else {
            notLoggedIn();
        }

        Log.d("MainActivity", "clearIp: out");
        FirebaseCrashlytics.getInstance().log("MainActivity clearIp: out");
    }

	// Login request flow: builds the user details request, sends it and handles
	// the server's response and errors.
	/**
	 * Posts the login form with device and app details, then handles the reply in the callbacks.
	 * Only a 200 response is parsed. Transport failures, other status codes, malformed JSON and
	 * server errors each open an error dialog that offers a mailed report.
	 */
	public void getUserDetails(String email, String password) throws IOException {
		Log.d("MainActivity", "getUserDetails: in" );
		FirebaseCrashlytics.getInstance().log("MainActivity getUserDetails: in");
		// This value is posted as "sender" and compared with the server's echo when the response
		// arrives.
		String sender = appName;
		// The URL parts are joined with no separators, so each resource string must carry its own
		// slashes. The order is scheme, host, API path, version, then endpoint.
		String baseUrl = getString(R.string.websiteUrlHttps) + getString(R.string.websiteUrl) + getString(R.string.apiUrl);
		String versionUrl = getString(R.string.apiVersion);
		String pathUrl = getString(R.string.apiUrlUser);
		String fullUrl = baseUrl + versionUrl+ pathUrl;
		// Set while a request is in flight. Both callbacks clear it first, so it is reset even if
		// parsing later fails.
		clickedLogin = true;
		// lastKnownIp is always posted as the text "null". The server's reply then sets the real
		// value.
		currentIp = "null";
		deviceName = settings.getString(getString(R.string.prefKeyDeviceName), null);
		// FormBody.Builder.add does not accept a null value, so a missing stored name is posted as
		// the text "null".
		if(deviceName == null){
			deviceName = "null";
		}
		RequestBody formBody = new FormBody.Builder()
				.add("sender", sender)
				.add("uuid", OSuserPlayerId)
				.add("email", email)
				.add("p", password)
				.add("versionName", currentVersionName)
				.add("versionCode", String.valueOf(currentVersionCode))
				.add("deviceManufacturer", deviceManufacturer)
				.add("deviceModel", deviceModel)
				.add("androidRelease", release)
				.add("androidApi", String.valueOf(sdkInt))
				.add("deviceName", deviceName)
				.add("lastKnownIp", currentIp)
				.build();
		Request request = new Request.Builder()
				.url(fullUrl)
				.post(formBody)
				.build();
		// The call runs asynchronously through the Firebase Performance wrapper. Both callbacks
		// run on an OkHttp worker thread after this method has returned.
		FirebasePerfOkHttpClient.enqueue(client.newCall(request), new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				Log.d("MainActivity", "getUserDetails - onFailure: in" );
				FirebaseCrashlytics.getInstance().log("MainActivity getUserDetails - onFailure: in");
				clickedLogin = false;
				call.cancel();
				dialogTitle =  getString(R.string.error_retrieving_data);
				dialogMessage = null;
				positiveButton = getString(R.string.ok);
				negativeButton = getString(R.string.mail_to_developer);
				String exception = e.toString();
				// Only this exact exception text is replaced with the friendlier message. Any
				// other handshake failure text is shown as is.
				String sslV1_3Error = "javax.net.ssl.SSLHandshakeException: Handshake failed";
				String sslV1_3NotSupported = "SSL TLS 1.3 is not supported";
				if(exception.equals(sslV1_3Error)){
					dialogMessage = sslV1_3NotSupported;
				}else{
					dialogMessage = exception;
				}
				utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, negativeButton, null, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.d("MainActivity", "errorDialog - onClick negativeButton: in" );
						FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
						Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in" );
						FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
						verifyMessage = utilities.generateVerifyMessage();
						Intent i = new Intent(Intent.ACTION_SEND);
						// The report combines the dialog title and message, the device string, the
						// app's full name and a freshly generated verify message.
						String body = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
						String emailTo = getString(R.string.info_email);
						String emailSubject = getString(R.string.error_email_subject);
						// The message/rfc822 type limits the chooser to apps that handle email.
						i.setType("message/rfc822");
						i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
						i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
						i.putExtra(Intent.EXTRA_TEXT, body);
						try {
							startActivity(Intent.createChooser(i, "Send mail..."));
						}
						catch (android.content.ActivityNotFoundException ex) {
							FirebaseCrashlytics.getInstance().recordException(ex);
							utilities.showSnackbar(getApplicationContext(), constraintLayout, getString(R.string.no_email_clients), Snackbar.LENGTH_LONG, R.color.colorBtnLoggedOut);
						}
						Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out" );
						FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");
						Log.d("MainActivity", "errorDialog - onClick negativeButton: out" );
						FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
					}
				});
				Log.d("MainActivity", "getUserDetails - onFailure: out" );
				FirebaseCrashlytics.getInstance().log("MainActivity getUserDetails - onFailure: out");
			}
			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				Log.d("MainActivity", "getUserDetails - onResponse: in" );
				FirebaseCrashlytics.getInstance().log("MainActivity getUserDetails - onResponse: in");
				clickedLogin = false;
				int code = response.code();
				ResponseBody myResponseBody = response.body();
				// OkHttp's string() consumes and closes the body, so this is the only read. Every
				// later branch uses myResponseString.
				String myResponseString = myResponseBody.string();
				final String myResponseError;
				JSONObject JSONOutput;
				JSONObject JSONResponseObject;
				JSONObject responseObjectUser;
				JSONObject responseObjectNotify;
				JSONObject responseObjectUserNotify;
				JSONObject responseObjectIp;
				JSONObject responseObjectUserIp;
				String responseObjectSender;
				boolean responseObjectSuccess;
				boolean responseObjectUserSuccess = false;
				boolean responseObjectNotifySuccess = false;
				boolean responseObjectUserNotifySuccess = false;
				boolean responseObjectIpSuccess = false;
				boolean responseObjectUserIpSuccess = false;
				String serverUserError = null;
				String serverNotifyError = null;
				String serverUserNotifyError = null;
				String serverIpError = null;
				String serverUserIpError = null;
				boolean responseObjectUserHasErrors = false;
				boolean responseObjectNotifyHasErrors = false;
				boolean responseObjectUserNotifyHasErrors = false;
				boolean responseObjectIpHasErrors = false;
				boolean responseObjectUserIpHasErrors = false;
				boolean allowUpdateAuth;
				// Any status other than 200 skips the body and shows only the code, for example
				// "Error 500".
				if (code == 200) {
					try {
						JSONOutput = new JSONObject(myResponseString);
						JSONResponseObject = JSONOutput.getJSONObject("response");
						responseObjectSender = JSONResponseObject.getString("sender");
						// The flags arrive as strings. Boolean.parseBoolean yields true only for
						// "true", ignoring case, so any other text or a mistyped value counts as
						// false.
						responseObjectSuccess = Boolean.parseBoolean(JSONResponseObject.getString("success"));
						myResponseError = JSONResponseObject.getString("error");
						boolean hasErrors = Boolean.parseBoolean(JSONResponseObject.getString("hasErrors"));
						// The IP is stored on every 200 response, before the top-level error
						// check, so it updates even when login fails. A missing key stores null,
						// which SharedPreferences treats as removing the key.
						if(JSONResponseObject.has("currentIp")) {
							currentIp = JSONResponseObject.getString("currentIp");
						}else{
							currentIp = null;
						}
						ip.setCurrentIp(currentIp);
						ipPrefsEditor.putString("currentIp", currentIp);
						ipPrefsEditor.commit();
						// The server marks "no error" with the literal text "null", not a JSON
						// null. The same convention applies to each section's error field.
						if(myResponseError.equals("null")){
							if (JSONResponseObject.has("user")){
								responseObjectUser = JSONResponseObject.getJSONObject("user");
								responseObjectUserSuccess = Boolean.parseBoolean(responseObjectUser.getString("success"));
								serverUserError = responseObjectUser.getString("error");
								responseObjectUserHasErrors = Boolean.parseBoolean(responseObjectUser.getString("hasErrors"));
								if (responseObjectUserSuccess && !responseObjectUserHasErrors && serverUserError.equals("null")) {
									boolean allow_run_auth = Boolean.parseBoolean(responseObjectUser.getString("allowRunAuth"));
									// A server-side allowRunAuth of false exits the app instead of
									// building a User.
									if(!allow_run_auth){
										utilities.exitApp(MainActivity.this);
									}else{
										// The id is sent as a string and must parse as an int.
										int user_id = Integer.parseInt(responseObjectUser.getString("user_id"));
										String image = responseObjectUser.getString("image");
										String defaultImage = responseObjectUser.getString("defaultImage");
										allowUpdateAuth = Boolean.parseBoolean(responseObjectUser.getString("allowUpdateAuth"));
										boolean allowRunPublic = Boolean.parseBoolean(responseObjectUser.getString("allowRunPublic"));
										boolean allowUpdatePublic = Boolean.parseBoolean(responseObjectUser.getString("allowUpdatePublic"));
										boolean allowRunVip = Boolean.parseBoolean(responseObjectUser.getString("allowRunVip"));
										boolean allowUpdateVip = Boolean.parseBoolean(responseObjectUser.getString("allowUpdateVip"));
										boolean allowRunVipx = Boolean.parseBoolean(responseObjectUser.getString("allowRunVipx"));
										boolean allowUpdateVipx = Boolean.parseBoolean(responseObjectUser.getString("allowUpdateVipx"));
										String username = responseObjectUser.getString("username");
										// Timestamp.valueOf accepts only the form yyyy-[m]m-[d]d
										// hh:mm:ss[.f...]. Any other text throws
										// IllegalArgumentException rather than JSONException.
										Timestamp lastlogin = Timestamp.valueOf(responseObjectUser.getString("lastlogin"));
										String first_name = responseObjectUser.getString("firstName");
										String last_name = responseObjectUser.getString("lastName");
										// The email is lowercased before it is stored in the User.
										String email = responseObjectUser.getString("email").toLowerCase();
										boolean accepted_TOS = Boolean.parseBoolean(responseObjectUser.getString("acceptedTOS"));
										// The pending password goes into the User and is then
										// cleared, so the activity does not keep it after a
										// successful parse.
										user = new User(user_id, image, defaultImage, allow_run_auth, allowUpdateAuth, allowRunPublic, allowUpdatePublic, allowRunVip, allowUpdateVip, allowRunVipx, allowUpdateVipx, username, lastlogin, first_name, last_name, email, tempPass, accepted_TOS, loginPrefsEditor);
										tempPass = null;
									}
								}
							}
							// The notify, userNotify, ip and userIp sections only feed the
							// combined check below. Their success branches are empty, and an
							// absent section leaves its flag false.
							if (JSONResponseObject.has("notify")){
								responseObjectNotify = JSONResponseObject.getJSONObject("notify");
								responseObjectNotifySuccess = Boolean.parseBoolean(responseObjectNotify.getString("success"));
								serverNotifyError = responseObjectNotify.getString("error");
								responseObjectNotifyHasErrors = Boolean.parseBoolean(responseObjectNotify.getString("hasErrors"));
								if(responseObjectNotifySuccess && !responseObjectNotifyHasErrors && serverNotifyError.equals("null")){
									// Successful response and no errors in notify
								}
							}
							if (JSONResponseObject.has("userNotify")){
								responseObjectUserNotify = JSONResponseObject.getJSONObject("userNotify");
								responseObjectUserNotifySuccess = Boolean.parseBoolean(responseObjectUserNotify.getString("success"));
								serverUserNotifyError = responseObjectUserNotify.getString("error");
								responseObjectUserNotifyHasErrors = Boolean.parseBoolean(responseObjectUserNotify.getString("hasErrors"));
								if(responseObjectUserNotifySuccess && !responseObjectUserNotifyHasErrors && serverUserNotifyError.equals("null")){
									// Successful response and no errors in userNotify
								}
							}
							if (JSONResponseObject.has("ip")){
								responseObjectIp = JSONResponseObject.getJSONObject("ip");
								responseObjectIpSuccess = Boolean.parseBoolean(responseObjectIp.getString("success"));
								serverIpError = responseObjectIp.getString("error");
								responseObjectIpHasErrors = Boolean.parseBoolean(responseObjectIp.getString("hasErrors"));
								if(responseObjectIpSuccess && !responseObjectIpHasErrors && serverIpError.equals("null")){
									// Successful response and no errors in ip
								}
							}

							if (JSONResponseObject.has("userIp")){
								responseObjectUserIp = JSONResponseObject.getJSONObject("userIp");
								responseObjectUserIpSuccess = Boolean.parseBoolean(responseObjectUserIp.getString("success"));
								serverUserIpError = responseObjectUserIp.getString("error");
								responseObjectUserIpHasErrors = Boolean.parseBoolean(responseObjectUserIp.getString("hasErrors"));
								if(responseObjectUserIpSuccess && !responseObjectUserIpHasErrors && serverUserIpError.equals("null")){
									// Successful response and no errors in userIp
								}
							}
							// Every section's success flag is checked before any error string, so
							// a missing section stops the test at its false flag and its
							// still-null error string is never dereferenced. Login completes only
							// when the user section built a User (it builds none when it has errors
							// or may not run) and all five sections are present and report success
							// with an error of "null".
							if(user != null && responseObjectUserSuccess && responseObjectNotifySuccess && responseObjectUserNotifySuccess && responseObjectIpSuccess && responseObjectUserIpSuccess && serverUserError.equals("null") && serverNotifyError.equals("null") && serverUserNotifyError.equals("null") && serverIpError.equals("null") && serverUserIpError.equals("null")) {
								// The server must echo back the sender that was posted. A mismatch
								// is shown as a database error with the raw response body.
								if (appName.equals(responseObjectSender)) {
									checkForUpdates();
									final String username = user.getUsername();
									String loggedInSuccessfully = "Hi " + username + ", welcome to " + appName;
									utilities.showSnackbar(getApplicationContext(), constraintLayout, loggedInSuccessfully, Snackbar.LENGTH_LONG, R.color.colorBtnLoggedIn);
									loggedIn = true;
									// The auto-logout date is reset to an empty string. commit()
									// writes synchronously, so the logged-in state is on disk
									// before the callback ends.
									String autoLogoutDate = "";
									loginPrefsEditor.putString("autoLogoutDate", autoLogoutDate);
									loginPrefsEditor.putBoolean("loggedIn", loggedIn);
									loginPrefsEditor.commit();
								}else{
									dialogTitle =  getString(R.string.database_error);
									// The whole raw response is shown in the dialog and also
									// copied into any mailed report.
									dialogMessage = myResponseString;
									positiveButton = getString(R.string.ok);
									negativeButton = getString(R.string.mail_to_developer);
									utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, negativeButton, null, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											Log.d("MainActivity", "errorDialog - onClick negativeButton: in" );
											FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
											Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in" );
											FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
											verifyMessage = utilities.generateVerifyMessage();
											Intent i = new Intent(Intent.ACTION_SEND);
											String body = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
											String emailTo = getString(R.string.info_email);
											String emailSubject = getString(R.string.error_email_subject);
											i.setType("message/rfc822");
											i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
											i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
											i.putExtra(Intent.EXTRA_TEXT, body);
											try {
												startActivity(Intent.createChooser(i, "Send mail..."));
											}
											catch (android.content.ActivityNotFoundException ex) {
												FirebaseCrashlytics.getInstance().recordException(ex);
												utilities.showSnackbar(getApplicationContext(), constraintLayout, getString(R.string.no_email_clients), Snackbar.LENGTH_LONG, R.color.colorBtnLoggedOut);
											}
											Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out" );
											FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");
											Log.d("MainActivity", "errorDialog - onClick negativeButton: out" );
											FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
										}
									});
								}
							}
						}else{
							dialogTitle =  getString(R.string.database_error);
							dialogMessage = myResponseError;
							positiveButton = getString(R.string.ok);
							negativeButton = getString(R.string.mail_to_developer);
							utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, negativeButton, null, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Log.d("MainActivity", "errorDialog - onClick negativeButton: in" );
									FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
									Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in" );
									FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
									verifyMessage = utilities.generateVerifyMessage();
									Intent i = new Intent(Intent.ACTION_SEND);
									String body = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
									String emailTo = getString(R.string.info_email);
									String emailSubject = getString(R.string.error_email_subject);
									i.setType("message/rfc822");
									i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
									i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
									i.putExtra(Intent.EXTRA_TEXT, body);
									try {
										startActivity(Intent.createChooser(i, "Send mail..."));
									}
									catch (android.content.ActivityNotFoundException ex) {
										FirebaseCrashlytics.getInstance().recordException(ex);
										utilities.showSnackbar(getApplicationContext(), constraintLayout, getString(R.string.no_email_clients), Snackbar.LENGTH_LONG, R.color.colorBtnLoggedOut);
									}
									Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out" );
									FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");
									Log.d("MainActivity", "errorDialog - onClick negativeButton: out" );
									FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
								}
							});
						}
					} catch (final JSONException e) {
						FirebaseCrashlytics.getInstance().recordException(e);
						dialogTitle =  getString(R.string.catching_error);
						dialogMessage = e.toString();
						positiveButton = getString(R.string.ok);
						negativeButton = getString(R.string.mail_to_developer);
						utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, negativeButton, null, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Log.d("MainActivity", "errorDialog - onClick negativeButton: in" );
								FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
								Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in" );
								FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
								verifyMessage = utilities.generateVerifyMessage();
								Intent i = new Intent(Intent.ACTION_SEND);
								String body = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
								String emailTo = getString(R.string.info_email);
								String emailSubject = getString(R.string.error_email_subject);
								i.setType("message/rfc822");
								i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
								i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
								i.putExtra(Intent.EXTRA_TEXT, body);
								try {
									startActivity(Intent.createChooser(i, "Send mail..."));
								}
								catch (android.content.ActivityNotFoundException ex) {
									FirebaseCrashlytics.getInstance().recordException(ex);
									utilities.showSnackbar(getApplicationContext(), constraintLayout, getString(R.string.no_email_clients), Snackbar.LENGTH_LONG, R.color.colorBtnLoggedOut);
								}
								Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out" );
								FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");
								Log.d("MainActivity", "errorDialog - onClick negativeButton: out" );
								FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
							}
						});
					}
				}else{
					dialogTitle =  getString(R.string.error_retrieving_data);
					dialogMessage = "Error " + code;
					positiveButton = getString(R.string.ok);
					negativeButton = getString(R.string.mail_to_developer);
					utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, negativeButton, null, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Log.d("MainActivity", "errorDialog - onClick negativeButton: in" );
							FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
							Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in" );
							FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
							verifyMessage = utilities.generateVerifyMessage();
							Intent i = new Intent(Intent.ACTION_SEND);
							String body = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
							String emailTo = getString(R.string.info_email);
							String emailSubject = getString(R.string.error_email_subject);
							i.setType("message/rfc822");
							i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
							i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
							i.putExtra(Intent.EXTRA_TEXT, body);
							try {
								startActivity(Intent.createChooser(i, "Send mail..."));
							}
							catch (android.content.ActivityNotFoundException ex) {
								FirebaseCrashlytics.getInstance().recordException(ex);
								utilities.showSnackbar(getApplicationContext(), constraintLayout, getString(R.string.no_email_clients), Snackbar.LENGTH_LONG, R.color.colorBtnLoggedOut);
							}
							Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out" );
							FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");
							Log.d("MainActivity", "errorDialog - onClick negativeButton: out" );
							FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
						}
					});
				}
				Log.d("MainActivity", "getUserDetails - onResponse: out" );
				FirebaseCrashlytics.getInstance().log("MainActivity getUserDetails - onResponse: out");
			}
		});
		// This is logged right after enqueueing, before any response has arrived.
		Log.d("MainActivity", "getUserDetails: out" );
		FirebaseCrashlytics.getInstance().log("MainActivity getUserDetails: out");
	}

    /**
     * Hides fab, shows a progress snackbar, posts app and device details with the given player id,
     * and queues the call. The token or an error dialog is shown later from a callback, and every
     * branch of both callbacks brings fab back.
     */
    public void getTokenByOSuserPlayerId (String OSuserPlayerId) throws IOException {

        Log.d("MainActivity", "getTokenByOSuserPlayerId: in");
        FirebaseCrashlytics.getInstance().log("MainActivity getTokenByOSuserPlayerId: in");

        // Hide floating.action.button
        fab.setVisibility(View.GONE);

        // show SnackbarProgress
        this.dialogMessage = this.getString(R.string.be_patient) + ", " + this.getString(R.string.generating_token).toLowerCase() + " ...";
        // Shown before the form is built, so it still appears if building the form throws.
        utilities.showSnackbar(
                this.getApplicationContext(),
                this.constraintLayout,
                this.dialogMessage,
                Snackbar.LENGTH_LONG,
                R.color.colorBtnLoggedOut
        );

        // declare and init vars
        String sender = appName;
        // The parts are joined with no separator, so each string resource must carry its own
        // scheme, slashes and path pieces. fullUrl is baseUrl, then versionUrl, then pathUrl.
        String baseUrl = this.getString(R.string.websiteUrlHttps) + this.getString(R.string.websiteUrl) + this.getString(R.string.apiUrl);
        String versionUrl = this.getString(R.string.apiVersion);
        String pathUrl = this.getString(R.string.apiUrlNotify);
        String fullUrl = baseUrl + versionUrl + pathUrl;
        // FormBody.Builder.add rejects a null name or value, so appName, currentVersionName,
        // deviceManufacturer, deviceModel and release must be set before this method runs. If it
        // throws here, no request is sent and fab stays hidden.
        RequestBody formBody = new FormBody.Builder()
                .add("sender", sender)
                .add("uuid", OSuserPlayerId)
                .add("versionName", currentVersionName)
                .add("versionCode", String.valueOf(currentVersionCode))
                .add("deviceManufacturer", this.deviceManufacturer)
                .add("deviceModel", this.deviceModel)
                .add("androidRelease", this.release)
                .add("androidApi", String.valueOf(this.sdkInt))
                .build();
        // url() throws IllegalArgumentException if the joined string is not a valid http or https
        // URL. The call below is queued and returns at once, so this method ends before either
        // callback runs.
        Request request = new Request.Builder().url(fullUrl).post(formBody).build();
        // Send async request
        FirebasePerfOkHttpClient.enqueue(
                client.newCall(request), new Callback() {
                    // Runs on an OkHttp worker thread, not the UI thread, which is why the fab
                    // change is posted with runOnUiThread.
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        Log.d("MainActivity", "getTokenByOSuserPlayerId - onFailure: in");
                        FirebaseCrashlytics.getInstance().log("MainActivity getTokenByOSuserPlayerId - onFailure: in");

                        // show floating.action.button
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.this.fab.setVisibility(View.VISIBLE);
                            }
                        });

                        call.cancel();
                        // Error Handler
                        MainActivity.this.dialogTitle = MainActivity.this.getString(R.string.error_retrieving_data);
                        MainActivity.this.dialogMessage = null;
                        MainActivity.this.positiveButton = MainActivity.this.getString(R.string.ok);
                        MainActivity.this.negativeButton = MainActivity.this.getString(R.string.mail_to_developer);
                        String exception = e.toString();
                        // The check uses equals on the full toString text, so only an exception
                        // whose text is exactly this gets the short message. Any extra detail in
                        // the text shows the raw exception instead.
                        String SSLV1_3Error = "javax.net.ssl.SSLHandshakeException: Handshake failed";
                        String SSLV1_3NotSupported = "SSL TLS 1.3 is not supported";
                        if(exception.equals(SSLV1_3Error))
                            MainActivity.this.dialogMessage = SSLV1_3NotSupported;
                        else
                            MainActivity.this.dialogMessage = exception;
                        utilities.errorDialog(
                                MainActivity.this,
                                MainActivity.this.dialogTitle,
                                MainActivity.this.dialogMessage,
                                MainActivity.this.positiveButton,
                                MainActivity.this.negativeButton,
                                null,
                                new DialogInterface.OnClickListener() {
                                    // Reads dialogTitle and dialogMessage from the fields when the
                                    // button is pressed, not when the dialog was built. If a later
                                    // request or dialog overwrites them first, this email carries
                                    // the newer text.
                                    public void onClick(DialogInterface dialog, int id) {
                                        Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                                        // user want mail to developer
                                        Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
                                        // create verify message to send
                                        MainActivity.this.verifyMessage = utilities.generateVerifyMessage();
                                        // define intent
                                        Intent i = new Intent(Intent.ACTION_SEND);
                                        // Example body: the title, a newline, the message, a blank
                                        // line, deviceString, a newline, "Caused in: " plus
                                        // appFullName, a blank line, then verifyMessage. A null
                                        // field is written as the text "null".
                                        String emailBody = MainActivity.this.dialogTitle + "\n" + MainActivity.this.dialogMessage + "\n\n" + MainActivity.this.deviceString + "\n"
                                                + "Caused in: " + MainActivity.this.appFullName + "\n\n" + MainActivity.this.verifyMessage;
                                        String recipient = MainActivity.this.getString(R.string.info_email);
                                        String subject = MainActivity.this.getString(R.string.error_email_subject);

                                        // The MIME type of an email message, so the chooser lists
                                        // apps that handle mail.
                                        i.setType("message/rfc822");
                                        // EXTRA_EMAIL takes an array of addresses, even for a
                                        // single recipient.
                                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                                        i.putExtra(Intent.EXTRA_SUBJECT, subject);
                                        i.putExtra(Intent.EXTRA_TEXT, emailBody);
                                        try {
                                            // Throws ActivityNotFoundException when no installed
                                            // app accepts the intent; the catch below turns that
                                            // into a snackbar instead.
                                            startActivity(Intent.createChooser(i, "Send mail..."));
                                        } catch (ActivityNotFoundException e) {
                                            // catch - no email clients installed
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            utilities.showSnackbar(
                                                    MainActivity.this.getApplicationContext(),
                                                    MainActivity.this.constraintLayout,
                                                    MainActivity.this.getString(R.string.no_email_clients),
                                                    Snackbar.LENGTH_LONG,
                                                    R.color.colorBtnLoggedOut);
                                        }
                                        Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");

                                        Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                                    }
                                });
                        Log.d("MainActivity", "getTokenByOSuserPlayerId - onFailure: out");
                        FirebaseCrashlytics.getInstance().log("MainActivity getTokenByOSuserPlayerId - onFailure: out");
                    }

                    // Called for every HTTP status, including error codes; only transport failures
                    // go to onFailure. Like onFailure, it runs on an OkHttp worker thread.
                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        Log.d("MainActivity", "getTokenByOSuserPlayerId - onResponse: in");
                        FirebaseCrashlytics.getInstance().log("MainActivity getTokenByOSuserPlayerId - onResponse: in");

                        // show floating.action.button
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.this.fab.setVisibility(View.VISIBLE);
                            }
                        });

                        // Declare and init vars
                        int responseCode = response.code();
                        final ResponseBody myResponseBody = response.body();
                        // string() reads the whole body into memory and closes it, and it can be
                        // called only once per response. The text is kept because some error
                        // dialogs below show it raw. An IOException while reading leaves
                        // onResponse before any dialog is shown, though fab is already visible
                        // again.
                        final String myResponseString = myResponseBody.string();
                        // Try to parse Response JSON Object
                        JSONObject JSONResponseObject;
                        String responseObjectSender, notifyObjectToken, responseError, isSuccess;
                        // All four start as null so the checks below can tell how far parsing got
                        // before any failure.
                        responseError = isSuccess = responseObjectSender = notifyObjectToken = null;
                        boolean gotUserTokenReturned = false;
                        String returnedUserToken = null;
                        // Only 200 counts as a reply to parse. Any other status, including other
                        // 2xx codes, gets the "Error <code>" dialog and the body is never parsed.
                        if (responseCode == 200) {
                            try {
                                // The expected shape is {"response": {"error": ..., "success":
                                // ...}}. getString throws JSONException on a missing key, so
                                // "error" must be present even on success.
                                JSONResponseObject = new JSONObject(myResponseString).getJSONObject("response");
                                responseError = JSONResponseObject.getString("error");
                                // Android's getString turns a non-string value into text, so a
                                // JSON boolean true also reads as "true" here.
                                isSuccess = JSONResponseObject.getString("success");
                                if (isSuccess.equals("true")) {
                                    responseObjectSender = JSONResponseObject.getString("sender");
                                    // The value is discarded, but getString throws when "uuid" is
                                    // missing, so a success reply without it goes to the parse
                                    // error branch.
                                    JSONResponseObject.getString("uuid");
                                    notifyObjectToken = JSONResponseObject.getString("token");
                                    // A token is accepted only when the reply's sender equals
                                    // appName. A null appName never matches, and any other sender
                                    // falls through to the error dialog with the raw body.
                                    if (responseObjectSender.equals(MainActivity.this.appName) && notifyObjectToken != null) {
                                        gotUserTokenReturned = true;
                                        returnedUserToken = notifyObjectToken;
                                    }
                                }
                            } catch (JSONException e) {
                                // if we couldn't parse response.body to JSON Object
                                FirebaseCrashlytics.getInstance().recordException(e);
                                // Fields read before the failure keep their values and the rest
                                // stay null. gotUserTokenReturned stays false.
                                MainActivity.this.dialogTitle = MainActivity.this.getString(R.string.catching_error);
                                MainActivity.this.dialogMessage = e.toString();
                                MainActivity.this.positiveButton = MainActivity.this.getString(R.string.ok);
                                MainActivity.this.negativeButton = MainActivity.this.getString(R.string.mail_to_developer);
                                utilities.errorDialog(
                                        MainActivity.this,
                                        MainActivity.this.dialogTitle,
                                        MainActivity.this.dialogMessage,
                                        MainActivity.this.positiveButton,
                                        MainActivity.this.negativeButton,
                                        null,
                                        new DialogInterface.OnClickListener() {
                                            // The mail steps are the same as in onFailure. The
                                            // title and message here are the JSON error ones, read
                                            // when the button is pressed.
                                            public void onClick(DialogInterface dialog, int id) {
                                                Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                                                // user want mail to developer
                                                Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
                                                // create verify message to send
                                                MainActivity.this.verifyMessage = utilities.generateVerifyMessage();
                                                // define intent
                                                Intent i = new Intent(Intent.ACTION_SEND);
                                                String emailBody = MainActivity.this.dialogTitle + "\n" + MainActivity.this.dialogMessage + "\n\n" + MainActivity.this.deviceString + "\n"
                                                        + "Caused in: " + MainActivity.this.appFullName + "\n\n" + MainActivity.this.verifyMessage;
                                                String recipient = MainActivity.this.getString(R.string.info_email);
                                                String subject = MainActivity.this.getString(R.string.error_email_subject);

                                                i.setType("message/rfc822");
                                                i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                                                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                                                i.putExtra(Intent.EXTRA_TEXT, emailBody);
                                                try {
                                                    startActivity(Intent.createChooser(i, "Send mail..."));
                                                } catch (ActivityNotFoundException e) {
                                                    // catch - no email clients installed
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                    utilities.showSnackbar(
                                                            MainActivity.this.getApplicationContext(),
                                                            MainActivity.this.constraintLayout,
                                                            MainActivity.this.getString(R.string.no_email_clients),
                                                            Snackbar.LENGTH_LONG,
                                                            R.color.colorBtnLoggedOut);
                                                }
                                                Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");

                                                Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                                            }
                                        });
                            }

                            // If parsing fails after "success" was read, isSuccess keeps its value
                            // and these checks still run after the parse error dialog. If parsing
                            // fails before that, isSuccess stays null and they are skipped.
                            if ("true".equals(isSuccess)) {
                                if (gotUserTokenReturned) {
                                    // check if "SENDER" == MainActivity.this.appName
                                    if (MainActivity.this.appName.equals(responseObjectSender)) {
                                        // we got a token
                                        // show the dialog
                                        MainActivity.this.dialogTitle = MainActivity.this.getString(R.string.token_and_uuid);
                                        // Example message: the your_token_is text, a newline, the
                                        // token, a blank line, the your_uuid_is text, a newline,
                                        // then the player id that was sent in the request.
                                        MainActivity.this.dialogMessage = MainActivity.this.getString(R.string.your_token_is) + "\n" + returnedUserToken + "\n\n" + MainActivity.this.getString(R.string.your_uuid_is) + "\n" + OSuserPlayerId;
                                        MainActivity.this.positiveButton = MainActivity.this.getString(R.string.ok);
                                        utilities.notifyDialog(
                                                MainActivity.this,
                                                MainActivity.this.dialogTitle,
                                                MainActivity.this.dialogMessage,
                                                MainActivity.this.positiveButton,
                                                null
                                        );
                                    } else {
                                        MainActivity.this.dialogTitle = MainActivity.this.getString(R.string.error_retrieving_data);
                                        // Shows the raw reply text, since the parsed fields did
                                        // not yield a token.
                                        MainActivity.this.dialogMessage = myResponseString;
                                        MainActivity.this.positiveButton = MainActivity.this.getString(R.string.ok);
                                        MainActivity.this.negativeButton = MainActivity.this.getString(R.string.mail_to_developer);
                                        utilities.errorDialog(
                                                MainActivity.this,
                                                MainActivity.this.dialogTitle,
                                                MainActivity.this.dialogMessage,
                                                MainActivity.this.positiveButton,
                                                MainActivity.this.negativeButton,
                                                null,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                                                        // user want mail to developer
                                                        Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
                                                        // create verify message to send
                                                        MainActivity.this.verifyMessage = utilities.generateVerifyMessage();
                                                        // define intent
                                                        Intent i = new Intent(Intent.ACTION_SEND);
                                                        String emailBody = MainActivity.this.dialogTitle + "\n" + MainActivity.this.dialogMessage + "\n\n" + MainActivity.this.deviceString + "\n"
                                                                + "Caused in: " + MainActivity.this.appFullName + "\n\n" + MainActivity.this.verifyMessage;
                                                        String recipient = MainActivity.this.getString(R.string.info_email);
                                                        String subject = MainActivity.this.getString(R.string.error_email_subject);

                                                        i.setType("message/rfc822");
                                                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                                                        i.putExtra(Intent.EXTRA_SUBJECT, subject);
                                                        i.putExtra(Intent.EXTRA_TEXT, emailBody);
                                                        try {
                                                            startActivity(Intent.createChooser(i, "Send mail..."));
                                                        } catch (ActivityNotFoundException e) {
                                                            // catch - no email clients installed
                                                            FirebaseCrashlytics.getInstance().recordException(e);
                                                            utilities.showSnackbar(
                                                                    MainActivity.this.getApplicationContext(),
                                                                    MainActivity.this.constraintLayout,
                                                                    MainActivity.this.getString(R.string.no_email_clients),
                                                                    Snackbar.LENGTH_LONG,
                                                                    R.color.colorBtnLoggedOut);
                                                        }
                                                        Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");

                                                        Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                                                    }
                                                });
                                    }
                                } else {
                                    // Reached when success is "true" but no token was accepted.
                                    // That happens on a sender mismatch, or when parsing failed
                                    // after "success" was read. The raw body is shown.
                                    MainActivity.this.dialogTitle = MainActivity.this.getString(R.string.error_retrieving_data);
                                    MainActivity.this.dialogMessage = myResponseString;
                                    MainActivity.this.positiveButton = MainActivity.this.getString(R.string.ok);
                                    MainActivity.this.negativeButton = MainActivity.this.getString(R.string.mail_to_developer);
                                    utilities.errorDialog(
                                            MainActivity.this,
                                            MainActivity.this.dialogTitle,
                                            MainActivity.this.dialogMessage,
                                            MainActivity.this.positiveButton,
                                            MainActivity.this.negativeButton,
                                            null,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                                                    // user want mail to developer
                                                    Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
                                                    // create verify message to send
                                                    MainActivity.this.verifyMessage = utilities.generateVerifyMessage();
                                                    // define intent
                                                    Intent i = new Intent(Intent.ACTION_SEND);
                                                    String emailBody = MainActivity.this.dialogTitle + "\n" + MainActivity.this.dialogMessage + "\n\n" + MainActivity.this.deviceString + "\n"
                                                            + "Caused in: " + MainActivity.this.appFullName + "\n\n" + MainActivity.this.verifyMessage;
                                                    String recipient = MainActivity.this.getString(R.string.info_email);
                                                    String subject = MainActivity.this.getString(R.string.error_email_subject);

                                                    i.setType("message/rfc822");
                                                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                                                    i.putExtra(Intent.EXTRA_SUBJECT, subject);
                                                    i.putExtra(Intent.EXTRA_TEXT, emailBody);
                                                    try {
                                                        startActivity(Intent.createChooser(i, "Send mail..."));
                                                    } catch (ActivityNotFoundException e) {
                                                        // catch - no email clients installed
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                        utilities.showSnackbar(
                                                                MainActivity.this.getApplicationContext(),
                                                                MainActivity.this.constraintLayout,
                                                                MainActivity.this.getString(R.string.no_email_clients),
                                                                Snackbar.LENGTH_LONG,
                                                                R.color.colorBtnLoggedOut);
                                                    }
                                                    Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");

                                                    Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                                                }
                                            });
                                }
                            } else if (isSuccess != null) {
                                // we got a 200 response + response.success = false
                                // show the dialog with the error
                                // (a null isSuccess means parsing failed and its error was already shown)
                                MainActivity.this.dialogTitle = MainActivity.this.getString(R.string.error_retrieving_data);
                                // The server's own "error" text is shown as the message.
                                MainActivity.this.dialogMessage = responseError;
                                MainActivity.this.positiveButton = MainActivity.this.getString(R.string.ok);
                                MainActivity.this.negativeButton = MainActivity.this.getString(R.string.mail_to_developer);
                                utilities.errorDialog(
                                        MainActivity.this,
                                        MainActivity.this.dialogTitle,
                                        MainActivity.this.dialogMessage,
                                        MainActivity.this.positiveButton,
                                        MainActivity.this.negativeButton,
                                        null,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                                                // user want mail to developer
                                                Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
                                                // create verify message to send
                                                MainActivity.this.verifyMessage = utilities.generateVerifyMessage();
                                                // define intent
                                                Intent i = new Intent(Intent.ACTION_SEND);
                                                String emailBody = MainActivity.this.dialogTitle + "\n" + MainActivity.this.dialogMessage + "\n\n" + MainActivity.this.deviceString + "\n"
                                                        + "Caused in: " + MainActivity.this.appFullName + "\n\n" + MainActivity.this.verifyMessage;
                                                String recipient = MainActivity.this.getString(R.string.info_email);
                                                String subject = MainActivity.this.getString(R.string.error_email_subject);

                                                i.setType("message/rfc822");
                                                i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                                                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                                                i.putExtra(Intent.EXTRA_TEXT, emailBody);
                                                try {
                                                    startActivity(Intent.createChooser(i, "Send mail..."));
                                                } catch (ActivityNotFoundException e) {
                                                    // catch - no email clients installed
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                    utilities.showSnackbar(
                                                            MainActivity.this.getApplicationContext(),
                                                            MainActivity.this.constraintLayout,
                                                            MainActivity.this.getString(R.string.no_email_clients),
                                                            Snackbar.LENGTH_LONG,
                                                            R.color.colorBtnLoggedOut);
                                                }
                                                Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");

                                                Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                                            }
                                        });
                            }
                        } else {
                            // we got response.code other than 200
                            // show the dialog with the error code.
                            MainActivity.this.dialogTitle = MainActivity.this.getString(R.string.error_retrieving_data);
                            // Example: a 404 reply shows "Error 404".
                            MainActivity.this.dialogMessage = "Error " + responseCode;
                            MainActivity.this.positiveButton = MainActivity.this.getString(R.string.ok);
                            MainActivity.this.negativeButton = MainActivity.this.getString(R.string.mail_to_developer);
                            utilities.errorDialog(
                                    MainActivity.this,
                                    MainActivity.this.dialogTitle,
                                    MainActivity.this.dialogMessage,
                                    MainActivity.this.positiveButton,
                                    MainActivity.this.negativeButton,
                                    null,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                                            // user want mail to developer
                                            Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
                                            // create verify message to send
                                            MainActivity.this.verifyMessage = utilities.generateVerifyMessage();
                                            // define intent
                                            Intent i = new Intent(Intent.ACTION_SEND);
                                            String emailBody = MainActivity.this.dialogTitle + "\n" + MainActivity.this.dialogMessage + "\n\n" + MainActivity.this.deviceString + "\n"
                                                    + "Caused in: " + MainActivity.this.appFullName + "\n\n" + MainActivity.this.verifyMessage;
                                            String recipient = MainActivity.this.getString(R.string.info_email);
                                            String subject = MainActivity.this.getString(R.string.error_email_subject);

                                            i.setType("message/rfc822");
                                            i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                                            i.putExtra(Intent.EXTRA_SUBJECT, subject);
                                            i.putExtra(Intent.EXTRA_TEXT, emailBody);
                                            try {
                                                startActivity(Intent.createChooser(i, "Send mail..."));
                                            } catch (ActivityNotFoundException e) {
                                                // catch - no email clients installed
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                utilities.showSnackbar(
                                                        MainActivity.this.getApplicationContext(),
                                                        MainActivity.this.constraintLayout,
                                                        MainActivity.this.getString(R.string.no_email_clients),
                                                        Snackbar.LENGTH_LONG,
                                                        R.color.colorBtnLoggedOut);
                                            }
                                            Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");

                                            Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                                        }
                                    });
                        }
                        Log.d("MainActivity", "getTokenByOSuserPlayerId - onResponse: out");
                        FirebaseCrashlytics.getInstance().log("MainActivity getTokenByOSuserPlayerId - onResponse: out");
                    }
                });
        // Logged as soon as the call is queued, so in the log it usually comes before the
        // callback's "in" line.
        Log.d("MainActivity", "getTokenByOSuserPlayerId: out");
        FirebaseCrashlytics.getInstance().log("MainActivity getTokenByOSuserPlayerId: out");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        // Inflate the menu; this adds items to the action bar if it is present.
        Log.d("MainActivity", "onCreateOptionsMenu: in");
        // Crashlytics attaches these lines to the next crash report; an "in" without its "out"
        // shows where it stopped.
        FirebaseCrashlytics.getInstance().log("MainActivity onCreateOptionsMenu: in");

        getMenuInflater().inflate(R.menu.menu_main, menu);

        Log.d("MainActivity", "onCreateOptionsMenu: out");
        FirebaseCrashlytics.getInstance().log("MainActivity onCreateOptionsMenu: out");

        // Returning true makes the menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.d("MainActivity", "onOptionsItemSelected: in");
        FirebaseCrashlytics.getInstance().log("MainActivity onOptionsItemSelected: in");
        // Handle action bar item clicks here.
        int id = item.getItemId();

        Intent intent;
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);

            // The label comes from resources, so this log text follows the device language.
            Log.d("MainActivity", "onOptionsItemSelected - " + getString(R.string.action_settings) + ": out");
            FirebaseCrashlytics.getInstance().log("MainActivity onOptionsItemSelected - " + getString(R.string.action_settings) + ": out");

            // Returning true consumes the click, so the superclass never sees it.
            return true;
        }
        else if (id == R.id.action_clear)
        {
            clearIp();

            Log.d("MainActivity", "onOptionsItemSelected - " + getString(R.string.action_clear) + ": out");
            FirebaseCrashlytics.getInstance().log("MainActivity onOptionsItemSelected - " + getString(R.string.action_clear) + ": out");
            return true;
        }

        Log.d("MainActivity", "onOptionsItemSelected: out");
        FirebaseCrashlytics.getInstance().log("MainActivity onOptionsItemSelected: out");

        // Items not handled here go to the superclass, so framework items like home/up still work.
        return super.onOptionsItemSelected(item);
    }
}
