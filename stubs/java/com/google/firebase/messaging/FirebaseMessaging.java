// Stand-in for the push service's FirebaseMessaging (Firebase messaging replaced here): gives this device's push token.
package com.google.firebase.messaging;

import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final String PROCESS_TOKEN = UUID.randomUUID().toString();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    // The token is the system property "qauth.push.token", or else one made once for this process.
    public Task<String> getToken() {
        String token = System.getProperty("qauth.push.token");
        return Tasks.forResult(TextUtils.isEmpty(token) ? PROCESS_TOKEN : token);
    }
}
