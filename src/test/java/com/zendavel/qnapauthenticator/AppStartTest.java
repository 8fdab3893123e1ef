/*
 * Drives the launcher entry under Robolectric. startFromLauncher builds InitialSplash with a
 * launcher intent, advances the main looper 3 s, checks which activity the splash started, and
 * builds that activity from the captured intent. The first-run test clicks the tutorial's next
 * button until it starts the first-add screen. The later-run test turns first-run mode off and
 * counts the pages of the main tabs. Other tests reuse launcherIntent.
 */
package com.zendavel.qnapauthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lanmetro.base.ui.activity.tutorial.QBU_Tutorial;
import com.zendavel.qnapauthenticator.about.TutorialWithCommActivity;
import com.zendavel.qnapauthenticator.firstadd.FirstAddAccountActivity;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.qnapauthenticator.main.MainTabsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** The start: the launcher's splash leads to the tutorial on a first run, to the main tabs after. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    public static Intent launcherIntent() {
        // ACTION_MAIN with CATEGORY_LAUNCHER is the intent a launcher tap sends.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Starts the launcher activity and follows the splash; returns the screen it opens. */
    public static <T extends Activity> T startFromLauncher(Class<T> expected) {
        Activity splash = Robolectric.buildActivity(InitialSplash.class, launcherIntent()).setup().get();
        Screens.show(splash, "splash");
        // Advances the paused main looper's clock 3 s so the splash's delayed tasks run; with a
        // shorter wait the splash may not have started anything yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Takes the intent the splash started off the record.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Building from the captured intent gives the new screen whatever extras the splash put
        // into it.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @Test
    public void firstRunShowsTutorialThenFirstAddScreen() {
        TutorialWithCommActivity tutorial = startFromLauncher(TutorialWithCommActivity.class);
        Screens.show(tutorial, "tutorial");
        Button next = tutorial.findViewById(com.lanmetro.base.ui.R.id.qbu_ui_tutorial_next);
        Intent started = null;
        // At most three clicks are made, and the loop stops at the first click that starts an
        // activity. If none does, started stays null and the check below cannot read a component.
        for (int page = 0; page < 3 && started == null; page++) {
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(tutorial).getNextStartedActivity();
        }
        assertEquals(FirstAddAccountActivity.class.getName(), started.getComponent().getClassName());
        Activity firstAdd = Robolectric.buildActivity(FirstAddAccountActivity.class, started).setup().get();
        // Passes only when Screens.show returns a non-empty result for the first-add screen.
        assertTrue(Screens.show(firstAdd, "first-add").size() > 0);
    }

    @Test
    public void laterRunShowsMainTabs() {
        // With first-run mode off, the splash opens MainActivity instead of the tutorial.
        QBU_Tutorial.setFirstTimeRunMode(RuntimeEnvironment.getApplication(), false);
        MainActivity main = startFromLauncher(MainActivity.class);
        // Lets fragment work that was posted during setup run, so MainTabsFragment is attached
        // before it is searched for.
        shadowOf(Looper.getMainLooper()).idle();
        Screens.show(main, "main");
        MainTabsFragment tabs = null;
        // Only top-level fragments are scanned; if several match, the last one wins, and if none
        // matches, tabs stays null.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainTabsFragment) {
                tabs = (MainTabsFragment) f;
            }
        }
        ViewPager pager = tabs.getView().findViewById(R.id.dashboard_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
    }
}
