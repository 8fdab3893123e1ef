/*
 * Checks under Robolectric that the end-of-life page shows its title, and that ticking "don't show
 * again" and then pressing close stores the flag and finishes the activity.
 */
package com.lanmetro.base.ui.activity.eol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanmetro.base.ui.R;
import com.zendavel.qnapauthenticator.AppFlow;
import com.zendavel.qnapauthenticator.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The end-of-life page (no screen of this app opens it): its notice, and "don't show again" kept on close. */
@RunWith(RobolectricTestRunner.class)
public class QBU_EndOfLifeActivityTest {

    @Test
    public void showsNoticeAndKeepsDontShowOnClose() {
        Application app = RuntimeEnvironment.getApplication();
        // setup() runs create, start and resume, so the page's views exist before they are looked
        // up.
        ActivityController<QBU_EndOfLifeActivity> controller = Robolectric.buildActivity(QBU_EndOfLifeActivity.class).setup();
        QBU_EndOfLifeActivity page = controller.get();
        Screens.show(page, "end-of-life");
        // The expected title is the string resource formatted with an empty argument.
        assertEquals(app.getString(R.string.qbu_eol_title, ""),
                ((TextView) page.findViewById(R.id.textView_title)).getText().toString());
        // The flag starts out false, so the later assertTrue shows that the close click wrote it.
        assertFalse(QBU_EndOfLifeFragment.isDontShowEol(app));

        ((CheckBox) page.findViewById(R.id.checkbox_dont_show)).setChecked(true);
        page.findViewById(R.id.iv_close).performClick();
        // Drains the main looper so that work posted by the click runs before the flag and
        // finishing are checked.
        AppFlow.idle();
        assertTrue(QBU_EndOfLifeFragment.isDontShowEol(app));
        assertTrue(page.isFinishing());
    }
}
