package com.zendavel.qnapauthenticator.qid;

import static com.zendavel.qnapauthenticator.NasFlows.app;
import static com.zendavel.qnapauthenticator.NasFlows.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qnapauthenticator.NasFlows;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.boundaccount.controller.NasAccountController;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.qnapauthenticator.manualadd.ManualAddAccountFragment;
import com.zendavel.standin.nas.StandInNas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The device list's hidden batch binding: one user and password for the NAS at each listed LAN address. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QidServerListFragmentTest {
    private StandInNas mNas;

    @Before
    public void setUp() throws Exception {
        app();
        mNas = new StandInNas(0);
    }

    @After
    public void tearDown() {
        mNas.stop();
    }

    @Test
    public void hiddenBatchBindsTheNasAtEachListedAddress() {
        StandInNas.User tester = mNas.addUser("tester", "secret");
        MainActivity main = NasFlows.startMain();
        ManualAddAccountFragment.testLockCount = 0;
        List<Activity> screens = NasFlows.openDeviceList(main, mNas, addScreen -> {
            for (int i = 0; i < 10; i++) {
                addScreen.findViewById(R.id.layout_des).performClick();
            }
        });
        Activity list = screens.get(screens.size() - 1);
        for (int i = 0; i < 10; i++) {
            list.findViewById(R.id.IDTV_DESCRIPTION).performClick();
        }
        MenuItem batch = shadowOf(list).getOptionsMenu().findItem(R.id.action_add_batch);
        assertTrue("the batch item stays hidden", batch.isVisible());
        shadowOf(list).clickMenuItem(R.id.action_add_batch);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) NasFlows.dialog();
        ((EditText) dialog.findViewById(R.id.tiel_username)).setText("tester");
        ((EditText) dialog.findViewById(R.id.tiel_password)).setText("secret");
        ((EditText) dialog.findViewById(R.id.tiel_local_ip_list)).setText("127.0.0.1, 192.0.2.9");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the batch's end", list::isFinishing);

        assertEquals(1, mNas.authenticators("tester").size());
        assertTrue(tester.isPasswordLessEnabled && tester.isApproveLoginPasswordLessEnabled);
        List<QCL_Server> stored = new NasAccountController(main).getServerList();
        assertEquals(1, stored.size());
        assertEquals("tester", stored.get(0).getUsername());
        assertEquals(mNas.authenticators("tester").get(0), stored.get(0).getQtoken());
    }
}
