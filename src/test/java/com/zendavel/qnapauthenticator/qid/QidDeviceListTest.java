package com.zendavel.qnapauthenticator.qid;

import static com.zendavel.qnapauthenticator.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.zendavel.qnapauthenticator.CloudTests;
import com.zendavel.qnapauthenticator.NasFlows;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.Screens;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.qnapauthenticator.manualadd.ManualAddAccountActivity;
import com.zendavel.qnapauthenticator.manualadd.ManualAddAccountFragment;
import com.zendavel.qnapauthenticator.qid.controller.QidController;
import com.zendavel.qnapauthenticator.setting.SettingsActivity;
import com.zendavel.standin.cloud.StandInCloud;
import com.zendavel.standin.nas.StandInNas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import androidx.viewpager.widget.ViewPager;

/** Binding a NAS picked from a cloud ID's device list (ManualAddAccountFragment -> QID sign-in -> QidServerListFragment). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QidDeviceListTest {
    private StandInCloud cloud;
    private StandInNas nas;
    private String qid;

    @Before
    public void setUp() throws Exception {
        cloud = CloudTests.startCloud();
        nas = new StandInNas(0);
        nas.addUser("demo", "demo1234").isPasswordLessEnabled = true;
        // addId returns the ID's identifier, kept in qid for the expiry test.
        qid = cloud.addId("carol@example.com", "carol-secret", "Carol");
        // The NAS as its cloud ID lists it: its own cuid, MAC, address and port.
        StandInCloud.Device device = cloud.addDevice(qid, "my", "StandInNAS");
        device.port = nas.port();
        device.clusterUid = nas.cuid();
        device.mac0 = nas.mac0();
    }

    @After
    public void tearDown() {
        CloudTests.finish(cloud);
        nas.stop();
    }

    /** The main screen's "add manually", then the NAS row: the add screen and what that row started. */
    static ManualAddAccountActivity openAddNas(MainActivity main, ShadowActivity.IntentForResult[] started) {
        shadowOf(main).clickMenuItem(R.id.action_add_manually);
        started[0] = shadowOf(main).getNextStartedActivityForResult();
        ManualAddAccountActivity add = CloudTests.start(ManualAddAccountActivity.class, started[0].intent);
        add.findViewById(R.id.layout_add_nas).performClick();
        return add;
    }

    /** Signs in on the QID sign-in screen the activity started, and hands its result back. */
    static void signIn(Activity from, String email, String password) {
        // The preceding click must have started QidLoginActivity for a result; anything else fails
        // here.
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(QidLoginActivity.class.getName(), request.intent.getComponent().getClassName());
        QidLoginActivity login = CloudTests.start(QidLoginActivity.class, request.intent);
        CloudTests.type(login, "Email", email);
        CloudTests.type(login, "Password", password);
        CloudTests.clickText(login, login.getString(R.string.login));
        String success = login.getString(R.string.qid_signin_success);
        // Sign-in either finishes the login screen at once or first shows a success dialog, which
        // is confirmed before the finish is checked.
        waitUntil("the sign-in", () -> login.isFinishing() || CloudTests.dialogShows(success));
        if (!login.isFinishing()) {
            CloudTests.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        assertTrue(login.isFinishing());
        // The login result reaches the caller as the system would deliver it, after which the
        // caller shows the ID's devices.
        shadowOf(from).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    @Test
    public void deviceOfSignedInIdIsPickedAndBound() {
        MainActivity main = CloudTests.startMain();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        ManualAddAccountActivity add = openAddNas(main, started);
        signIn(add, "carol@example.com", "carol-secret");

        // The device list shows the name given to addDevice.
        waitUntil("the ID's devices", () -> CloudTests.screenShows(add, "StandInNAS"));
        Screens.show(add, "qid-devices");
        CloudTests.clickText(add, "StandInNAS");
        CloudTests.type(add, add.getString(R.string.manually_nas_username_hint), "demo");
        CloudTests.type(add, add.getString(R.string.manually_nas_password_hint), "demo1234");
        add.findViewById(R.id.btn_finish).performClick();
        // Binding ends in a dialog holding its own finish button; by then the NAS has one
        // authenticator for demo.
        waitUntil("the account-bound page", () -> CloudTests.showingDialog() != null
                && CloudTests.showingDialog().findViewById(R.id.btn_finish) != null);
        assertEquals(1, nas.authenticators("demo").size());
        CloudTests.clickInDialog(R.id.btn_finish);
        assertTrue(add.isFinishing());
        // The add screen's result intent goes back to main with RESULT_OK, after which main lists
        // the account as user@device name.
        shadowOf(main).receiveResult(started[0].intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        waitUntil("the NAS account in the list", () -> CloudTests.screenShows(main, "demo@StandInNAS"));

        // The NAS's sign-in requests reach the account bound from the list, and are approved.
        String request = nas.raiseLoginRequest("demo", 32);
        NasFlows.checkLoginRequestsNow(main);
        waitUntil("the approve dialog", () -> NasFlows.dialogShows(NasFlows.string(R.string.approve_login_dialog_title)));
        NasFlows.clickInDialog(R.id.btn_approve_accept);
        waitUntil("the approval on the NAS", () -> "approved".equals(nas.state(request)));

        // The cloud ID manager (Menu > Settings > cloud IDs) shows the ID with that NAS.
        ((ViewPager) main.findViewById(R.id.dashboard_viewpager)).setCurrentItem(2);
        // Settings is reached from pager page 2, set just above, then the manage-QID row; the
        // manager lists IDs by display name.
        CloudTests.clickText(main, main.getString(R.string.settings));
        Intent toSettings = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = CloudTests.start(SettingsActivity.class, toSettings);
        settings.findViewById(R.id.layout_manage_qid).performClick();
        QidManagerActivity manager = CloudTests.start(QidManagerActivity.class, shadowOf(settings).getNextStartedActivity());
        CloudTests.clickText(manager, "Carol");
        waitUntil("the ID's NAS account", () -> CloudTests.screenShows(manager, "demo@StandInNAS"));
        Screens.show(manager, "qid-detail");
    }

    @Test
    public void idWithoutDevicesListsNone() {
        // dave has no devices, and carol from setUp is never signed in here, so dave is the only
        // stored ID.
        String empty = cloud.addId("dave@example.com", "dave-secret", "Dave");
        MainActivity main = CloudTests.startMain();
        ManualAddAccountActivity add = openAddNas(main, new ShadowActivity.IntentForResult[1]);
        signIn(add, "dave@example.com", "dave-secret");
        waitUntil("the device list page", () -> add.findViewById(R.id.IDLV_SERVERS) != null);
        // The list is shown but empty, while the ID itself is still stored.
        assertEquals(0, ((ListView) add.findViewById(R.id.IDLV_SERVERS)).getAdapter().getCount());
        assertEquals(1, QCL_CloudUtil.getQidListFromDB(add).size());
        assertEquals(empty, QCL_CloudUtil.getQidListFromDB(add).get(0));
    }

    @Test
    public void expiredIdAsksToSignInAgain() {
        MainActivity main = CloudTests.startMain();
        ManualAddAccountActivity add = openAddNas(main, new ShadowActivity.IntentForResult[1]);
        signIn(add, "carol@example.com", "carol-secret");
        waitUntil("the ID's devices", () -> CloudTests.screenShows(add, "StandInNAS"));
        // Closing the first add screen means the next openAddNas starts with an ID stored, so the
        // ID list shows.
        add.finish();

        // Later the sign-in has expired on the site: picking the ID asks to sign in again.
        cloud.expireAccessTokens(qid);
        ManualAddAccountActivity again = openAddNas(main, new ShadowActivity.IntentForResult[1]);
        // Picking the stored ID fetches its devices again, and the expired sign-in gives the
        // qid_expired dialog.
        CloudTests.clickText(again, "Carol");
        String expired = again.getString(R.string.qid_expired);
        waitUntil("the expired message", () -> CloudTests.dialogShows(expired));
        // The failed fetch keeps the devices stored at the sign-in.
        assertEquals(1, new QidController(again).getCloudDeviceListCount());
        // Confirming starts QidLoginActivity again with this ID preassigned in
        // EXTRA_KEY_ASSIGNED_QID.
        CloudTests.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent signIn = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(QidLoginActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(qid, signIn.getStringExtra(QidLoginActivity.EXTRA_KEY_ASSIGNED_QID));
    }

    @Test
    public void hiddenBatchBindBindsTheListedNasByIp() {
        // testLockCount is a static field read by class name, so it is reset before the taps below
        // are counted.
        ManualAddAccountFragment.testLockCount = 0;
        MainActivity main = CloudTests.startMain();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        shadowOf(main).clickMenuItem(R.id.action_add_manually);
        started[0] = shadowOf(main).getNextStartedActivityForResult();
        ManualAddAccountActivity add = CloudTests.start(ManualAddAccountActivity.class, started[0].intent);
        // Ten taps on the description row here, and ten on the device list's description after
        // sign-in, come before the batch menu item is clicked.
        for (int i = 0; i < 10; i++) {
            add.findViewById(R.id.layout_des).performClick();
        }
        add.findViewById(R.id.layout_add_nas).performClick();
        signIn(add, "carol@example.com", "carol-secret");
        waitUntil("the ID's devices", () -> CloudTests.screenShows(add, "StandInNAS"));
        for (int i = 0; i < 10; i++) {
            add.findViewById(R.id.IDTV_DESCRIPTION).performClick();
        }
        shadowOf(add).clickMenuItem(R.id.action_add_batch);
        Dialog batch = CloudTests.showingDialog();
        ((EditText) batch.findViewById(R.id.tiel_username)).setText("demo");
        ((EditText) batch.findViewById(R.id.tiel_password)).setText("demo1234");
        ((EditText) batch.findViewById(R.id.tiel_local_ip_list)).setText("127.0.0.1, 192.0.2.9");
        CloudTests.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the batch done", add::isFinishing);
        assertEquals(1, nas.authenticators("demo").size());
    }

    @Test
    public void signInFromTheIdListListsTheIdsDevices() {
        MainActivity main = CloudTests.startMain();
        ManualAddAccountActivity add = openAddNas(main, new ShadowActivity.IntentForResult[1]);
        signIn(add, "carol@example.com", "carol-secret");
        waitUntil("the ID's devices", () -> CloudTests.screenShows(add, "StandInNAS"));
        add.finish();

        // With an ID stored, the add screen lists the IDs; its sign-in button leads to the devices too.
        ManualAddAccountActivity again = openAddNas(main, new ShadowActivity.IntentForResult[1]);
        // Idle lets the ID list appear before its sign-in button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        again.findViewById(R.id.btn_sign_in).performClick();
        signIn(again, "carol@example.com", "carol-secret");
        shadowOf(Looper.getMainLooper()).idle();
        // After the second sign-in and an idle, the device shows without further waiting.
        assertTrue(CloudTests.screenShows(again, "StandInNAS"));
    }

    @Test
    public void deviceListOutlivesARotation() {
        MainActivity main = CloudTests.startMain();
        shadowOf(main).clickMenuItem(R.id.action_add_manually);
        // A controller is kept, unlike in openAddNas, so the activity can be recreated later.
        ActivityController<ManualAddAccountActivity> add = Robolectric.buildActivity(ManualAddAccountActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        add.get().findViewById(R.id.layout_add_nas).performClick();
        signIn(add.get(), "carol@example.com", "carol-secret");
        waitUntil("the ID's devices", () -> CloudTests.screenShows(add.get(), "StandInNAS"));
        // The framework makes the pages again from their saved state, this one too.
        add.recreate();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
