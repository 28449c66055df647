/*
 * Holds one account's profile fields plus eight boolean permission flags (the allowRun and
 * allowUpdate pairs). Each of the two argument-taking constructors fills the object from a
 * different source: one takes only a username, password and the flags and marks the object as a
 * saved login, while the other takes full account data and also writes the flags into the caller's
 * SharedPreferences editor and commits them. A no-argument constructor with the getters and
 * setters lets fields be filled one at a time. toString gives a readable summary that leaves out
 * the password and the flags.
 */
package media.cybercloud.cyberclauth.models;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.sql.Date;
import java.sql.Timestamp;

public class User  {
    /**
     * Log tag and prefix for the Crashlytics breadcrumb messages of this class.
     */
    private static final String TAG = "User";
    /**
     * No constructor sets tpass, userNotify_id, country_id, gender, hasFavorites, admin,
     * emailActivationKey, role, emailActivated, birthdate, dateCreated or lastUpdated; they keep
     * Java defaults (0, null, false) until their setters run.
     */
    private int user_id;
    private int tpass;
    private int userNotify_id;
    private int country_id;
    private int gender;
    private int hasFavorites;
    private int admin;
    private String emailActivationKey;
    private String role;
    private String username;
    private String image;
    private String defaultImage;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Filled only by the two argument-taking constructors and setPassword, and deliberately not
     * included in toString.
     */
    private String password;
    private boolean acceptedTOS;
    private boolean allowRunAuth;
    private boolean allowUpdateAuth;
    private boolean allowRunPublic;
    private boolean allowUpdatePublic;
    private boolean allowRunVip;
    private boolean allowUpdateVip;
    private boolean allowRunVipx;
    private boolean allowUpdateVipx;
    private boolean emailActivated;
    private Timestamp lastlogin;
    /**
     * True only after the saved-login constructor or setSavedLogin(true); the full constructor
     * sets it false and the no-argument one leaves the default false.
     */
    private boolean savedLogin;
    private Date birthdate;
    private Date dateCreated;
    private Timestamp lastUpdated;

    /*
      User built from a saved login; marks the login as saved.
    */
    public User(String username,
           String password,
           boolean allowRunAuth,
           boolean allowUpdateAuth,
           boolean allowRunPublic,
           boolean allowUpdatePublic,
           boolean allowRunVip,
           boolean allowUpdateVip,
           boolean allowRunVipx,
           boolean allowUpdateVipx) {

        // Only the name, password and eight flags are set here; user_id, image, the names, email,
        // lastlogin and acceptedTOS keep their defaults, and nothing is written to preferences.
        this.username = username;
        this.password = password;
        this.allowRunAuth = allowRunAuth;
        this.allowUpdateAuth = allowUpdateAuth;
        this.allowRunPublic = allowRunPublic;
        this.allowUpdatePublic = allowUpdatePublic;
        this.allowRunVip = allowRunVip;
        this.allowUpdateVip = allowUpdateVip;
        this.allowRunVipx = allowRunVipx;
        this.allowUpdateVipx = allowUpdateVipx;
        savedLogin = true;
    }

    /*
      Full User; also stores the permission flags in the shared preferences.
    */
    public User(int user_id,
                String image,
                String defaultImage,
                boolean allowRunAuth,
                boolean allowUpdateAuth,
                boolean allowRunPublic,
                boolean allowUpdatePublic,
                boolean allowRunVip,
                boolean allowUpdateVip,
                boolean allowRunVipx,
                boolean allowUpdateVipx,
                String username,
                Timestamp lastlogin,
                String firstName,
                String lastName,
                String email,
                String password,
                boolean acceptedTOS,
                SharedPreferences.Editor loginPrefsEditor) {
        // An "in" entry with no matching "out" in the Crashlytics log means the constructor threw
        // partway, for example on a null editor at the first putBoolean, after the fields were
        // already assigned.
        Log.d(TAG, "User: in");
        FirebaseCrashlytics.getInstance().log(TAG + " User: in");
        this.user_id = user_id;
        this.image = image;
        this.defaultImage = defaultImage;
        this.allowRunAuth = allowRunAuth;
        this.allowUpdateAuth = allowUpdateAuth;
        this.allowRunPublic = allowRunPublic;
        this.allowUpdatePublic = allowUpdatePublic;
        this.allowRunVip = allowRunVip;
        this.allowUpdateVip = allowUpdateVip;
        this.allowRunVipx = allowRunVipx;
        this.allowUpdateVipx = allowUpdateVipx;
        this.username = username;
        this.lastlogin = lastlogin;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.password = password;
        this.acceptedTOS = acceptedTOS;
        // Set explicitly so an object built from full account data starts out not flagged as a
        // saved login.
        this.savedLogin = false;

        // *** Save data locally (shared preferences)**
        loginPrefsEditor.putBoolean("ARA", allowRunAuth);
        // Each flag goes under its own three-letter key; any code reading the flags back must use
        // these same keys, and renaming one here leaves the old value behind in the preferences
        // file.
        loginPrefsEditor.putBoolean("AUA", allowUpdateAuth);
        loginPrefsEditor.putBoolean("ARP", allowRunPublic);
        loginPrefsEditor.putBoolean("AUP", allowUpdatePublic);
        loginPrefsEditor.putBoolean("ARV", allowRunVip);
        loginPrefsEditor.putBoolean("AUV", allowUpdateVip);
        loginPrefsEditor.putBoolean("ARX", allowRunVipx);
        loginPrefsEditor.putBoolean("AUX", allowUpdateVipx);
        // commit() writes synchronously on the calling thread and also commits any other edits the
        // caller had already placed in this editor before passing it in.
        loginPrefsEditor.commit();
        Log.d(TAG, "User: out");
        FirebaseCrashlytics.getInstance().log(TAG + " User: out");
    }

