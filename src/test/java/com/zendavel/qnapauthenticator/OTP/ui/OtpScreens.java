package com.zendavel.qnapauthenticator.OTP.ui;

import static com.zendavel.qnapauthenticator.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.activity.tutorial.QBU_Tutorial;
import com.zendavel.qnapauthenticator.AppStartTest;
import com.zendavel.qnapauthenticator.InitialSplash;
import com.zendavel.qnapauthenticator.OTP.Data.OTPEntry;
import com.zendavel.qnapauthenticator.OTP.Utility.Constants;
import com.zendavel.qnapauthenticator.OTP.Utility.OTPDatabaseHelper;
import com.zendavel.qnapauthenticator.OTP.Utility.OtpAesKeyManager;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.about.TutorialWithCommActivity;
import com.zendavel.qnapauthenticator.firstadd.FirstAddAccountActivity;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.qnapauthenticator.main.MainTabsFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** Test helper for the one-time code screens: app start, the OTP tab, its rows, menus and dialogs. */
public final class OtpScreens {
    /** A phone screen of 1080 x 1920 pixels, the size Screens draws and layout() lays out. */
    public static final String PHONE = "w360dp-h640dp-xxhdpi";

    private OtpScreens() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * What a new process gives the OTP code: no cached entry list and a key manager set up afresh
     * on this run's files (the test runner keeps class statics from earlier tests). Waits first
     * for the application's own key manager start, so two never make the secure preferences'
     * keys at once.
     */
    public static void freshProcess() {
        try {
            SharedPreferences secure = app().getSharedPreferences(Constants.PREF_ESP_FILE_NAME, Context.MODE_PRIVATE);
            waitUntil("the app's key manager start", () -> secure.contains(KEY_KEYSET) && secure.contains(VALUE_KEYSET));
            setStatic(OTPDatabaseHelper.class, "mEntries", null);
            setStatic(OtpAesKeyManager.class, "instance", null);
            OtpAesKeyManager.getInstance().init(app());
            Field prefs = OtpAesKeyManager.class.getDeclaredField("encryptedPrefs");
            prefs.setAccessible(true);
            waitUntil("the key manager start", () -> {
                try {
                    return prefs.get(OtpAesKeyManager.getInstance()) != null;
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** EncryptedSharedPreferences keeps its two Tink keysets under these names in its file. */
    private static final String KEY_KEYSET = "__androidx_security_crypto_encrypted_prefs_key_keyset__";
    private static final String VALUE_KEYSET = "__androidx_security_crypto_encrypted_prefs_value_keyset__";

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Stores entries the way the app does (encrypted file qnap_otp_db, key from the key manager). */
    public static void store(String... otpauthUris) throws Exception {
        SecretKey key = OtpAesKeyManager.getInstance().getOrCreateAesKeyWithBackup(app());
        ArrayList<OTPEntry> entries = new ArrayList<>(OTPDatabaseHelper.loadDatabase(app(), key));
        for (String uri : otpauthUris) {
            entries.add(new OTPEntry(uri));
        }
        assertTrue(OTPDatabaseHelper.saveDatabase(app(), entries, key));
    }

    /** A later run (tutorial done): launcher, splash, main tabs. */
    public static ActivityController<MainActivity> startMain() {
        QBU_Tutorial.setFirstTimeRunMode(app(), false);
        Activity splash = Robolectric.buildActivity(InitialSplash.class, AppStartTest.launcherIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started(splash, MainActivity.class)).setup();
        idle();
        return main;
    }

    /** A first run: launcher, splash, the tutorial's pages, the first-add screen. */
    public static FirstAddAccountActivity startFirstRun() {
        TutorialWithCommActivity tutorial = AppStartTest.startFromLauncher(TutorialWithCommActivity.class);
        Button next = tutorial.findViewById(com.lanmetro.base.ui.R.id.qbu_ui_tutorial_next);
        Intent started = null;
        for (int page = 0; page < 3 && started == null; page++) {
            next.performClick();
            idle();
            started = shadowOf(tutorial).getNextStartedActivity();
        }
        return Robolectric.buildActivity(FirstAddAccountActivity.class, started).setup().get();
    }

    /** The next screen the activity started for a result that is of the given class. */
    public static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<?> screen) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (screen.getName().equals(started.intent.getComponent().getClassName())) {
                return started;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " not started");
    }

    /** The next screen the activity started that is of the given class. */
    public static Intent started(Activity activity, Class<?> screen) {
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (screen.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " not started");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static MainTabsFragment tabs(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainTabsFragment) {
                return (MainTabsFragment) f;
            }
        }
        throw new AssertionError("no main tabs");
    }

    public static ViewPager pager(MainActivity main) {
        return tabs(main).getView().findViewById(R.id.dashboard_viewpager);
    }

    /** Selects the OTP tab as the user would. */
    public static void openOtpTab(MainActivity main) {
        TabLayout tabLayout = tabs(main).getView().findViewById(R.id.dashboard_sliding_tabs);
        tabLayout.getTabAt(1).select();
        idle();
        assertEquals(1, pager(main).getCurrentItem());
    }

    public static OTPPage otpPage(Activity activity) {
        if (activity instanceof MainActivity) {
            ViewPager pager = pager((MainActivity) activity);
            return (OTPPage) pager.getAdapter().instantiateItem(pager, 1);
        }
        for (Fragment f : ((QBU_Toolbar) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof OTPPage) {
                return (OTPPage) f;
            }
        }
        throw new AssertionError("no OTP page");
    }

    /** The list after a layout pass, so its rows are bound. */
    public static RecyclerView list(Activity activity) {
        RecyclerView list = otpPage(activity).getView().findViewById(R.id.note_recycler_view);
        layout(activity);
        return list;
    }

    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // Lets the list's item animations end (they run on the main looper's clock).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    public static View row(Activity activity, int position) {
        RecyclerView.ViewHolder holder = list(activity).findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** "issuer - label" as a row shows them (issuer "Unknown" when there is none), one per row. */
    public static List<String> rowNames(Activity activity) {
        RecyclerView list = list(activity);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(activity, i);
            names.add(text(row, R.id.tv_otp_vendor_name) + " - " + text(row, R.id.tv_otp_account_name));
        }
        return names;
    }

    /** "issuer - label" of each stored entry, read afresh from the encrypted file. */
    public static List<String> storedNames() throws ReflectiveOperationException {
        setStatic(OTPDatabaseHelper.class, "mEntries", null);
        SecretKey key = OtpAesKeyManager.getInstance().getOrCreateAesKeyWithBackup(app());
        List<String> names = new ArrayList<>();
        for (OTPEntry entry : OTPDatabaseHelper.loadDatabase(app(), key)) {
            names.add((entry.getIssuer().isEmpty() ? "Unknown" : entry.getIssuer()) + " - " + entry.getLabel());
        }
        return names;
    }

    /**
     * Checks the row's code and countdown against the clock: the page's once-a-second update runs,
     * then the code must be the RFC 6238 code (SHA1, 6 digits, 30 s) of a second between before
     * and after, shown as "123 456", and the countdown the seconds left in that period. Then,
     * once the clock moves to the next second, the countdown shows the new value.
     */
    public static void assertShowsCurrentCode(Activity activity, int position, byte[] key) throws Exception {
        String remain = assertCodeNow(activity, position, key);
        waitUntil("the countdown moves", () -> !remain.equals(text(row(activity, position), R.id.tv_otp_remain_time)));
        assertCodeNow(activity, position, key);
    }

    public static String assertCodeNow(Activity activity, int position, byte[] key) throws Exception {
        long start = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View row = row(activity, position);
        String shown = text(row, R.id.tv_otp_secure_code);
        String remain = text(row, R.id.tv_otp_remain_time);
        long end = System.currentTimeMillis();
        Set<String> codes = new HashSet<>();
        Set<String> remains = new HashSet<>();
        for (long second = start / 1000; second <= end / 1000; second++) {
            String code = totp(key, second * 1000);
            codes.add(code.substring(0, 3) + " " + code.substring(3));
            remains.add(String.valueOf(30 - second % 30));
        }
        assertTrue(shown + " is not one of " + codes, codes.contains(shown));
        assertTrue(remain + " is not one of " + remains, remains.contains(remain));
        return remain;
    }

    /** Drags a row by its sort handle (edit mode) down over the next row, with real touches. */
    public static void dragDownOneRow(Activity activity, int position) {
        RecyclerView list = list(activity);
        View row = row(activity, position);
        View handle = row.findViewById(R.id.view_otp_action_sort_touch_area);
        assertEquals(View.VISIBLE, handle.getVisibility());
        int[] listAt = new int[2];
        int[] handleAt = new int[2];
        list.getLocationInWindow(listAt);
        handle.getLocationInWindow(handleAt);
        float x = handleAt[0] - listAt[0] + handle.getWidth() / 2f;
        float y = handleAt[1] - listAt[1] + handle.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        int steps = 8;
        for (int i = 1; i <= steps; i++) {
            float dy = row.getHeight() * 1.2f * i / steps;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 20L * i, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, y + row.getHeight() * 1.2f, 0));
        idle();
    }

    /** The texts a dialog shows. */
    public static List<String> texts(AlertDialog dialog) {
        List<String> texts = new ArrayList<>();
        collectTexts(dialog.getWindow().getDecorView(), texts);
        System.out.println("== dialog: " + texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The first text field in a dialog. */
    public static EditText editText(AlertDialog dialog) {
        return findEditText(dialog.getWindow().getDecorView());
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs a toolbar menu item as a tap on it would (refuses one the screen hides). */
    public static void menu(Activity activity, int itemId) {
        activity.invalidateOptionsMenu();
        idle();
        Toolbar toolbar = ((QBU_Toolbar) activity).getToolbar();
        assertTrue("menu item hidden", toolbar.getMenu().findItem(itemId).isVisible());
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    public static AlertDialog dialog() {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue("dialog not showing", dialog.isShowing());
        return dialog;
    }

    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** RFC 6238 TOTP (HMAC-SHA1, 6 digits, 30 s), computed here apart from the app's code. */
    public static String totp(byte[] key, long timeMillis) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 1000 / 30).array());
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
        return String.format("%06d", binary % 1_000_000);
    }
}
