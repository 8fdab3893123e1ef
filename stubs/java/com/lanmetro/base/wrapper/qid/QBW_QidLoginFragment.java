// Stand-in for the maker's library class QBW_QidLoginFragment (not available): written from its callers.
package com.lanmetro.base.wrapper.qid;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_SQLiteDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * cloud ID sign-in page: an email and password form standing for the cloud site's web sign-in.
 * POST {composeCloudServerUrl} with {"email","password"} gets back {"code": 0, "qid",
 * "access_token", "refresh_token", "display_name", "email", "phone", "user_id"} (code non-zero:
 * refused). The QID is stored (qid_info), then: with a target server, its devices are merged and
 * matched (result through QBW_QidLogin's callback) and showQidSigninSuccessDlg follows;
 * otherwise showQidExistDlg follows. Argument "QID_Login_Url_Site": the site to sign in at.
 */
public abstract class QBW_QidLoginFragment extends QBU_BaseFragment {
    private static final int TIMEOUT_MS = 15000;

    protected Activity mActivity;
    protected QBW_QidLogin qidLoginActivity;
    protected QBW_QidController mQidController;
    protected VlinkController1_1 mVlinkController;
    protected String mQid = "";
    protected String mAccessToken = "";
    protected String mRefreshToken = "";
    protected ArrayList<QCL_Server> mQclServerList = null;
    protected boolean mIsFetchMyDeviceList = false;
    protected boolean mIsFetchSharedDeviceList = false;
    protected boolean mIsFetchOrganizationDeviceList = false;
    protected boolean mIsTargetServerMatch = false;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private TextView mMessageText;
    private Button mSignInButton;
    private AlertDialog mProgressDialog;

    /** The QID is signed in and its devices are merged (or the target was checked). */
    protected abstract void showQidSigninSuccessDlg();

    /** The QID is signed in (no target server): next steps are the subclass's. */
    protected abstract void showQidExistDlg();

    /** Fetches the QID's cloud devices into mQclServerList and the store. */
    protected abstract void mergeCloudDeviceListToServerList();

    /** Whether the target server is among the QID's devices. */
    protected abstract boolean compareTargetServerWithCloudDeviceList();

    @Override
    protected boolean init(ViewGroup containerView) {
        Context context = containerView.getContext();
        mActivity = getActivity();
        qidLoginActivity = mActivity instanceof QBW_QidLogin ? (QBW_QidLogin) mActivity : null;
        mQidController = new QBW_QidController(context);
        mVlinkController = new VlinkController1_1(context);

        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(padding, padding, padding, padding);
        EditText emailEdit = new EditText(context);
        emailEdit.setHint("Email");
        emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        form.addView(emailEdit);
        EditText passwordEdit = new EditText(context);
        passwordEdit.setHint("Password");
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(passwordEdit);
        mSignInButton = new Button(context);
        mSignInButton.setText(R.string.login);
        form.addView(mSignInButton);
        mMessageText = new TextView(context);
        form.addView(mMessageText);
        containerView.addView(form, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mSignInButton.setOnClickListener(v -> signIn(emailEdit.getText().toString().trim(), passwordEdit.getText().toString()));
        return true;
    }

    @Override
    protected void deinit() {
        showProgressDialog(false);
    }

    /** The sign-in address; a subclass may add its own "&name=value" parameters. */
    protected String composeCloudServerUrl(int webAppRecordId) {
        String site = getArguments() == null ? "" : getArguments().getString("QID_Login_Url_Site", "");
        if (TextUtils.isEmpty(site) || !site.startsWith("http")) {
            site = QCL_CloudUtil.getSigninSiteByQid(mActivity, qidLoginActivity == null ? "" : qidLoginActivity.mAssignedQid);
        }
        if (site.endsWith("/")) {
            site = site.substring(0, site.length() - 1);
        }
        return site + "/qid/v1/signin?app=qauth&record=" + webAppRecordId;
    }

    /**
     * Whether the target server's cuid or MAC matches a server in mQclServerList; with
     * updateTargetServer the match's QID data is copied into the target.
     */
    protected boolean compareTargetServerWithCloudDeviceList(boolean updateTargetServer) {
        QCL_Server target = qidLoginActivity == null ? null : qidLoginActivity.mTargetServer;
        if (target == null || mQclServerList == null) {
            return false;
        }
        for (QCL_Server server : mQclServerList) {
            boolean sameCuid = !TextUtils.isEmpty(target.getCuid()) && target.getCuid().equalsIgnoreCase(server.getCuid());
            boolean sameMac = !TextUtils.isEmpty(target.getMAC0()) && target.getMAC0().equalsIgnoreCase(server.getMAC0());
            if (sameCuid || sameMac) {
                if (updateTargetServer) {
                    target.setQid(server.getQid());
                    target.setDeviceId(server.getDeviceId());
                    target.setCloudDeviceBelongType(server.getCloudDeviceBelongType());
                    target.setOrganizationId(server.getOrganizationId());
                    target.setOrganizationName(server.getOrganizationName());
                }
                return true;
            }
        }
        return false;
    }

    /** A server record for the cloud device: name, address, ports, MAC, model and QID data. */
    protected QCL_Server copyCloudDeviceToServer(CloudDeviceInfo item, int deviceBelongType) {
        if (item == null) {
            return null;
        }
        QCL_Server server = new QCL_Server();
        server.setName(TextUtils.isEmpty(item.getHostName()) ? item.getDeviceName() : item.getHostName());
        server.setHost(item.getDeviceName());
        server.setModelName(item.getModelName());
        server.setDisplayModelName(item.getDisplayModelName());
        server.setMAC0(item.getMac0());
        server.setDeviceName(item.getDeviceName());
        server.addDdns(item.getMyQNAPcloudAddress());
        server.setQid(item.getQid());
        server.setDeviceId(item.getDeviceId());
        server.setCloudDeviceBelongType(deviceBelongType);
        server.setOrganizationId(item.getOrganizationId());
        server.setOrganizationName(item.getOrganizationName());
        if (!TextUtils.isEmpty(item.getClusterUid())) {
            server.setCuid(item.getClusterUid());
        }
        server.setInternalHttpPort(item.getInternalPort());
        server.setInternalHttpsPort(item.getInternalSslPort());
        server.setExternalHttpPort(item.getExternalPort());
        server.setExternalHttpsPort(item.getExternalSslPort());
        server.setLocalIPstring(TextUtils.join(";", item.getLanIpV4List()));
        if (!item.getWanIpV4List().isEmpty()) {
            server.setExternalIP(item.getWanIpV4List().get(item.getWanIpV4List().size() - 1));
        }
        server.setFWversoin(item.getFirmwareVersion());
        server.setFirmwareNumber(item.getFirmwareNumber());
        return server;
    }

    /** Shows or closes a "Signing in" dialog. */
    protected void showProgressDialog(boolean show) {
        if (show && mProgressDialog == null && mActivity != null && !mActivity.isFinishing()) {
            ProgressBar progressBar = new ProgressBar(mActivity);
            int padding = (int) (24 * mActivity.getResources().getDisplayMetrics().density);
            progressBar.setPadding(padding, padding, padding, padding);
            mProgressDialog = new AlertDialog.Builder(mActivity).setView(progressBar).setCancelable(false).show();
        } else if (!show && mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void signIn(String email, String password) {
        if (email.isEmpty() || password.isEmpty()) {
            mMessageText.setText("Enter your email and password.");
            return;
        }
        mMessageText.setText("");
        mSignInButton.setEnabled(false);
        showProgressDialog(true);
        new Thread(() -> {
            JSONObject reply = post(composeCloudServerUrl(0), email, password);
            mMainHandler.post(() -> onSignInReply(reply));
        }, "QBW_QidLogin").start();
    }

    private void onSignInReply(JSONObject reply) {
        if (!isAdded()) {
            return;
        }
        mSignInButton.setEnabled(true);
        String assignedQid = qidLoginActivity == null ? "" : qidLoginActivity.mAssignedQid;
        String message = null;
        if (reply == null) {
            message = "Cannot reach the sign-in site.";
        } else if (reply.optInt("code", -1) != 0 || reply.optString("qid").isEmpty()) {
            message = reply.optString("message").isEmpty() ? "Wrong email or password." : reply.optString("message");
        } else if (!TextUtils.isEmpty(assignedQid) && !assignedQid.equalsIgnoreCase(reply.optString("qid"))) {
            message = "Sign in with the cloud ID this NAS belongs to.";
        }
        if (message != null) {
            showProgressDialog(false);
            mMessageText.setText(message);
            return;
        }
        mQid = reply.optString("qid");
        mAccessToken = reply.optString("access_token");
        mRefreshToken = reply.optString("refresh_token");
        storeQid(reply);
        QBW_QidLogin.TargetServerCallback callback = qidLoginActivity == null ? null
                : qidLoginActivity.getTargetServerCallback();
        if (callback == null) {
            showProgressDialog(false);
            showQidExistDlg();
            return;
        }
        new Thread(() -> {
            mergeCloudDeviceListToServerList();
            mIsTargetServerMatch = compareTargetServerWithCloudDeviceList();
            mMainHandler.post(() -> {
                showProgressDialog(false);
                callback.onTargetServerChecked(mIsTargetServerMatch, qidLoginActivity.mTargetServer);
                if (!mIsTargetServerMatch) {
                    mMessageText.setText("This NAS is not among the devices of this cloud ID.");
                }
                showQidSigninSuccessDlg();
            });
        }, "QBW_QidLogin").start();
    }

    private void storeQid(JSONObject reply) {
        ContentValues values = new ContentValues();
        values.put("qid", mQid);
        values.put("qid_email", reply.optString("email"));
        values.put("qid_phone", reply.optString("phone"));
        values.put("qid_display_name", reply.optString("display_name"));
        values.put("qid_user_id", reply.optString("user_id"));
        values.put("access_token", mAccessToken);
        values.put("refresh_token", mRefreshToken);
        QCL_QidInfoDatabaseManager db = new QCL_QidInfoDatabaseManager(mActivity,
                QCL_SQLiteDatabaseManager.getDefaultDatabaseName(mActivity), null,
                QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(mActivity), null);
        try {
            db.insert(values);
        } finally {
            db.close();
        }
    }

    private static JSONObject post(String url, String email, String password) {
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("email", email);
            body.put("password", password);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while (in != null && (read = in.read(buffer)) != -1) {
                    text.write(buffer, 0, read);
                }
                return new JSONObject(text.toString("UTF-8"));
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
