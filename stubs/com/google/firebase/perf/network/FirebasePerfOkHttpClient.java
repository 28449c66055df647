/*
 * Stand-in for Firebase Performance's OkHttp wrapper (com.google.firebase:firebase-perf), which is
 * not served. It measures nothing: the call goes to OkHttp's own enqueue, which does the work.
 */
package com.google.firebase.perf.network;

import okhttp3.Call;
import okhttp3.Callback;

public class FirebasePerfOkHttpClient {

    public static void enqueue(Call call, Callback callback) {
        // Firebase's own enqueue wraps the callback to time the response; here the callback is
        // passed on unchanged.
        call.enqueue(callback);
    }
}
