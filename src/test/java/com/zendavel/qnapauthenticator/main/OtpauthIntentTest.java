package com.zendavel.qnapauthenticator.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lanmetro.base.ui.activity.tutorial.QBU_Tutorial;
import com.zendavel.qnapauthenticator.QrScans;
import com.zendavel.qnapauthenticator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** otpauth:// intents reach the main tabs: from outside they are refused, from the app they add the account. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtpauthIntentTest {
    private static final String OTPAUTH = "otpauth://totp/Example:alice@example.com?secret=JBSWY3DPEHPK3PXP&issuer=Example";

    @Before
    public void setUp() {
        QrScans.freshOtpStore();
    }

    @Test
    public void otpauthLinkThatStartsTheAppIsRefused() {
        QBU_Tutorial.setFirstTimeRunMode(QrScans.app(), false);
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(OTPAUTH))).setup();
        QrScans.idle();
        assertEquals(QrScans.app().getString(R.string.verify_other_invalid_login_request_title), ShadowToast.getTextOfLatestToast());
        assertTrue(QrScans.storedAccounts().isEmpty());
    }

    @Test
    public void otpauthLinkFromOutsideIsRefusedAndFromTheAppAdded() {
        MainActivity main = QrScans.startMain();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(OTPAUTH));

        // A link tapped in another app reaches the open main screen (single task) and is refused with a notice.
        main.onNewIntent(link);
        QrScans.idle();
        assertEquals(QrScans.app().getString(R.string.verify_other_invalid_login_request_title), ShadowToast.getTextOfLatestToast());
        // A scan result sent from outside is refused without one.
        main.onNewIntent(new Intent().putExtra("qrcode_content", OTPAUTH));
        QrScans.idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(QrScans.storedAccounts().isEmpty());

        // Handed in by the app itself, the link goes to the one-time codes tab and adds the account.
        MainTabsFragment tabs = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MainTabsFragment) {
                tabs = (MainTabsFragment) fragment;
            }
        }
        assertTrue(tabs.checkIntent(link));
        QrScans.idle();
        assertEquals(1, QrScans.storedAccounts().size());
        assertEquals("alice@example.com", QrScans.storedAccounts().get(0).getLabel());
        assertEquals(1, ((ViewPager) main.findViewById(R.id.dashboard_viewpager)).getCurrentItem());
        assertFalse(main.isFinishing());
    }
}
