/*
 * Mutable holder for one current IP address string, given at construction and replaceable later
 * through setCurrentIp, with no checks on its format.
 */
package media.cybercloud.cyberclauth.models;

public class Ip {
    private static final String TAG = "Ip";
    private String currentIp;

    public Ip(String currentIp) {
        this.currentIp = currentIp;
    }

    public String getCurrentIp() {
        return currentIp;
    }

    public void setCurrentIp(String currentIp) {
        this.currentIp = currentIp;
    }

}
