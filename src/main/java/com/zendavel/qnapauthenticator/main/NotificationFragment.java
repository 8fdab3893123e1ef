/*
 * Shows the current messaging token and the fields of the latest push-notification broadcast in
 * text views. init stores the root view, registers a local receiver for the
 * "push_notification_action_binding" action and fills in the token. When the stored token is
 * empty, init rereads it once on a background thread after five seconds. checkIntent fills the six
 * notification fields, but before init has run it only keeps the intent in mUnhandledIntent, which
 * init replays once ready. deinit unregisters the receiver, so init and deinit must stay paired.
 */
package com.zendavel.qnapauthenticator.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.service.CloudMessagingService;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NotificationFragment extends QBU_BaseFragment {
    /**
     * Root view saved by init; checkIntent looks up its text views here, so it must be set before
     * mInit becomes true.
     */
    private ViewGroup mRootView = null;
    protected boolean mInit = false;
    /**
     * Holds only the most recent intent received before init; a second early intent replaces the
     * first.
     */
    private Intent mUnhandledIntent = null;
    /**
     * Forwards every matching local broadcast to checkIntent, the same path used for the deferred
     * intent.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkIntent(intent);
        }
    };

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.layout_notification_fragment;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Nullable
    @Override
    public String getActionBarTitleString() {
        return null;
    }

    @Nullable
    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem menuItem) {
        return false;
    }

    @Override
    protected boolean init(ViewGroup viewGroup) {
        mRootView = viewGroup;
        // Registered before mInit is set, so a broadcast handled in this window is stored in
        // mUnhandledIntent and replayed below.
        setupBroadcastReceiver(true);
        TextView token = viewGroup.findViewById(R.id.tv_notify_token);
        String tokenStr = CloudMessagingService.getTokenFromPrefs(requireContext());
        token.setText("Token:" + tokenStr);
        if (TextUtils.isEmpty(tokenStr)) {
            // The token may not be stored yet; read it again after a delay
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            // The result is posted back to the main looper because text views may only be changed
            // on the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            executorService.execute(() -> {
                try {
                    // Waits 5000 ms on the worker thread, not the UI thread; an interrupt ends the
                    // task with a RuntimeException on that thread and the text keeps its first
                    // value.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // The view's context stays usable after the fragment detaches before the delay ends.
                // A null token shows as "Token:null" through string concatenation.
                String tokenText = "Token:" + CloudMessagingService.getTokenFromPrefs(token.getContext());
                handler.post(() -> {
                    token.setText(tokenText);
                });
            });
            // Shutting down after the one submitted task still lets it run, and lets the worker
            // thread end once it finishes.
            executorService.shutdown();
        }
        mInit = true;
        // Replays an intent that arrived before setup and clears it so it is handled only once.
        if (mUnhandledIntent != null) {
            checkIntent(mUnhandledIntent);
            mUnhandledIntent = null;
        }
        return true;
    }

    @Override
    protected void deinit() {
        setupBroadcastReceiver(false);
    }

    @Override
    protected void doConfigurationChanged(Configuration configuration) {

    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    private void setupBroadcastReceiver(boolean isEnable) {
        // requireActivity throws if the fragment is not attached, so both registration and
        // unregistration must run while attached.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(requireActivity());
        // The action string must match the one checkIntent compares; the filter is only used when
        // registering.
        IntentFilter filter = new IntentFilter("push_notification_action_binding");
        if (isEnable) {
            localBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
        } else {
            localBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        }
    }

    public void checkIntent(Intent intent) {
        if (!mInit) {
            mUnhandledIntent = intent;
            return;
        }
        // Null intents and other actions are ignored without any change to the views.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("push_notification_action_binding")) {
            TextView title = mRootView.findViewById(R.id.tv_notify_title);
            TextView msg = mRootView.findViewById(R.id.tv_notify_msg);
            TextView pairId = mRootView.findViewById(R.id.tv_notify_pair_id);
            TextView eventLevel = mRootView.findViewById(R.id.tv_notify_event_level);
            TextView data = mRootView.findViewById(R.id.tv_notify_data);
            TextView fullData = mRootView.findViewById(R.id.tv_notify_full_data);
            // A missing extra is concatenated as "null", e.g. no title extra shows "Title:null".
            String titleStr = "Title:" + intent.getStringExtra("title");
            String msgStr = "Msg:" + intent.getStringExtra("message");
            String pairIdStr = "PairId:" + intent.getStringExtra("pair_id");
            String eventLevelStr = "EventLevel:" + intent.getStringExtra("event_level");
            String dataStr = "Data:" + intent.getStringExtra("data");
            String fullDataStr = "FullData:" + intent.getStringExtra("fullData");
            title.setText(titleStr);
            msg.setText(msgStr);
            pairId.setText(pairIdStr);
            eventLevel.setText(eventLevelStr);
            data.setText(dataStr);
            fullData.setText(fullDataStr);
        }
    }
}
