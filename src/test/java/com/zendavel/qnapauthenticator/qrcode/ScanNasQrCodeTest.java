package com.zendavel.qnapauthenticator.qrcode;

import static com.zendavel.qnapauthenticator.NasFlows.app;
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

/** Binding a NAS account by scanning the binding QR code the NAS shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanNasQrCodeTest {
    private StandInNas mNas;

    @Before
    public void setUp() throws Exception {
        app();
        mNas = new StandInNas(0);
    }

    @After
    public void tearDown() {
        mNas.stop();
        System.clearProperty("qauth.camera.image");
    }

    @Test
    public void bindsByScanningTheNasQrCode() {
        mNas.addUser("carol", "secret");
        MainActivity main = NasFlows.startMain();
        List<String> rows = NasFlows.bindByQr(main, mNas, "carol");
        Screens.show(main, "nas-bound-by-qr");
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("carol@StandInNAS"));
        assertEquals(1, mNas.authenticators("carol").size());
    }
}