    /**
     * Leaves every field at its Java default: ints 0, references null, booleans false, so
     * savedLogin reads false.
     */
    public User() {
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDefaultImage() { return defaultImage; }

    public void setDefaultImage(String defaultImage) { this.defaultImage = defaultImage; }

    public String getEmailActivationKey() { return emailActivationKey; }

    public void setEmailActivationKey(String emailActivationKey) {
        this.emailActivationKey = emailActivationKey;
    }

    public boolean isEmailActivated() {
        return emailActivated;
    }

    public void setEmailActivated(boolean emailActivated) {
        this.emailActivated = emailActivated;
    }

    public int getAdmin() {
        return admin;
    }

    public void setAdmin(int admin) {
        this.admin = admin;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public boolean isAllowRunAuth() {
        return allowRunAuth;
    }

    public void setAllowRunAuth(boolean allowRunAuth) {
        this.allowRunAuth = allowRunAuth;
    }

    public boolean isAllowUpdateAuth() {
        return allowUpdateAuth;
    }

    public void setAllowUpdateAuth(boolean allowUpdateAuth) {
        this.allowUpdateAuth = allowUpdateAuth;
    }

    public boolean isAllowRunPublic() {
        return allowRunPublic;
    }

    public void setAllowRunPublic(boolean allowRunPublic) {
        this.allowRunPublic = allowRunPublic;
    }

    public boolean isAllowUpdatePublic() {
        return allowUpdatePublic;
    }

    public void setAllowUpdatePublic(boolean allowUpdatePublic) {
        this.allowUpdatePublic = allowUpdatePublic;
    }

    public boolean isAllowRunVip() {
        return allowRunVip;
    }

    public void setAllowRunVip(boolean allowRunVip) {
        this.allowRunVip = allowRunVip;
    }

    public boolean isAllowUpdateVip() {
        return allowUpdateVip;
    }

    public void setAllowUpdateVip(boolean allowUpdateVip) {
        this.allowUpdateVip = allowUpdateVip;
    }

    public boolean isAllowRunVipx() {
        return allowRunVipx;
    }

    public void setAllowRunVipx(boolean allowRunVipx) {
        this.allowRunVipx = allowRunVipx;
    }

    public boolean isAllowUpdateVipx() {
        return allowUpdateVipx;
    }

    public void setAllowUpdateVipx(boolean allowUpdateVipx) {
        this.allowUpdateVipx = allowUpdateVipx;
    }

    /**
     * Returns the same field as getAcceptedTOS; setAcceptedTOS is the setter behind both getters.
     */
    public boolean isAcceptedTOS() { return acceptedTOS; }

    public int getTpass() {
        return tpass;
    }

    public void setTpass(int tpass) {
        this.tpass = tpass;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getUserNotify_id() {
        return userNotify_id;
    }

    public void setUserNotify_id(int userNotify_id) {
        this.userNotify_id = userNotify_id;
    }

    public Date getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(Date birthdate) {
        this.birthdate = birthdate;
    }

    public Timestamp getLastlogin() {
        return lastlogin;
    }

    public void setLastlogin(Timestamp lastlogin) {
        this.lastlogin = lastlogin;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public int getCountry_id() {
        return country_id;
    }

    public void setCountry_id(int country_id) {
        this.country_id = country_id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getHasFavorites() {
        return hasFavorites;
    }

    public void setHasFavorites(int hasFavorites) {
        this.hasFavorites = hasFavorites;
    }

    public boolean getAcceptedTOS() {
        return acceptedTOS;
    }

    public void setAcceptedTOS(boolean acceptedTOS) {
        this.acceptedTOS = acceptedTOS;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Timestamp getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Timestamp lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public boolean isSavedLogin() {
        return savedLogin;
    }

    public void setSavedLogin(boolean savedLogin) {
        this.savedLogin = savedLogin;
    }

    @Override
    public String toString() {
        Log.d(TAG, "toString: in");
        FirebaseCrashlytics.getInstance().log(TAG + " toString: in");
        // The boolean is shown as YES or NO rather than true or false; with acceptedTOS true the
        // text ends "acceptedTOS = YES}".
        String acceptedTOStext = "NO";
        if (acceptedTOS) {
            acceptedTOStext = "YES";
        }
        // String fields are wrapped in single quotes, and a null one prints as 'null' (for example
        // image = 'null' after the saved-login constructor); the password and all eight permission
        // flags are left out.
        String toString = "user_id = " + user_id + ", " +
                "image = '" + image + "', " +
                "defaultImage = '" + defaultImage + "', " +
                "username = '" + username + "', " +
                "lastlogin = " + lastlogin + ", " +
                "firstName = '" + firstName + "', " +
                "lastName = '" + lastName + "', " +
                "email = '" + email + "', " +
                "acceptedTOS = " + acceptedTOStext  + "}";
        Log.d(TAG, "toString: out");
        FirebaseCrashlytics.getInstance().log(TAG + " toString: out");
        return toString;
    }

}
