/*
 * Stand-in for the Hopa ad SDK (io.hopanet), which is not served. A plain stand-in: it is built
 * and started as the app does, and shows no ads.
 */
package io.hopanet;

import android.content.Context;
import android.util.Log;

public class Hopa {

    private static final String TAG = "Hopa";
    private final String publisher;

    private Hopa(String publisher) {
        this.publisher = publisher;
    }

    public void start() {
        Log.i(TAG, "started for publisher " + publisher + "; this stand-in shows no ads");
    }

    public static class Builder {
        private String publisher;

        public Builder withPublisher(String publisher) {
            this.publisher = publisher;
            return this;
        }

        public Hopa build(Context context) {
            return new Hopa(publisher);
        }
    }
}
