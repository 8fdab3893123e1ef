// Stand-in for the maker's library class QBW_AuthenticationAPI (not available): written from its callers.
package com.lanmetro.base.wrapper.loginmanager;

/*
 * Wire format between the app and a NAS (the stand-in NAS server speaks the same).
 *
 * Request: HTTP POST {http|https}://{address}:{port}/qauth/{command}, body one JSON object (UTF-8,
 *   Content-Type application/json). Address: the server's host, then its local IPs, then its
 *   external IP; the first that answers. Port: the internal (LAN) port when known (a cloud
 *   device list gives only that), else the system port (HTTPS: the SSL ones).
 *   Every command but "login" carries "sid" (from login) in the body.
 * Reply: HTTP 200 and one JSON object with "errorCode" (0 done) and the command's fields, named
 *   like the public fields of the reply class (Jackson fills it, see readReply).
 * login {"username","password","otp" (two-step code, only when asked)}
 *   -> {"errorCode","sid","hostName","cuid","mac0","battery","charging"} (the last five optional).
 *   errorCode 1 wrong username or password; 4 two-step code needed ("verifyType": int);
 *   5 wrong two-step code; 6 HTTPS required; 7 the account signs in with its cloud ID;
 *   9 sign-in from apps is off for this user; 11 firmware too old for this app.
 * Any command: errorCode 8 = sid unknown or expired (request() then logs in again once).
 * Commands of QNAPAuthenticatorAPI, named like its methods, replies like these classes:
 *   getServerInfo -> QAuthServerInfo; getLoginSetting, setLoginSetting -> QAuthLoginSetting;
 *   bindingManually, binding, register, pollingBindingVerifyCodeStatus, cancelBinding ->
 *   QAuthBindingResult; getPushNotification -> QAuthPushNotification; acceptLogin, cancelLogin ->
 *   QAuthLoginResult; getVerificationCode -> {"verifyCode"}; updateNasInfo,
 *   removeAuthenticatorFromQTS -> {}. Their parameters are named like the values they carry.
 * Result in QBW_CommandResultController: the reply's errorCode, or 2 = NAS not reached or reply
 *   unreadable (extra "key_unexpected_error_code": 70 not reached, 96 unreadable or refused
 *   certificate, else the HTTP status), or 94 = cancelled.
 * Encrypted QR and push text: Base64 (URL-safe; "+/" accepted; padding optional) of a 16-byte IV
 *   and the AES/CBC/PKCS5Padding cipher text; key = SHA-256 of the UTF-8 passphrase in system
 *   property qauth.qr.aesKey (default "qauth-stand-in-key"). A NAS QR code is
 *   "{anything}?{encrypted}"; a push request is {"SESSION": {fields of QAuthPushNotification}}.
 * UDP search: see QtsUdpSearchController.
 */

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/** Talks to a NAS for its subclass and QBW_NASLoginHandler, keeping one session per server. */
public class QBW_AuthenticationAPI {
    static final String EXTRA_UNEXPECTED_ERROR_CODE = "key_unexpected_error_code";
    static final String EXTRA_REJECTED_CERTIFICATE = "key_rejected_certificate";
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 15000;

    protected final Context mContext;

    public QBW_AuthenticationAPI(Context context) {
        mContext = context;
    }

    /** Logs in again; the session (empty sid on failure) replaces the cached one. */
    public QCL_Session login(QCL_Server server, QtsHttpCancelController cancel) {
        JSONObject reply = sendLogin(server, server.isSSL(), null, cancel);
        if (reply == null || reply.optInt("errorCode", -1) != 0) {
            QBW_SessionManager.getSingletonObject().removeSession(server.getUniqueID());
            return new Session(server, "");
        }
        return newSession(server, reply, server.isSSL());
    }

    /** The cached session of the server, or a new login. */
    protected QCL_Session getSession(QCL_Server server, QtsHttpCancelController cancel) {
        QCL_Session session = QBW_SessionManager.getSingletonObject().getSession(server.getUniqueID());
        return session != null ? session : login(server, cancel);
    }

    /** Sends a command with the session's sid; null when there is no reply (see the result). */
    protected JSONObject request(QCL_Server server, String command, JSONObject params, QtsHttpCancelController cancel) {
        try {
            JSONObject body = params == null ? new JSONObject() : new JSONObject(params.toString());
            for (int attempt = 0; attempt < 2; attempt++) {
                QCL_Session session = attempt == 0 ? getSession(server, cancel) : login(server, cancel);
                if (session.getSid().isEmpty()) {
                    return null;
                }
                body.put("sid", session.getSid());
                JSONObject reply = post(server, server.isSSL(), command, body, cancel);
                if (reply == null || reply.optInt("errorCode", -1) != 8) {
                    return reply;
                }
            }
        } catch (Exception e) {
            unexpected(cancel, 96);
        }
        return null;
    }

