package com.zendavel.qnapauthenticator.manualadd;

import static com.zendavel.qnapauthenticator.NasFlows.app;
import static com.zendavel.qnapauthenticator.Screens.waitUntil;
import static com.zendavel.qnapauthenticator.NasFlows.bindByHand;
import static com.zendavel.qnapauthenticator.NasFlows.dialogShows;
import static com.zendavel.qnapauthenticator.NasFlows.openNasForm;
import static com.zendavel.qnapauthenticator.NasFlows.string;
import static com.zendavel.qnapauthenticator.NasFlows.submitNasForm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.database.QCL_ServerListDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;

import com.zendavel.qnapauthenticator.NasFlows;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.Screens;
import com.zendavel.qnapauthenticator.boundaccount.controller.NasAccountController;
import com.zendavel.qnapauthenticator.common.DefineValue;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.standin.nas.StandInNas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.UUID;

/** Binding a NAS account by hand: the NAS picked from a cloud ID's device list, then its form. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManualNasAccountTest {
    private StandInNas mNas;

    @Before
    public void setUp() throws Exception {
        app();
        mNas = new StandInNas(0);
    }

    @After
    public void tearDown() {
        NasFlows.closeAll();
        mNas.stop();
    }

    @Test
    public void bindsByHandFromTheMainScreen() {
        mNas.addUser("alice", "secret").isPasswordLessEnabled = true;
        MainActivity main = NasFlows.startMain();
        List<String> rows = bindByHand(main, mNas, "alice", "secret");
        Screens.show(main, "nas-bound-by-hand");
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("alice"));
        assertEquals(1, mNas.authenticators("alice").size());
        // Binding must also turn on password-less approval for alice on the NAS.
        assertTrue(mNas.user("alice").isApproveLoginPasswordLessEnabled);
    }

    @Test
    public void wrongPasswordBindsNothing() {
        mNas.addUser("alice", "secret").isPasswordLessEnabled = true;
        MainActivity main = NasFlows.startMain();
        List<Activity> screens = openNasForm(main, mNas);
        // openNasForm returns the screens it went through, and the last one is the form.
        Activity form = screens.get(screens.size() - 1);
        submitNasForm(form, "alice", "wrong");
        waitUntil("the failure notice", () -> dialogShows(string(R.string.connection_failed)));
        // After the failure the form stays open, so the user can try again.
        assertFalse(form.isFinishing());
        assertTrue(mNas.authenticators("alice").isEmpty());
        // The app stores no server either.
        assertEquals(0, new QBW_ServerController(main).getSeverListCount());
    }

    @Test
    public void bindingIsRefusedWhenTwoStepIsOffOnTheNas() {
        StandInNas.User dave = mNas.addUser("dave", "secret");
        MainActivity main = NasFlows.startMain();
        List<Activity> screens = openNasForm(main, mNas);
        submitNasForm(screens.get(screens.size() - 1), "dave", "secret");
        // dave has neither sign-in method on, so the app shows advice instead of binding. No
        // approval flag is turned on for him on the NAS.
        waitUntil("the login-type advice", () -> dialogShows(string(R.string.manually_login_type_suggestion)));
        assertTrue(mNas.authenticators("dave").isEmpty());
        assertFalse(dave.isApproveLogin2svEnabled || dave.isApproveLoginPasswordLessEnabled);
        assertEquals(0, new QBW_ServerController(main).getSeverListCount());
    }

    @Test
    public void accountLimitsStopBinding() {
        StandInNas.User erin = mNas.addUser("erin", "secret");
        erin.isPasswordLessEnabled = true;
        // erin may have one device, and the first bindByHand below takes it.
        erin.maxDeviceNumber = 1;
        MainActivity main = NasFlows.startMain();
        bindByHand(main, mNas, "erin", "secret");

        // The NAS takes one device for erin: a second binding is refused with its limit.
        List<Activity> screens = openNasForm(main, mNas);
        submitNasForm(screens.get(screens.size() - 1), "erin", "secret");
        // The expected text is the limit string with 1 filled in.
        waitUntil("the device-limit notice", () -> dialogShows(string(R.string.failed_maximum_device_exceed, 1)));
        assertEquals(1, mNas.authenticators("erin").size());

        // The app holds at most MAX_BOUND_ACCOUNT_NUM accounts: at the limit the NAS row opens nothing.
        NasAccountController store = new NasAccountController(main);
        QCL_Server stored = store.getServerList().get(0);
        // Copies of the stored server get the usernames "user1", "user2" and so on until the count
        // reaches MAX_BOUND_ACCOUNT_NUM. With one account already stored, i starts at 1, and each
        // copy gets a random id string.
        for (int i = store.getSeverListCount(); i < DefineValue.MAX_BOUND_ACCOUNT_NUM; i++) {
            QCL_Server copy = new QCL_Server(stored);
            copy.setUsername("user" + i);
            store.newServer(copy, UUID.randomUUID().toString(), QCL_ServerListDatabaseManager.class);
        }
        shadowOf(main).clickMenuItem(R.id.action_add_manually);
        Activity manualAdd = NasFlows.next(main, ManualAddAccountActivity.class);
        // Tapping the NAS row at the limit must show the limit dialog instead of opening the form.
        manualAdd.findViewById(R.id.layout_add_nas).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogShows(string(R.string.account_limit_exceeded_msg, string(R.string.main_tab_account),
                DefineValue.MAX_BOUND_ACCOUNT_NUM)));
        // The next activity started for result is still ManualAddAccountActivity, from the menu
        // click, which shows the NAS row started no new screen.
        assertEquals(ManualAddAccountActivity.class.getName(),
                shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
