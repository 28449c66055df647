/*
 * Stateless helpers for an Android app's screens and update checks: they show dialogs, toasts and
 * snackbars, hand a downloaded APK to the system installer, hash the installed app's base APK,
 * build one verify message from update state held in MainActivity, and compute and check an
 * auto-logout deadline. setAutoLogout writes a "yyyy:MM:dd:HH:mm" string that forceAutoLogout
 * later parses, so the two patterns must stay identical. getChecksum passes the APK path to
 * fileToChecksum, which streams the file into an MD5 digest and hands the bytes to
 * convertHashToString for hex text. Every method records its entry and exit in both Logcat and the
 * Crashlytics log.
 */
package media.cybercloud.cyberclauth.utils;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import media.cybercloud.cyberclauth.R;
import media.cybercloud.cyberclauth.activities.MainActivity;
import media.cybercloud.cyberclauth.models.Update;

/**
 * Has no fields besides the constant tag, so every instance behaves the same and callers can
 * create one wherever they need it.
 */
public class Utilities{

    /**
     * Used as the Logcat tag and as the prefix of each Crashlytics log line, so traces from this
     * class can be filtered together.
     */
    private static final String TAG = "Utilities";

    /**
    * Description: This method create a notify dialog box with a positive button and associated action listener.
    *
    * @param  activity, activity of the requesting class
    * @param  title, title of the dialog to be shown.
    * @param  message, message of the dialog to be shown.
    * @param  positiveButton, name of the positive button.
    * @param  positiveBtnListener, action listener of the positive button.
    * @return  Nothing.
    */
    public void notifyDialog(final Activity activity, final String title, final String message, final String positiveButton, final DialogInterface.OnClickListener positiveBtnListener) {
        // Each trace goes to Logcat and to the Crashlytics custom log, so the steps appear
        // alongside a later crash report from the same session.
        Log.d(TAG, "notifyDialog: in");
        FirebaseCrashlytics.getInstance().log(TAG + " notifyDialog: in");
        Log.d(TAG, "Title: " + title);
        FirebaseCrashlytics.getInstance().log(TAG + " Title: " + title);
        Log.d(TAG, "Message: " + message);
        FirebaseCrashlytics.getInstance().log(TAG + " Message: " + message);
        Log.d(TAG, "PositiveButton: " + positiveButton);
        FirebaseCrashlytics.getInstance().log(TAG + " PositiveButton: " + positiveButton);
        // Showing a window for an activity that is finishing can fail, so in that case no dialog
        // appears and the listener never runs; the method still returns normally.
        if (!activity.isFinishing()) {
            // Lets callers on a background thread use this method; the dialog is built on the UI
            // thread, so when posted, the "out" trace below may be written before the dialog
            // shows.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(title)
                            .setMessage(message).setPositiveButton(positiveButton, positiveBtnListener);

                    // Create the AlertDialog object and show it
                    AlertDialog alertDialog = builder.create();
                    // The dialog keeps the builder's default cancelable setting, so back or an
                    // outside tap can close it without calling positiveBtnListener.
                    alertDialog.show();
                }});
        }
        Log.d(TAG, "notifyDialog: out");
        FirebaseCrashlytics.getInstance().log(TAG + " notifyDialog: out");
    }

    /**
    * Description: This method creates an error dialog box with both a positive button and a negative button each with its
     *               associated action listener.
    * @param  activity, activity of the requesting class
    * @param  title, title of the dialog to be shown.
    * @param  message, message of the dialog to be shown.
    * @param  positiveButton, name of the positive button.
    * @param  negativeButton, name of the negative button.
    * @param  positiveBtnListener, action listener of the positive button.
    * @param  negativeBtnListener, action listener of the negative button.
    * @return  Nothing.
    */
    public void errorDialog(final Activity activity, final String title, final String message, final String positiveButton, final String negativeButton, final DialogInterface.OnClickListener positiveBtnListener, final DialogInterface.OnClickListener negativeBtnListener) {
        Log.d(TAG, "errorDialog: in");
        FirebaseCrashlytics.getInstance().log(TAG + " errorDialog: in");
        Log.d(TAG, "Title: " + title);
        FirebaseCrashlytics.getInstance().log(TAG + " Title: " + title);
        Log.d(TAG, "Message: " + message);
        FirebaseCrashlytics.getInstance().log(TAG + " Message: " + message);
        Log.d(TAG, "PositiveButton: " + positiveButton);
        FirebaseCrashlytics.getInstance().log(TAG + " PositiveButton: " + positiveButton);
        Log.d(TAG, "NegativeButton: " + negativeButton);
        FirebaseCrashlytics.getInstance().log(TAG + " NegativeButton: " + negativeButton);

        // Same guard as in notifyDialog: a finishing activity gets no dialog, and neither listener
        // is called.
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // Both buttons close the dialog after their listener runs; a null listener
                    // gives a button that only closes the dialog.
                    builder.setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(positiveButton, positiveBtnListener)
                            .setNegativeButton(negativeButton, negativeBtnListener);

                    // Create the AlertDialog object and show it
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }});
        }
        Log.d(TAG, "errorDialog: out");
        FirebaseCrashlytics.getInstance().log(TAG + " errorDialog: out");
    }

    /**
     * Description: This method locates the file to be installed on the external storage (through a FileProvider
     *              on newer Android versions) and then uses an intent to install and open it.
     * @param  applicationContext, context of the requesting class
     * @param  downloadLocation, file location of the downloaded file of the app.
     * @param  fileName, name of the downloaded file of the app.
     * @return  Nothing.
     */
    public void installApp(final Context applicationContext, final String downloadLocation, final String fileName){
        Log.d(TAG, "installApp: in");
        FirebaseCrashlytics.getInstance().log(TAG + " installApp: in");
        Uri uri;
        File file;

        // The MIME type comes from a string resource, so the installer is chosen by what that
        // resource holds.
        String contentType = applicationContext.getString(R.string.apk_contentType);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because the intent may be started from a non-activity context, which requires a
        // new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the receiving installer read the content URI on newer versions; a plain file URI
        // does not use this grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // downloadLocation and fileName are joined with no separator, so downloadLocation must
            // end with "/", e.g. "Download/" + "app.apk".
            file = new File(Environment.getExternalStorageDirectory(), downloadLocation + fileName);
            // The authority is the package name plus ".provider" and must match the provider
            // declared in the manifest; a file outside that provider's configured paths makes this
            // call throw IllegalArgumentException.
            uri = FileProvider.getUriForFile(applicationContext, applicationContext.getApplicationContext().getPackageName() + ".provider", file);
            intent.setDataAndType(uri, contentType);
        } else {
            // Here the storage root and location are joined as text with an explicit "/", giving
            // the same path as the branch above.
            file = new File(Environment.getExternalStorageDirectory() + "/" + downloadLocation + fileName);
            uri = Uri.fromFile(file);
            intent.setDataAndType(uri, contentType);
        }
        // If no installed app handles this type, startActivity throws ActivityNotFoundException to
        // the caller.
        applicationContext.startActivity(intent);
        Log.d(TAG, "installApp: out");
        FirebaseCrashlytics.getInstance().log(TAG + " installApp: out");
    }

    /**
     * Description: This method creates a toast available from the user input.
     * @param  applicationContext, context of the requesting class
     * @param  toastDurationLong, the time the toast is to be active.
     * @param  toastText, the messaged shown in the toast.
     * @return  Nothing.
     */
    public void showToast(final Context applicationContext, final String toastText, final int toastDurationLong){
        Log.d(TAG, "showToast: in");
        FirebaseCrashlytics.getInstance().log(TAG + " showToast: in");
        // The duration goes straight to Toast, which expects Toast.LENGTH_SHORT or
        // Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(applicationContext, toastText, toastDurationLong);
        toast.show();
        Log.d(TAG, "showToast: out");
        FirebaseCrashlytics.getInstance().log(TAG + " showToast: out");
    }

    /**
     * Description: This method creates a snack bar
     * @param  applicationContext, context of the requesting class
     * @param  snackbarDurationLong, the time the snackbar is to be active.
     * @param  snackBarText, the messaged shown in the snackbar.
     * @param  viewForSnackbar, the view to display the snackbar on
     * @param  color, color of the snackbar text
     * @return  Nothing.
     */
    public void showSnackbar(final Context applicationContext, final ConstraintLayout viewForSnackbar, final String snackBarText, final int snackbarDurationLong, final int color){
        Log.d(TAG, "showSnackbar: in");
        FirebaseCrashlytics.getInstance().log(TAG + " showSnackbar: in");
        // Snackbar uses viewForSnackbar to find a suitable parent to attach to, so the layout must
        // already be in a window.
        Snackbar snackbar
                = Snackbar.make(viewForSnackbar, snackBarText, snackbarDurationLong);
        // Looks up the snackbar's own message view by its Material id so that only the message
        // text is recoloured.
        TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        // color is a colour resource id resolved through the context, not a packed ARGB value.
        textView.setTextColor(ContextCompat.getColor(applicationContext, color));
        snackbar.show();
        Log.d(TAG, "showSnackbar: out");
        FirebaseCrashlytics.getInstance().log(TAG + " showSnackbar: out");
    }

    /**
     * Description: This method converts the collected PackageInfo into a message digest (checksum) of the file.
     * @param pkgInfo, package info object of the sought app.
     * @return  String, message digest of the sought app version installed on the phone.
     */
    public String getChecksum(PackageInfo pkgInfo){
        Log.d(TAG, "getChecksum: in");
        FirebaseCrashlytics.getInstance().log(TAG + " getChecksum: in");
        String checkSumValue;

        // publicSourceDir points at the base APK only, so any split APKs are not part of the
        // checksum.
        String baseApk = pkgInfo.applicationInfo.publicSourceDir; //stores the base.apk location

        //determine the md5 sum of the base.apk file.
        checkSumValue = fileToChecksum(baseApk);
        Log.d(TAG, "getChecksum: out");
        FirebaseCrashlytics.getInstance().log(TAG + " getChecksum: out");
        return checkSumValue;
    }

    /**
     * Description: This method puts together the final verify and updates message to be presented to the user.
     * @return  String, final message to be presented to the user.
     */
    public String generateVerifyMessage(){
        Log.d(TAG, "generateVerifyMessage: in");
        FirebaseCrashlytics.getInstance().log(TAG + " generateVerifyMessage: in");
        // Reads static state kept by MainActivity; it must be filled in before this is called, and
        // a null flag would throw when unboxed in the if tests below.
        Update appUpdate = MainActivity.getAppUpdate();
        Update publicUpdate = MainActivity.getPublicUpdate();
        Update vipUpdate = MainActivity.getVipUpdate();
        Update vipxUpdate = MainActivity.getVipxUpdate();
        Boolean publicAppExists = MainActivity.getPublicAppExists();
        Boolean vipAppExists = MainActivity.getVipAppExists();
        Boolean vipxAppExists = MainActivity.getVipxAppExists();

        // Order is always app, then public, vip and vipx; pieces are joined with nothing between
        // them, so each verify message must carry its own line breaks.
        String message = appUpdate.getVerifyMessage();
        if (publicAppExists)
            message += publicUpdate.getVerifyMessage();
        if (vipAppExists)
            message += vipUpdate.getVerifyMessage();
        if (vipxAppExists)
            message += vipxUpdate.getVerifyMessage();

        Log.d(TAG, "generateVerifyMessage: message:\n" + message);
        FirebaseCrashlytics.getInstance().log(TAG + " generateVerifyMessage: message:\n" + message);
        Log.d(TAG, "generateVerifyMessage: out");
        FirebaseCrashlytics.getInstance().log(TAG + " generateVerifyMessage: out");
        return message;
    }
    /**
     * Description: This method calculates the autologout date and time based on the user input.
     * @param  timeToLogout, the amount of time in minutes the user has before being forced to logout.
     * @return  String, the date and time at which the application is meant to autologout.
     */
    public String setAutoLogout(long timeToLogout){
        Log.d(TAG, "setAutoLogout: in");
        FirebaseCrashlytics.getInstance().log(TAG + " setAutoLogout: in");
        // Minute precision in the default time zone; this pattern must match the one in
        // forceAutoLogout for the stored value to parse.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm");
        // Minutes to milliseconds, e.g. 30 gives 30 * 60000 = 1,800,000.
        long autoLogoutLengthInMilliSec = timeToLogout * (60 * 1000);
        // Formatting drops seconds: starting at 10:15:42 with 30 minutes yields a string ending
        // ":10:45".
        String newDateAndTime = sdf.format(System.currentTimeMillis() + autoLogoutLengthInMilliSec);
        return newDateAndTime;
    }

    /**
     * Description: This method determines if the recorded date and time has been reached by comparing the recorded
     *              date and time with the current date and time.
     * @param  recordedDateAndTime, The set autologout date and time.
     * @return  Boolean, boolean value of <code>true</code>. If the current date and time is past the logout time
     *          and a boolean value of <code>false</code> if the current date and time is before the autologout date
     *          and time.
     */
    public Boolean forceAutoLogout(String recordedDateAndTime){
        Log.d(TAG, "forceAutoLogout: in");
        FirebaseCrashlytics.getInstance().log(TAG + " forceAutoLogout: in");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm");

        try {

            // Parsed seconds are zero, so the deadline is the start of the stored minute.
            Date recordedDate = sdf.parse(recordedDateAndTime);

            Date currentDate = new Date(System.currentTimeMillis());
            // Strictly after, so from 10:45:00 plus one millisecond a deadline ending ":10:45"
            // returns true.
            if(currentDate.after(recordedDate)){
                Log.d(TAG, "forceAutoLogout: out");
                FirebaseCrashlytics.getInstance().log(TAG + " forceAutoLogout: out");
                return true;
            }
            else{
                Log.d(TAG, "forceAutoLogout: out");
                FirebaseCrashlytics.getInstance().log(TAG + " forceAutoLogout: out");
                return false;
            }

        } catch (ParseException e) {

            // An unparseable value, including an empty string, means no forced logout.
            e.printStackTrace();
            Log.d(TAG, "forceAutoLogout: out");
            FirebaseCrashlytics.getInstance().log(TAG + " forceAutoLogout: out");
            return false;

        }

    }

    /**
     * Description: This method fully closes the application.
     * @param  activity, context of the requesting class
     * @return  Nothing.
     */
    public void exitApp(final Activity activity) {
        Log.d(TAG, "exitApp: in");
        FirebaseCrashlytics.getInstance().log(TAG + " exitApp: in");
        // Finishes this activity and removes its task from the recent-apps list rather than ending
        // the process directly.
        activity.finishAndRemoveTask();
        Log.d(TAG, "exitApp: out");
        FirebaseCrashlytics.getInstance().log(TAG + " exitApp: out");
    }

    /**
    * Description: This method takes in a file path, reads the file in chunks and returns its md5sum/hash
    * @param  filePath, file path to the file
    * @return  String, md5sum/hash of the file
    */
     private String fileToChecksum(String filePath){
         Log.d(TAG, "fileToChecksum: in");
         FirebaseCrashlytics.getInstance().log(TAG + " fileToChecksum: in");
        InputStream fis =  null;
        try {
            fis =  new FileInputStream(filePath);
            // Reading 1 KB at a time keeps memory use fixed regardless of the APK's size.
            byte[] buffer = new byte[1024];
            MessageDigest complete = MessageDigest.getInstance("MD5");
            int numRead = 0;
            do {
                // read returns -1 at end of file, which ends the loop; the check below keeps a
                // zero-length read from touching the digest.
                numRead = fis.read(buffer);
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            } while (numRead != -1);
            // MD5 always yields 16 bytes, which become 32 hex characters below.
            byte[] b = complete.digest();
            String result = convertHashToString(b);
            Log.d(TAG, "fileToChecksum: out");
            FirebaseCrashlytics.getInstance().log(TAG + " fileToChecksum: out");
            return result;
        }  catch (Exception e) {
            // Any failure, such as a missing file or read error, is recorded in Crashlytics and
            // ends in the null return below.
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally{
            // Runs on both the success and the failure path, so the stream is closed even after
            // the return above.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
        return null;
    }

    /**
    * Description: This method takes in the digest bytes from the fileToChecksum method and returns them as a hex string.
    * @param  hashBytes, the message digest bytes of the file from filePath
    * @return  String, a message digest/hash to be used for verification of the download app and the installed app.
    */
    private String convertHashToString(byte[] hashBytes) {
        Log.d(TAG, "convertHashToString: in");
        FirebaseCrashlytics.getInstance().log(TAG + " convertHashToString: in");
        String returnVal = "";
        for (int i = 0; i < hashBytes.length; i++) {
            // Adding 0x100 forces three hex digits so that dropping the first keeps a leading
            // zero: 0x0a becomes 266, "10a", then "0a"; byte -1 masks to 255, gives 511, "1ff",
            // then "ff".
            returnVal += Integer.toString((hashBytes[i] & 0xff) + 0x100, 16).substring(1);
        }
        Log.d(TAG, "convertHashToString: out");
        FirebaseCrashlytics.getInstance().log(TAG + " convertHashToString: out");
        return returnVal;
    }

    /**
     * Returns true only when notifications are on at app level and, from Android O, no channel of
     * this app has importance NONE.
     */
    public boolean areNotificationsEnabled(final Context context) {
        Log.d(TAG, "areNotificationsEnabled: in");
        FirebaseCrashlytics.getInstance().log(TAG + " areNotificationsEnabled: in");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // With notifications off for the whole app, channel settings do not matter.
            if (!manager.areNotificationsEnabled()) {
                Log.d(TAG, "areNotificationsEnabled: out");
                FirebaseCrashlytics.getInstance().log(TAG + " areNotificationsEnabled: out");
                return false;
            }
            // Check notification channels
            List<NotificationChannel> channels = manager.getNotificationChannels();
            // A single blocked channel makes the result false; an app with no channels passes this
            // loop and returns true.
            for (NotificationChannel channel : channels) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    Log.d(TAG, "areNotificationsEnabled: out");
                    FirebaseCrashlytics.getInstance().log(TAG + " areNotificationsEnabled: out");
                    return false;
                }
            }
            Log.d(TAG, "areNotificationsEnabled: out");
            FirebaseCrashlytics.getInstance().log(TAG + " areNotificationsEnabled: out");
            return true;
        } else {
            Log.d(TAG, "areNotificationsEnabled: out");
            FirebaseCrashlytics.getInstance().log(TAG + " areNotificationsEnabled: out");
            // Before Android O there are no channels, so only the app-level setting from the
            // compat helper decides.
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
    }
}
