/*
 * Drives the About and Contact entries of the main menu tab under Robolectric with native
 * graphics, checking the texts shown, the intents started and the fragments swapped in. Each test
 * starts with AppFlow.freshProcess. Robolectric only records the activities the app starts, so
 * each page is built by hand from the intent that the click recorded. The row helper finds an
 * entry in a list by its exact text.
 */
package com.zendavel.qnapauthenticator.about;

import static com.zendavel.qnapauthenticator.AppFlow.idle;
import static com.zendavel.qnapauthenticator.AppFlow.page;
import static com.zendavel.qnapauthenticator.AppFlow.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qnapauthenticator.AppFlow;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.Screens;
import com.zendavel.qnapauthenticator.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** Menu tab -> About (version, licences, update, tutorial, help) and -> Contact; the contact page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppFlow.freshProcess();
    }

    /**
     * Searches only the direct children of parent, not deeper levels. It matches a TextView whose
     * whole text equals the given one, and the first match wins. If nothing matches, the test
     * fails with an AssertionError.
     */
    private static View row(ViewGroup parent, String text) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) {
                return child;
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void aboutShowsVersionAndOpensItsPages() {
        MainActivity main = AppFlow.startMain().get();
        AppFlow.clickMenuRow(main, R.id.row_about);
        // The menu click only records the intent, so the About screen is built and set up from
        // that recorded intent.
        AboutWithCommActivity about = Robolectric.buildActivity(AboutWithCommActivity.class,
                started(AboutWithCommActivity.class)).setup().get();
        List<String> texts = Screens.show(about, "about");
        assertTrue(texts.contains(about.getString(R.string.app_name)));
        // The version text is written out in the test, so this line and the update-page check
        // below must change together with the app's version.
        assertTrue(texts.contains("Version 1.3.7.1109"));
        ViewGroup items = about.findViewById(com.lanmetro.base.ui.R.id.qbu_ui_about_items);

        row(items, about.getString(com.lanmetro.base.ui.R.string.qbu_ui_about_licenses)).performClick();
        Intent licences = started(LicenseDeclareActivity.class);
        List<String> licenceTexts = Screens.show(Robolectric.buildActivity(LicenseDeclareActivity.class, licences).setup().get(), "licences");
        // Only checks that the licence page shows more than 20 visible texts, not which ones they
        // are.
        assertTrue(licenceTexts.size() > 20);

        row(items, about.getString(com.lanmetro.base.ui.R.string.qbu_ui_about_help)).performClick();
        // getNextStartedActivity takes the recorded intent off the queue, so a later call sees the
        // next one. The Help row opens a fixed docs URL.
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals("https://www.zendavel.com/go/docs/application/qnap-authenticator", help.getDataString());

        row(items, about.getString(com.lanmetro.base.ui.R.string.qbu_ui_about_software_update)).performClick();
        idle();
        assertTrue(page(about) instanceof SoftwareUpdateFragment);
        // The expected string is a single TextView's whole text: the app label, a space, the
        // version, two line breaks and the message. Spacing must match exactly because the list
        // holds whole texts.
        assertTrue(Screens.show(about, "software-update").contains(
                about.getApplicationInfo().loadLabel(about.getPackageManager()) + " 1.3.7.1109\n\nYour app is up to date."));
        // Back leaves the update page before the tutorial row is clicked in the same About screen.
        about.getOnBackPressedDispatcher().onBackPressed();
        idle();

        row(items, about.getString(com.lanmetro.base.ui.R.string.qbu_ui_about_tutorial)).performClick();
        idle();
        assertTrue(page(about) instanceof TutorialFragment);
        assertTrue(Screens.show(about, "about-tutorial").contains(about.getString(R.string.tutorial_title_page0)));
    }

    @Test
    public void contactRowOpensCustomerPortalTellingWhatTheAppHolds() {
        // Saves one server named office-nas before the main screen starts, so the Contact link is
        // built with a stored server present.
        QCL_Server server = new QCL_Server();
        server.setName("office-nas");
        new QBW_ServerController(app).newServer(server, "uid-1", null);
        MainActivity main = AppFlow.startMain().get();
        // Drops the intents recorded during start-up, so the next one read comes from the Contact
        // row.
        shadowOf(app).clearNextStartedActivities();
        AppFlow.clickMenuRow(main, R.id.row_contact);
        Intent portal = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, portal.getAction());
        // The portal request carries page=3 and the key_show_qauth flag set to true, but no
        // key_show_totp extra at all.
        assertEquals("3", portal.getData().getQueryParameter("page"));
        assertTrue(portal.getBooleanExtra("key_show_qauth", false));
        assertFalse(portal.hasExtra("key_show_totp"));
    }

    @Test
    public void contactPageOpensTheCustomerPortal() {
        // Builds the contact page straight from its own createIntent, without going through the
        // menu.
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class,
                ContactUsActivity.createIntent(app)).setup().get();
        assertTrue(Screens.show(contact, "contact-us").contains(contact.getString(com.lanmetro.base.ui.R.string.qbu_contact)));
        ViewGroup items = contact.findViewById(com.lanmetro.base.ui.R.id.qbu_ui_list_items);
        row(items, contact.getString(com.lanmetro.base.ui.R.string.qbu_ui_contact_support)).performClick();
        Intent support = shadowOf(app).getNextStartedActivity();
        assertNotNull(support);
        // The support row's URI must carry type=2 in its query.
        assertEquals("2", support.getData().getQueryParameter("type"));
    }
}
