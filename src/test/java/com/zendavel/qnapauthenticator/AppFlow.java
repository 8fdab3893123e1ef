package com.zendavel.qnapauthenticator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.lanmetro.base.ui.activity.passcode.QBU_ForegroundCallbacks;
import com.lanmetro.base.ui.activity.tutorial.QBU_Tutorial;
import com.lanmetro.debugtools.Level0Logger;
import com.zendavel.qnapauthenticator.common.PasscodeController;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.qnapauthenticator.main.MenuPage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

/** Test helper: the app from its start to the Menu tab and its rows, and the screens they start. */
public final class AppFlow {
    private AppFlow() {
    }

    /**
     * Robolectric makes a new Application for each test but keeps static fields within a run, so
     * the process-wide foreground callbacks would stay on an earlier test's Application: this puts
     * them on the current one, as a new process would, clears the passcode unlock, points the
     * Level0 log at this Application's files and forgets earlier tests' activities (a theme change
     * would recreate them).
     */
    public static void freshProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Field instance = QBU_ForegroundCallbacks.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object old = instance.get(null);
        if (old != null) {
            app.unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) old);
        }
        instance.set(null, null);
        Method register = UILApplication.class.getDeclaredMethod("registerForegroundListener");
        register.setAccessible(true);
        register.invoke(app);
        Field unlocked = PasscodeController.class.getDeclaredField("isUnlocked");
        unlocked.setAccessible(true);
        unlocked.set(null, false);
        PasscodeController.resumeCheck();
        Level0Logger.shutdown();
        Level0Logger.init(app);
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).clear();
    }

    /** Whether the device has a screen lock (PIN, pattern...), as its keyguard answers. */
    public static void setDeviceSecure(boolean secure) {
        KeyguardManager keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setIsDeviceSecure(secure);
        shadowOf(keyguard).setIsKeyguardSecure(secure);
    }

    /** Launcher splash (first run already done) to MainActivity; returns its controller. */
    public static ActivityController<MainActivity> startMain() {
        QBU_Tutorial.setFirstTimeRunMode(RuntimeEnvironment.getApplication(), false);
        ActivityController<InitialSplash> splash =
                Robolectric.buildActivity(InitialSplash.class, AppStartTest.launcherIntent()).setup();
        idle(Duration.ofSeconds(3));
        Intent next = nextStarted(MainActivity.class);
        splash.pause();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        splash.stop().destroy();
        idle();
        return main;
    }

    /** Selects the Menu tab as the user would and clicks one of its rows. */
    public static void clickMenuRow(MainActivity main, int rowId) {
        TabLayout tabs = main.findViewById(R.id.dashboard_sliding_tabs);
        tabs.getTabAt(2).select();
        idle();
        View row = null;
        for (Fragment f : allFragments(main)) {
            if (f instanceof MenuPage && f.getView() != null) {
                row = f.getView().findViewById(rowId);
            }
        }
        row.performClick();
        idle();
    }

    private static java.util.List<Fragment> allFragments(FragmentActivity activity) {
        java.util.List<Fragment> all = new java.util.ArrayList<>();
        java.util.ArrayDeque<Fragment> todo = new java.util.ArrayDeque<>(activity.getSupportFragmentManager().getFragments());
        while (!todo.isEmpty()) {
            Fragment f = todo.pop();
            all.add(f);
            todo.addAll(f.getChildFragmentManager().getFragments());
        }
        return all;
    }

    /** The page on top in a toolbar screen's main container. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T page(FragmentActivity activity) {
        return (T) activity.getSupportFragmentManager().findFragmentById(com.lanmetro.base.ui.R.id.qbu_ui_main_content);
    }

    /** Takes started activities off the record up to the first one of the class; null if none. */
    public static Intent nextStarted(Class<? extends Activity> cls) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** As nextStarted, failing when no such activity was started. */
    public static Intent started(Class<? extends Activity> cls) {
        Intent intent = nextStarted(cls);
        assertEquals(cls.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** Moves the app to the background: the activity stops and the background check runs. */
    public static void toBackground(ActivityController<? extends Activity> top) {
        top.pause().stop();
        idle(Duration.ofSeconds(1));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
