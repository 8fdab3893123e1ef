/*
 * Drives the cloud-ID manager screen end to end under Robolectric, against a StandInCloud that is
 * started before each test and finished after it. The single test goes from the main screen's
 * pager into settings and then into the ID manager. There it signs in and checks the device count
 * through QidController. It then adds a device on the cloud side, refreshes, and signs out,
 * checking the cloud's sign-out count, the local ID list and the screen. Each step waits on a
 * condition with waitUntil rather than a fixed delay, so background work settles before the next
 * action.
 */
package com.zendavel.qnapauthenticator.qid;

import static com.zendavel.qnapauthenticator.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import androidx.viewpager.widget.ViewPager;

import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.zendavel.qnapauthenticator.CloudTests;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.Screens;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.qnapauthenticator.qid.controller.QidController;
import com.zendavel.qnapauthenticator.setting.SettingsActivity;
import com.zendavel.standin.cloud.StandInCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The cloud ID manager (QidManagerActivity: list, sign-in, detail, refresh, sign out) against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QidManagerTest {
    /**
     * A fresh cloud per test: created in setUp and handed back to CloudTests.finish in tearDown.
     */
    private StandInCloud cloud;

    @Before
    public void setUp() {
        cloud = CloudTests.startCloud();
    }

    @After
    public void tearDown() {
        CloudTests.finish(cloud);
    }

    @Test
    public void idIsSignedInRefreshedAndSignedOut() {
        String qid = cloud.addId("erin@example.com", "erin-secret", "Erin");
        cloud.addDevice(qid, "my", "Office NAS");
        MainActivity main = CloudTests.startMain();
        ((ViewPager) main.findViewById(R.id.dashboard_viewpager)).setCurrentItem(2);
        CloudTests.clickText(main, main.getString(R.string.settings));
        // Robolectric does not launch started activities on its own, so the intent the click
        // queued is taken and started by hand.
        SettingsActivity settings = CloudTests.start(SettingsActivity.class, shadowOf(main).getNextStartedActivity());
        settings.findViewById(R.id.layout_manage_qid).performClick();
        QidManagerActivity manager = CloudTests.start(QidManagerActivity.class, shadowOf(settings).getNextStartedActivity());

        manager.findViewById(R.id.btn_sign_in).performClick();
        QidDeviceListTest.signIn(manager, "erin@example.com", "erin-secret");
        waitUntil("the ID's details", () -> CloudTests.screenShows(manager, "erin@example.com"));
        Screens.show(manager, "qid-manager-detail");
        // Device counts are read through a QidController built on the manager, not parsed from the
        // screen.
        QidController ids = new QidController(manager);
        // One device was added to the ID before sign-in, so the count starts at 1.
        assertEquals(1, ids.getCloudDeviceListCount());

        // A NAS registered on the site later is picked up by the detail page's refresh.
        cloud.addDevice(qid, "shared", "Lab NAS");
        shadowOf(manager).clickMenuItem(R.id.action_refresh);
        waitUntil("the refreshed devices", () -> ids.getCloudDeviceListCount() == 2);

        // Signing out tells the site and removes the ID with its devices.
        waitUntil("the refresh done", () -> CloudTests.showingDialog() == null);
        shadowOf(manager).clickMenuItem(R.id.action_logout);
        CloudTests.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Waits for both effects: the site's sign-out count for this ID reaching 1, and the local
        // ID list in the database becoming empty.
        waitUntil("the sign-out", () -> cloud.signOutCount(qid) == 1 && QCL_CloudUtil.getQidListFromDB(manager).isEmpty());
        assertEquals(0, ids.getCloudDeviceListCount());
        // The sign-in button showing again means the manager is back on its list view, where the
        // ID's display name must no longer appear.
        waitUntil("the ID list again", () -> manager.findViewById(R.id.btn_sign_in) != null);
        assertFalse(CloudTests.screenShows(manager, "Erin"));
    }
}
