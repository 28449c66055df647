/*
 * Carries the version state of one app as a plain mutable value. The seven-argument constructor
 * describes an app whose APK was found and checked. The four-argument one leaves apkName, md5 and
 * verifyMessage null, so readers must allow for that. Version fields and the checksum can change
 * later through setters, while the verify message is fixed when the object is built.
 */
package media.cybercloud.cyberclauth.models;

/**
 * Installed version of one app (CyberClAuth or a companion app): its name, APK name, version,
 * whether it is installed, the checksum of its APK and the verify message built from it.
 */
public class Update {
    private static final String TAG = "Update";
    private String name;
    private String apkName;
    private String currentVersionName;
    private int currentVersionCode;
    private boolean installed;
    private String md5;
    private String verifyMessage;

    /*
      Update of an installed app, with its checksum and verify message.
    */
    public Update(String name,
                  String apkName,
                  String currentVersionName,
                  int currentVersionCode,
                  boolean installed,
                  String md5,
                  String verifyMessage) {
        this.name = name;
        this.apkName = apkName;
        this.currentVersionName = currentVersionName;
        this.currentVersionCode = currentVersionCode;
        this.installed = installed;
        this.md5 = md5;
        this.verifyMessage = verifyMessage;
    }

    /*
      Update of an app that was not found; apkName, md5 and verifyMessage stay null.
    */
    public Update(String name,
                  String currentVersionName,
                  int currentVersionCode,
                  boolean installed) {
        this.name = name;
        this.currentVersionName = currentVersionName;
        this.currentVersionCode = currentVersionCode;
        this.installed = installed;
    }

    public String getCurrentVersionName() {
        return currentVersionName;
    }

    public void setCurrentVersionName(String currentVersionName) {
        this.currentVersionName = currentVersionName;
    }

    public int getCurrentVersionCode() {
        return currentVersionCode;
    }

    public void setCurrentVersionCode(int currentVersionCode) {
        this.currentVersionCode = currentVersionCode;
    }

    /**
     * Changing the checksum here leaves verifyMessage exactly as it was built, since nothing in
     * this class recomputes it.
     */
    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * Returns null when the four-argument constructor built this object, because no other code
     * here assigns verifyMessage.
     */
    public String getVerifyMessage() {
        return verifyMessage;
    }
}