    /** The reply read into type; a missing or unreadable reply gives the type's defaults. */
    protected static <T> T readReply(JSONObject reply, Class<T> type) {
        try {
            if (reply != null) {
                return MAPPER.readValue(reply.toString(), type);
            }
        } catch (Exception e) {
            // Defaults below.
        }
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(type.getName() + " needs a public no-argument constructor", e);
        }
    }

    JSONObject sendLogin(QCL_Server server, boolean ssl, String otp, QtsHttpCancelController cancel) {
        try {
            JSONObject body = new JSONObject();
            body.put("username", server.getUsername());
            body.put("password", server.getPassword());
            if (!TextUtils.isEmpty(otp)) {
                body.put("otp", otp);
            }
            return post(server, ssl, "login", body, cancel);
        } catch (Exception e) {
            unexpected(cancel, 96);
            return null;
        }
    }

    QCL_Session newSession(QCL_Server server, JSONObject reply, boolean ssl) {
        QCL_Server copy = new QCL_Server(server);
        if (!reply.optString("hostName").isEmpty()) {
            copy.setName(reply.optString("hostName"));
        }
        if (ssl) {
            copy.setSSL("1");
        }
        Session session = new Session(copy, reply.optString("sid"));
        QBW_SessionManager.getSingletonObject().putSession(server.getUniqueID(), session);
        return session;
    }

    /** Posts to the first address of the server that answers; null when none gives a reply. */
    JSONObject post(QCL_Server server, boolean ssl, String command, JSONObject body, QtsHttpCancelController cancel) {
        QBW_CommandResultController result = cancel.getCommandResultController();
        result.setExtraInfo(EXTRA_REJECTED_CERTIFICATE, null);
        int port = port(ssl ? server.getSystemSSLPort() : server.getSystemPort(),
                ssl ? server.getInternalHttpsPort() : server.getInternalHttpPort(), ssl ? 443 : 8080);
        for (String address : addresses(server)) {
            if (cancel.isCancelled()) {
                result.setErrorCode(94);
                return null;
            }
            String host = address.contains(":") ? "[" + address + "]" : address;
            X509Certificate[] rejected = new X509Certificate[1];
            HttpURLConnection connection = null;
            try {
                URL url = new URL((ssl ? "https" : "http") + "://" + host + ":" + port + "/qauth/" + command);
                connection = (HttpURLConnection) url.openConnection();
                if (connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(CertificateHelper.getSSLSocketFactory(rejected));
                    ((HttpsURLConnection) connection).setHostnameVerifier(CertificateHelper.getHostnameVerifier());
                }
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                result.setLastConnectionIP(address);
                if (cancel.isCancelled()) {
                    result.setErrorCode(94);
                    return null;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    unexpected(cancel, status);
                    return null;
                }
                JSONObject reply = new JSONObject(readAll(connection.getInputStream()));
                result.setErrorCode(reply.optInt("errorCode", 0));
                return reply;
            } catch (org.json.JSONException e) {
                unexpected(cancel, 96);
                return null;
            } catch (Exception e) {
                if (rejected[0] != null) {
                    unexpected(cancel, 96);
                    result.setExtraInfo(EXTRA_REJECTED_CERTIFICATE, rejected[0]);
                    return null;
                }
                // Not reached at this address: try the next one.
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        if (cancel.isCancelled()) {
            result.setErrorCode(94);
        } else {
            unexpected(cancel, 70);
        }
        return null;
    }

    private static void unexpected(QtsHttpCancelController cancel, int cause) {
        cancel.getCommandResultController().setErrorCode(2);
        cancel.getCommandResultController().setExtraInfo(EXTRA_UNEXPECTED_ERROR_CODE, cause);
    }

    private static Set<String> addresses(QCL_Server server) {
        Set<String> addresses = new LinkedHashSet<>();
        addresses.add(server.getHost());
        for (String ip : server.getLocalIPstring().split("[;,]")) {
            addresses.add(ip.trim());
        }
        addresses.add(server.getExternalIP());
        addresses.remove("");
        addresses.remove(null);
        return addresses;
    }

    private static int port(String systemPort, int internalPort, int defaultPort) {
        if (internalPort > 0) {
            return internalPort;
        }
        try {
            int port = Integer.parseInt(systemPort.trim());
            if (port > 0) {
                return port;
            }
        } catch (Exception ignored) {
            // Fall back below.
        }
        return defaultPort;
    }

    private static String readAll(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }

    /** A session made by a login here: its sid (empty when the login failed) and server. */
    static final class Session extends QCL_Session {
        private final QCL_Server mServer;
        private final String mSid;

        Session(QCL_Server server, String sid) {
            mServer = server;
            mSid = sid == null ? "" : sid;
        }

        @Override
        public String getSid() {
            return mSid;
        }

        @Override
        public QCL_Server getServer() {
            return mServer;
        }
    }
}
