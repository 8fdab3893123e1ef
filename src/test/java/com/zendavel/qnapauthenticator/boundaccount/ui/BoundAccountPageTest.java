package com.zendavel.qnapauthenticator.boundaccount.ui;

import static com.zendavel.qnapauthenticator.NasFlows.app;
import static com.zendavel.qnapauthenticator.Screens.waitUntil;
import static com.zendavel.qnapauthenticator.NasFlows.bindByQr;
import static com.zendavel.qnapauthenticator.NasFlows.boundList;
import static com.zendavel.qnapauthenticator.NasFlows.boundRows;
import static com.zendavel.qnapauthenticator.NasFlows.dialog;
import static com.zendavel.qnapauthenticator.NasFlows.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qnapauthenticator.NasFlows;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.Screens;
import com.zendavel.qnapauthenticator.boundaccount.controller.NasAccountController;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.standin.nas.StandInNas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

/** The bound-account tab: list, search, rename, reorder, remove, reconnect. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoundAccountPageTest {
    private StandInNas mNas;

    @Before
    public void setUp() throws Exception {
        // Called only for its side effect; the return value is dropped.
        app();
        mNas = new StandInNas(0);
    }

    @After
    public void tearDown() {
        NasFlows.closeAll();
        mNas.stop();
        System.clearProperty("qauth.camera.image");
    }

    @Test
    public void listsSearchesRenamesReordersAndRemovesAccounts() {
        mNas.addUser("alice", "secret");
        mNas.addUser("bob", "secret");
        MainActivity main = NasFlows.startMain();
        bindByQr(main, mNas, "alice");
        // Both users are bound by QR. The list returned after the second binding must hold both
        // rows.
        List<String> rows = bindByQr(main, mNas, "bob");
        assertEquals(2, rows.size());

        // Search
        MenuItem search = shadowOf(main).getOptionsMenu().findItem(R.id.action_search);
        // The query takes effect only when the main looper runs, so the rows are read after the
        // idle call.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("bob", false);
        shadowOf(Looper.getMainLooper()).idle();
        rows = boundRows(main);
        assertEquals(1, rows.size());
        // Passing the row text as the message shows it if the check fails.
        assertTrue(rows.get(0), rows.get(0).contains("bob@"));
        // Collapsing the search view must bring the full list of two rows back.
        search.collapseActionView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, boundRows(main).size());

        // Edit mode: rename the first row
        shadowOf(main).clickMenuItem(R.id.action_edit);
        shadowOf(Looper.getMainLooper()).idle();
        String first = boundRows(main).get(0);
        // The test does not assume which user comes first after binding. firstUser is "alice" if
        // row 0 contains "alice@", and "bob" otherwise.
        String firstUser = first.contains("alice@") ? "alice" : "bob";
        editMenu(main, 0, R.id.edit_name);
        // The rename field is found by walking the dialog's decor view, not by an id.
        EditText name = findEditText(dialog().getWindow().getDecorView());
        name.setText("Office NAS");
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // If alice was first, the row must start with "Office NAS | alice@": the new name, then
        // the user.
        assertTrue(boundRows(main).get(0), boundRows(main).get(0).startsWith("Office NAS | " + firstUser + "@"));

        // Reorder: drag the first row below the second
        drag(boundList(main), 0, 1);
        // After the drag the renamed row has moved from index 0 to index 1.
        assertTrue(boundRows(main).get(1), boundRows(main).get(1).startsWith("Office NAS"));

        // A new start of the main screen shows what was stored: the new name, in the new order.
        MainActivity again = NasFlows.startMain();
        // A new MainActivity loads the stored list. The test waits for two rows, then requires the
        // renamed account to still be at index 1.
        waitUntil("the stored list", () -> boundRows(again).size() == 2);
        assertTrue(boundRows(again).get(1), boundRows(again).get(1).startsWith("Office NAS | " + firstUser + "@"));

        // Remove the renamed account: the NAS sees its authenticator removed
        String qtoken = mNas.authenticators(firstUser).get(0);
        shadowOf(again).clickMenuItem(R.id.action_edit);
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 is used because the reorder moved the renamed account there.
        editMenu(again, 1, R.id.remove_account);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The two sides are awaited one after the other: first the removal on the NAS, matched by
        // token, then the row count on screen.
        waitUntil("the authenticator removed on the NAS", () -> mNas.removedAuthenticators(firstUser).contains(qtoken));
        waitUntil("the row removed", () -> boundRows(again).size() == 1);
        Screens.show(again, "bound-after-remove");
        // One server stays stored, and the other user keeps its single authenticator on the NAS.
        assertEquals(1, new NasAccountController(again).getSeverListCount());
        assertEquals(1, mNas.authenticators(firstUser.equals("alice") ? "bob" : "alice").size());
    }

    @Test
    public void reconnectsAFailedAccountWithTwoStepLogin() {
        StandInNas.User alice = mNas.addUser("alice", "secret");
        // With two-step sign-in on, binding needs alice's two-step secret, which is passed to
        // bindByHand below.
        alice.is2svEnabled = true;
        MainActivity main = NasFlows.startMain();
        NasFlows.bindByHand(main, mNas, "alice", "secret", alice.twoStepSecret);
        // Binding is expected to have turned on two-step approval for alice on the NAS.
        assertTrue(alice.isApproveLogin2svEnabled);

        // The NAS goes down: the next check marks the account failed.
        mNas.setOnline(false);
        NasFlows.checkLoginRequestsNow(main);
        // A round of the 7-second polling begun while the NAS was up can answer last and clear the
        // mark, leaving "No sign-in request found": the user closes it and checks again.
        waitUntil("the failed mark", () -> {
            // The wait ends only when row 0 shows the error icon. Otherwise, if the nothing-found
            // dialog is up, it is closed and another check starts, and the wait goes on.
            if (errorIconShown(main, 0)) {
                return true;
            }
            if (NasFlows.dialogShows(string(R.string.no_login_request_found))) {
                ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                NasFlows.checkLoginRequestsNow(main);
            }
            return false;
        });
        // The NAS comes back online before the reconnect so that the two-step login can succeed.
        mNas.setOnline(true);

        // Tapping it offers a reconnect; the NAS asks for the two-step code again.
        boundList(main).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping a failed row must show the failed-account dialog, whose positive button starts
        // the reconnect.
        assertTrue(NasFlows.dialogShows(string(R.string.failed_account_is_not_available)));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NasFlows.enterTwoStepCode(main, alice.twoStepSecret);
        waitUntil("the account connected again", () -> !errorIconShown(main, 0));
        Screens.show(main, "reconnected");
        // After reconnecting, the first stored server must report a pair status of 0.
        assertEquals(0, new NasAccountController(main).getServerList().get(0).getPairStatus());
    }

    /**
     * getChildAt counts only the rows currently attached to the RecyclerView, so row means an
     * index among those views.
     */
    private static boolean errorIconShown(MainActivity main, int row) {
        return boundList(main).getChildAt(row).findViewById(R.id.iv_bound_account_error_status).getVisibility() == View.VISIBLE;
    }

    /** Opens a row's edit menu (edit mode) and picks the item. */
    private static void editMenu(MainActivity main, int row, int itemId) {
        RecyclerView list = boundList(main);
        // In edit mode each row has an edit click area, and clicking it opens a PopupMenu.
        list.getChildAt(row).findViewById(R.id.view_bound_account_action_edit_click_area).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Robolectric records the latest PopupMenu. Its listener is called directly with the
        // chosen item instead of tapping the popup on screen.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags a row by its sort handle onto another row's place. */
    private static void drag(RecyclerView list, int from, int to) {
        View row = list.getChildAt(from);
        View handle = row.findViewById(R.id.view_bound_account_action_sort_touch_area);
        // x is the horizontal middle of the handle and y the vertical middle of the source row.
        // toY is 90% of the way down the target row, so a target with top 200 and height 100 gives
        // 290.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        float toY = list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() * 0.9f;
        // All events share this downTime so they form one gesture.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves go from y to toY at 16 ms steps. With y 50 and toY 290, step 5 puts the
        // pointer at 50 + 240 * 5 / 10 = 170.
        for (int step = 1; step <= 10; step++) {
            float each = y + (toY - y) * step / 10;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16, MotionEvent.ACTION_MOVE, x, each, 0));
            // After each move the looper runs and the list is measured and laid out at 1080x1920,
            // so moved rows take new positions before the next event.
            shadowOf(Looper.getMainLooper()).idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
        }
        // The up event comes at down + 200 ms at toY and ends the drag.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth first and returns the first EditText found, or null if the tree has none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
