package com.zendavel.qnapauthenticator;

import com.zendavel.standin.keystore.StandInAndroidKeyStore;

/**
 * The app as the tests and the start command run it: the real UILApplication, on a host whose
 * device keystore is the stand-in (named in src/test/resources/robolectric.properties).
 */
public class TestUILApplication extends UILApplication {
    @Override
    public void onCreate() {
        StandInAndroidKeyStore.install();
        super.onCreate();
    }
}
