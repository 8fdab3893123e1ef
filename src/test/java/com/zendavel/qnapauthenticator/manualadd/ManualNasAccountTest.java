package com.zendavel.qnapauthenticator.manualadd;

import static com.zendavel.qnapauthenticator.NasFlows.app;
import static com.zendavel.qnapauthenticator.NasFlows.bindByHand;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendavel.qnapauthenticator.NasFlows;
import com.zendavel.qnapauthenticator.Screens;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.standin.nas.StandInNas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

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
        assertTrue(mNas.user("alice").isApproveLoginPasswordLessEnabled);
    }
}
