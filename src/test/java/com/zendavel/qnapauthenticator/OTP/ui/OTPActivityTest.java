/*
 * Drives the one-time code picker under Robolectric on a phone-sized screen. Each test starts from
 * a reset OTP state and stores otpauth URIs through OtpScreens.store. It then reads the picker's
 * rows back as issuer - label. The first test follows the full round trip: the sign-in page's
 * button starts OTPActivity for a result, and a row tap finishes the picker with that row's code.
 * That result, handed back to MainActivity, must appear on the page. The second test checks the
 * empty-list text and that an account stored while the picker is paused shows on resume.
 */
package com.zendavel.qnapauthenticator.OTP.ui;

import static com.zendavel.qnapauthenticator.OTP.ui.OtpScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.Screens;
import com.zendavel.qnapauthenticator.boundaccount.ui.SecurityLoginFragment;
import com.zendavel.qnapauthenticator.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** The code picker: the two-step sign-in page opens OTPActivity, which returns the chosen code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = OtpScreens.PHONE)
public class OTPActivityTest {
    @Before
    public void setUp() {
        // Clears the cached entry list and restarts the key manager, so each test sees only the
        // accounts it stores itself.
        OtpScreens.freshProcess();
    }

    @Test
    public void pickerReturnsChosenCodeToSignInPage() throws Exception {
        // RFC 4226's test key; counter 2 gives 359152.
        OtpScreens.store("otpauth://totp/Google:alice?secret=JBFHX9CSUMMI2IFV&issuer=Google",
                "otpauth://hotp/Bank:bob?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&issuer=Bank&counter=2");
        MainActivity main = OtpScreens.startMain().get();
        // The NAS login handler puts the sign-in page over its screen this way.
        main.addFragmentToMainContainer(new SecurityLoginFragment(), true);
        // Runs the main looper's pending work so the fragment transaction commits and the pick
        // button exists before findViewById.
        idle();
        View pick = main.findViewById(R.id.btn_check_otp);
        assertEquals(View.VISIBLE, pick.getVisibility());
        pick.performClick();
        // startedForResult skips other screens the main activity started earlier, such as those
        // from the splash flow, and returns the first OTPActivity intent. The test expects request
        // code 1000 on it.
        ShadowActivity.IntentForResult toPicker = OtpScreens.startedForResult(main, OTPActivity.class);
        assertEquals(1000, toPicker.requestCode);

        // Built from the very intent the main screen sent, so the picker gets the same extras as
        // in the app.
        OTPActivity picker = Robolectric.buildActivity(OTPActivity.class, toPicker.intent).setup().get();
        idle();
        Screens.show(picker, "otp-picker");
        // Rows keep stored order: the TOTP account first, then the HOTP one.
        assertEquals(List.of("Google - alice", "Bank - bob"), OtpScreens.rowNames(picker));
        // Row 1 is the HOTP account stored with counter 2, whose code the next assertions expect
        // back.
        OtpScreens.row(picker, 1).performClick();
        idle();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("359152", result.getStringExtra("otp_result"));
        // The code comes back through the sign-in page's host to the page.
        shadowOf(main).receiveResult(toPicker.intent, Activity.RESULT_OK, result);
        idle();
        // The page's text after the result arrives must include the chosen code.
        assertTrue(Screens.show(main, "otp-picked").contains("359152"));
    }

    @Test
    public void pickerDropsItsNoCodeTextOnceAccountsAreThere() throws Exception {
        ActivityController<OTPActivity> picker = Robolectric.buildActivity(OTPActivity.class).setup();
        idle();
        // The empty-list text, read from resources so the check does not depend on the locale.
        String none = picker.get().getString(R.string.verify_other_no_otp_title);
        assertTrue(Screens.show(picker.get(), "otp-picker-empty").contains(none));
        // An account stored while the picker was in the background shows when it comes back.
        picker.pause();
        OtpScreens.store("otpauth://totp/Google:alice?secret=JBFHX9CSUMMI2IFV&issuer=Google");
        picker.resume();
        // After resume the new account must be listed and the empty text gone.
        assertEquals(List.of("Google - alice"), OtpScreens.rowNames(picker.get()));
        assertFalse(Screens.show(picker.get(), "otp-picker-filled").contains(none));
    }
}
