// Stand-in for the maker's library class QBW_AutoTestLoginFragment (not available): written from its callers.
package com.lanmetro.base.wrapper.autotest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.IntentCompat;
import androidx.core.os.BundleCompat;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;

/**
 * Developer page that logs in to one NAS again and again and lists each result. The NAS comes in
 * the arguments: an Intent under "Intent" holding the server under "server". The page is a
 * ScrollView whose LinearLayout holds the settings (rounds, pause), Start/Stop and the results.
 */
public class QBW_AutoTestLoginFragment extends QBU_BaseFragment {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private QtsHttpCancelController mRunning;
    private TextView mResultText;
    private Button mStartButton;

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_autotest_at_login);
    }

    @Override
    protected boolean init(ViewGroup containerView) {
        Context context = containerView.getContext();
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        ScrollView scrollView = new ScrollView(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        scrollView.addView(content);

        EditText roundsEdit = addNumberSetting(content, "Rounds", "10");
        EditText pauseEdit = addNumberSetting(content, "Pause between rounds (seconds)", "1");
        mStartButton = new Button(context);
        mStartButton.setText("Start");
        content.addView(mStartButton);
        mResultText = new TextView(context);
        mResultText.setTextIsSelectable(true);
        content.addView(mResultText);

        QCL_Server server = targetServer();
        mStartButton.setEnabled(server != null);
        mStartButton.setOnClickListener(v -> {
            if (mRunning != null) {
                mRunning.setCancel();
            } else {
                start(server, parse(roundsEdit, 10), parse(pauseEdit, 1));
            }
        });
        containerView.addView(scrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return true;
    }

    @Override
    protected void deinit() {
        if (mRunning != null) {
            mRunning.setCancel();
        }
    }

    private void start(QCL_Server server, int rounds, int pauseSeconds) {
        QtsHttpCancelController cancel = new QtsHttpCancelController();
        mRunning = cancel;
        mStartButton.setText("Stop");
        mResultText.setText("");
        QBW_AuthenticationAPI api = new QBW_AuthenticationAPI(requireContext().getApplicationContext());
        new Thread(() -> {
            int passed = 0;
            long totalMs = 0;
            int done = 0;
            for (int round = 1; round <= rounds && !cancel.isCancelled(); round++) {
                long startMs = System.currentTimeMillis();
                boolean ok = !api.login(server, cancel).getSid().isEmpty();
                long ms = System.currentTimeMillis() - startMs;
                done++;
                totalMs += ms;
                passed += ok ? 1 : 0;
                String line = "#" + round + (ok ? " OK " : " failed (error "
                        + cancel.getCommandResultController().getErrorCode() + ") ") + ms + " ms\n";
                mMainHandler.post(() -> mResultText.append(line));
                if (round < rounds) {
                    try {
                        Thread.sleep(pauseSeconds * 1000L);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            String summary = "Done: " + passed + "/" + done + " passed, average "
                    + (done == 0 ? 0 : totalMs / done) + " ms\n";
            mMainHandler.post(() -> {
                mResultText.append(summary);
                mStartButton.setText("Start");
                mRunning = null;
            });
        }, "QBW_AutoTestLogin").start();
    }

    private QCL_Server targetServer() {
        Bundle arguments = getArguments();
        Intent intent = arguments == null ? null : BundleCompat.getParcelable(arguments, "Intent", Intent.class);
        return intent == null ? null : IntentCompat.getParcelableExtra(intent, "server", QCL_Server.class);
    }

    private static EditText addNumberSetting(LinearLayout content, String label, String value) {
        TextView labelView = new TextView(content.getContext());
        labelView.setText(label);
        content.addView(labelView);
        EditText edit = new EditText(content.getContext());
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        edit.setText(value);
        content.addView(edit);
        return edit;
    }

    private static int parse(EditText edit, int fallback) {
        try {
            return Math.max(0, Integer.parseInt(edit.getText().toString().trim()));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
