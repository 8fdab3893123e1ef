/*
 * Gates the app behind a biometric or device-credential prompt. Static flags record whether the
 * user has unlocked and whether checks are suppressed, and all instances share them. A stored
 * preference decides if the check is on. lockIfEnable clears the unlock, verifyIfEnabled or
 * verifyAnyway shows the prompt, and a success sets the flag before the Callback hears of it. Each
 * instance owns one prompt tied to its activity.
 */
package com.zendavel.qnapauthenticator.common;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.zendavel.qnapauthenticator.R;

import java.util.concurrent.Executor;

public class PasscodeController {

    private static boolean isUnlocked = false;
    public static boolean isUnlocked() {
        return isUnlocked;
    }

    /**
     * Volatile, so a write on one thread is visible to readers on others.
     */
    private static volatile boolean isSuppressed = false;
    public static boolean isSuppressed() {
        return isSuppressed;
    }
    public static void suppressCheck() {
        isSuppressed = true;
    }

    public static void resumeCheck() {
        isSuppressed = false;
    }

    /**
     * When the check is off, this leaves the unlocked flag as it was.
     */
    public static void lockIfEnable(Context context) {
        if (isEnabled(context)) {
            isUnlocked = false;
        }
    }

    public static boolean isEnabled(Context context) {
        // A missing preference reads as 0, so the check is off until the stored value is exactly
        // 1.
        return context.getSharedPreferences("QBW_PASSCODE_INFO", Context.MODE_PRIVATE).getInt("QBW_PASSCODE_SETTING_ENABLE", 0) == 1;
    }

    private Executor executor;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    public PasscodeController(FragmentActivity reference, final Callback callback) {
        // Prompt callbacks run on the main thread through this executor.
        executor = ContextCompat.getMainExecutor(reference);

        biometricPrompt = new BiometricPrompt(reference, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                if (callback != null) {
                    callback.onError();
                }
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                // Set before the callback runs, so onSuccess already sees the app as unlocked.
                isUnlocked = true;

                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // Called for a rejected attempt while the prompt stays open; a final cancel or
                // lockout arrives through onAuthenticationError instead.
                super.onAuthenticationFailed();
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });

        String title = reference.getString(R.string.passcode_title);
        reference.getString(R.string.passcode_subtitle);
        // With DEVICE_CREDENTIAL allowed, the library forbids a negative button, so none is set
        // and the device passcode serves as the fallback.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build();
    }

    public void verifyIfEnabled(Context context) {

        if (isEnabled(context)) {
            biometricPrompt.authenticate(promptInfo);
        }
    }

    public void verifyAnyway() {
        biometricPrompt.authenticate(promptInfo);
    }

    public interface Callback {
        void onSuccess();

        void onFailed();

        void onError();
    }

}
