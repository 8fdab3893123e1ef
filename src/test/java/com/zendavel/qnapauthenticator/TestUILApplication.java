package com.zendavel.qnapauthenticator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.impl.WorkManagerImpl;

import com.lanmetro.base.ui.activity.passcode.QBU_ForegroundCallbacks;
import com.zendavel.qnapauthenticator.OTP.Utility.OTPDatabaseHelper;
import com.zendavel.qnapauthenticator.OTP.Utility.OtpAesKeyManager;
import com.zendavel.qnapauthenticator.common.PasscodeController;
import com.zendavel.qnapauthenticator.repository.qcloud.QAuthRoomDb;
import com.zendavel.standin.keystore.StandInAndroidKeyStore;

import java.lang.reflect.Field;

/**
 * The app as the tests and the start command run it: the real UILApplication, on a host whose
 * device keystore is the stand-in (named in src/test/resources/robolectric.properties). Robolectric
 * makes a new Application for each test but keeps static fields, so each start clears the app's
 * process-wide singletons first, as a new process would have them.
 */
public class TestUILApplication extends UILApplication {
    @Override
    public void onCreate() {
        StandInAndroidKeyStore.install();
        clearStatic(OTPDatabaseHelper.class, "mEntries", null);
        clearStatic(OtpAesKeyManager.class, "instance", null);
        clearStatic(QBU_ForegroundCallbacks.class, "instance", null);
        clearStatic(PasscodeController.class, "isUnlocked", false);
        clearStatic(QAuthRoomDb.class, "db", null);
        clearStatic(LocalBroadcastManager.class, "mInstance", null);
        clearStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        super.onCreate();
    }

    private static void clearStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
