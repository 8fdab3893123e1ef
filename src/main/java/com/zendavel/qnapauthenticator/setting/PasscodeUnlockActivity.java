/*
 * Shows a locked screen whose unlock button starts passcode verification through
 * PasscodeController and reports the outcome as the activity result. A success sets RESULT_OK and
 * closes the screen, while an error or failure sets RESULT_CANCELED and leaves the screen open for
 * another try. When launched with ACTION_VERIFY_NOW, verification also starts by itself shortly
 * after creation.
 */
package com.zendavel.qnapauthenticator.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.common.PasscodeController;

public class PasscodeUnlockActivity extends AppCompatActivity {
    public static final String ACTION_VERIFY_NOW = "action_verify_now";
    public static final int REQUEST_CODE_PASSCODE_UNLOCK = 1611919;

    /**
     * Shared by the button and the automatic check, so both paths end the same way.
     */
    private PasscodeController.Callback mPasscodeCallback = new PasscodeController.Callback() {
        @Override
        public void onSuccess() {
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onError() {
            setResult(RESULT_CANCELED);
        }

        @Override
        public void onFailed() {
            setResult(RESULT_CANCELED);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_passcode_locked);

        Button btnUnlock = findViewById(R.id.btn_passcode_locked_unlock);
        btnUnlock.setOnClickListener(view -> (new PasscodeController(this, mPasscodeCallback)).verifyIfEnabled(this));


        Handler handler = new Handler(Looper.getMainLooper());
        // The intent check runs on the main thread 100 ms after onCreate, not inline.
        handler.postDelayed(() -> checkIntent(getIntent()), 100);

    }

    @Override
    public void onBackPressed() {
        // Back leaves normally only when the launching intent carries the boolean extra "Open from
        // other app"; otherwise the whole task moves to the background and this screen stays on
        // top of it.
        if(getIntent() != null && getIntent().getBooleanExtra("Open from other app", false)){
            super.onBackPressed();
        }else {
            moveTaskToBack(true);
        }
    }

    private void checkIntent(Intent intent) {
        if (intent != null && ACTION_VERIFY_NOW.equals(intent.getAction())) {
            (new PasscodeController(this, mPasscodeCallback)).verifyIfEnabled(this);
        }
    }
}
