// Stand-in for a NAS (a host): an HTTP server on 127.0.0.1 speaking the wire format of QBW_AuthenticationAPI / QNAPAuthenticatorAPI.
package com.zendavel.standin.nas;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.BaseEncoding;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Holds users (password, login settings), the authenticators bound to them (by qtoken), and
 * requests by id: login requests a tester raises, and binding sessions shown as QR codes.
 * Auth types: 2/16 bind at once, 4 (2-step) / 32 (password-less) approve in the app, 8 a code shown
 * in the app and entered here (enterVerifyCode). A binding's id is also a sign-in password for
 * its user while the binding is open or its authenticator stays bound. Requests last 180 s.
 * Run: java -cp ... com.zendavel.standin.nas.StandInNas [port] (demo user "demo" / "demo1234"),
 * then type commands (main). A push message for a request: pushText. Offline: 503 to everything.
 */
public class StandInNas {
    public static final class User {
        public volatile String password;
        /** Base32 key of the user's 2-step verification codes (RFC 6238), kept in the app's code list. */
        public final String twoStepSecret;
        public volatile boolean is2svEnabled;
        public volatile boolean isPasswordLessEnabled;
        public volatile boolean isApproveLogin2svEnabled;
        public volatile boolean isApproveLoginPasswordLessEnabled;
        public volatile int maxDeviceNumber = 5;
        public volatile String backupEmail = "";

        User(String twoStepSecret) {
            this.twoStepSecret = twoStepSecret;
        }

        /** The otpauth:// URI of the two-step secret, as the NAS shows it for an authenticator app to scan. */
        public String twoStepUri(String name) {
            return "otpauth://totp/StandInNAS:" + name + "?secret=" + twoStepSecret + "&issuer=StandInNAS";
        }
    }

    private static final class Request {
        String id, user, op, verifyCode, qtoken = "", state = "pending";
        int authType;
        boolean registered, codeEntered;
        final long time = System.currentTimeMillis();
    }

    private static final long LIFETIME_MS = 180_000;
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final SecureRandom mRandom = new SecureRandom();
    private final HttpServer mServer;
    private final String mHostName = "StandInNAS";
    private final String mCuid = String.format("STANDIN-CUID-%08X", mRandom.nextInt());
    private final String mMac0 = String.format("00:08:9B:%02X:%02X:%02X", mRandom.nextInt(256), mRandom.nextInt(256), mRandom.nextInt(256));
    private final Map<String, User> mUsers = new LinkedHashMap<>();
    private final Map<String, String> mSessions = new LinkedHashMap<>();      // sid -> user
    private final Map<String, String> mAuthenticators = new LinkedHashMap<>(); // qtoken -> user
    private final Map<String, String> mRemoved = new LinkedHashMap<>();        // qtoken -> user
    private final Map<String, Request> mRequests = new LinkedHashMap<>();
    private volatile boolean mOnline = true;

    /** Starts listening on 127.0.0.1 (port 0: a free one). */
    public StandInNas(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/qauth/", this::serve);
        mServer.start();
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public String address() {
        return "127.0.0.1:" + port();
    }

    /** This NAS's own identity, as a cloud ID's device list gives it. */
    public String cuid() {
        return mCuid;
    }

    public String mac0() {
        return mMac0;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Adds (or replaces) a user; its settings are the returned object's fields. */
    public synchronized User addUser(String name, String password) {
        byte[] secret = new byte[20];
        mRandom.nextBytes(secret);
        User user = new User(BaseEncoding.base32().omitPadding().encode(secret));
        user.password = password;
        mUsers.put(name, user);
        return user;
    }

    public synchronized User user(String name) {
        return mUsers.get(name);
    }

    /** Opens a binding session for the user; its id. Show it with qrText(id). */
    public synchronized String openBinding(String user, int authType) {
        return newRequest(user, "binding", authType).id;
    }

    /** A login request (someone signs in as the user) sent to the user's authenticators; its id. */
    public synchronized String raiseLoginRequest(String user, int authType) {
        User u = mUsers.get(user);
        if (u == null || authenticators(user).isEmpty()) {
            throw new IllegalStateException("no authenticator bound to " + user);
        }
        boolean on = authType == 4 ? u.isApproveLogin2svEnabled : authType == 32
                ? u.isApproveLoginPasswordLessEnabled : u.is2svEnabled || u.isPasswordLessEnabled;
        if (!on) {
            throw new IllegalStateException("login settings of " + user + " send no auth type " + authType);
        }
        return newRequest(user, "auth", authType).id;
    }

    /** The QR code text of a binding or login request: "qnapauthenticator://nas?{encrypted}". */
    public synchronized String qrText(String id) {
        Map<String, Object> session = new LinkedHashMap<>();
        Map<String, Object> fields = notification(mRequests.get(id));
        fields.remove("verifyCode");
        session.put("SESSION", fields);
        return "qnapauthenticator://nas?" + encrypt(json(session));
    }

    /** The push message the NAS sends for a request: encrypted {"SESSION": {...}}, as in the QR code. */
    public synchronized String pushText(String id) {
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("SESSION", notification(mRequests.get(id)));
        return encrypt(json(session));
    }

    /** Offline, the NAS answers every command with 503 (down for maintenance). */
    public void setOnline(boolean online) {
        mOnline = online;
    }

    /** "pending", "approved" (bound, for a binding), "denied" or "expired"; null if unknown. */
    public synchronized String state(String id) {
        Request r = mRequests.get(id);
        return r == null ? null : open(r) || !r.state.equals("pending") ? r.state : "expired";
    }

    /** True once the app registered with the binding (a NAS then pushes the binding's request). */
    public synchronized boolean registered(String id) {
        return mRequests.get(id).registered;
    }

    public synchronized String verifyCode(String id) {
        return mRequests.get(id).verifyCode;
    }

    /** The code the app shows, typed in on the NAS (auth type 8); true when it matches. */
    public synchronized boolean enterVerifyCode(String id, String code) {
        Request r = mRequests.get(id);
        if (r == null || !open(r) || !r.verifyCode.equals(code)) {
            return false;
        }
        if (r.op.equals("auth")) {
            r.state = "approved";
        } else {
            r.codeEntered = true;
        }
        return true;
    }

    /** Another phone binds an authenticator to the user; its qtoken. */
    public synchronized String bindOtherDevice(String user) {
        if (!mUsers.containsKey(user)) {
            throw new IllegalArgumentException("no user " + user);
        }
        String qtoken = UUID.randomUUID().toString();
        mAuthenticators.put(qtoken, user);
        return qtoken;
    }

    /** The qtokens of the authenticators bound to the user now. */
    public synchronized List<String> authenticators(String user) {
        return keysOf(mAuthenticators, user);
    }

    /** The qtokens of the user's authenticators that the app removed. */
    public synchronized List<String> removedAuthenticators(String user) {
        return keysOf(mRemoved, user);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String command = exchange.getRequestURI().getPath().substring("/qauth/".length());
        byte[] out;
        int status = 200;
        try {
            if (!mOnline) {
                throw new IllegalStateException("offline");
            }
            JsonNode body = MAPPER.readTree(exchange.getRequestBody().readAllBytes());
            Map<String, Object> reply;
            synchronized (this) {
                reply = handle(command, body == null ? MAPPER.createObjectNode() : body);
            }
            if (reply == null) {
                status = 404;
                out = new byte[0];
            } else {
                out = json(reply).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = mOnline ? 400 : 503;
            out = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private Map<String, Object> handle(String command, JsonNode in) {
        if (command.equals("login")) {
            return login(in.path("username").asText(), in.path("password").asText(), in.path("otp").asText());
        }
        String name = mSessions.get(in.path("sid").asText());
        if (name == null) {
            return reply(8);
        }
        User user = mUsers.get(name);
        String qtoken = in.path("qtoken").asText();
        boolean bound = name.equals(mAuthenticators.get(qtoken));
        Request r = mRequests.get(in.path("sessionId").asText());
        boolean mine = r != null && r.user.equals(name) && open(r);
        boolean binding = mine && r.op.equals("binding");
        boolean login = mine && r.op.equals("auth");
        String code = in.path("verifyCode").asText(null);
        switch (command) {
            case "getServerInfo":
                return reply(0, "hostName", mHostName, "username", name, "cuid", mCuid, "mac0", mMac0);
            case "getLoginSetting":
                return reply(0, "is2svEnabled", user.is2svEnabled, "isPasswordLessEnabled", user.isPasswordLessEnabled,
                        "isApproveLogin2svEnabled", user.isApproveLogin2svEnabled,
                        "isApproveLoginPasswordLessEnabled", user.isApproveLoginPasswordLessEnabled,
                        "maxDeviceNumber", user.maxDeviceNumber, "backupEmail", user.backupEmail);
            case "setLoginSetting":
                user.is2svEnabled = in.path("is2svEnabled").asBoolean(user.is2svEnabled);
                user.isPasswordLessEnabled = in.path("isPasswordLessEnabled").asBoolean(user.isPasswordLessEnabled);
                user.isApproveLogin2svEnabled = in.path("isApproveLogin2svEnabled").asBoolean(user.isApproveLogin2svEnabled);
                user.isApproveLoginPasswordLessEnabled = in.path("isApproveLoginPasswordLessEnabled").asBoolean(user.isApproveLoginPasswordLessEnabled);
                user.backupEmail = in.path("backupEmail").asText(user.backupEmail);
                return reply(0);
            case "bindingManually":
                return bind(name, null);
            case "register":
                if (!binding) {
                    return reply(-1);
                }
                r.registered = true;
                return reply(0, "isBinded", 2);
            case "binding":
                boolean direct = r != null && (r.authType == 2 || r.authType == 16);
                boolean approved = r != null && (r.authType == 4 || r.authType == 32) && r.registered && r.verifyCode.equals(code);
                return binding && (direct || approved) ? bind(name, r) : reply(-1);
            case "pollingBindingVerifyCodeStatus":
                if (r != null && r.user.equals(name) && r.op.equals("binding") && r.state.equals("approved")) {
                    return reply(0, "isBinded", 1, "qtoken", r.qtoken);
                }
                return !binding ? reply(-1) : r.codeEntered ? bind(name, r) : reply(0, "isBinded", 2);
            case "cancelBinding":
                return finish(binding ? r : null, "denied");
            case "getPushNotification":
                if (bound) {
                    Request next = null;
                    for (Request each : mRequests.values()) {
                        if (each.user.equals(name) && each.op.equals("auth") && open(each)) {
                            next = each;
                        }
                    }
                    return next == null ? reply(0, "op", "") : notification(next);
                }
                return binding && r.registered ? notification(r) : reply(15);
            case "acceptLogin":
                if (!bound) {
                    return reply(15);
                }
                if (!login) {
                    return reply(4);
                }
                boolean pass = code == null || code.equals(r.verifyCode);
                if (pass) {
                    r.state = "approved";
                }
                return reply(0, "isAuthPass", pass, "isPermissionDeny", false);
            case "cancelLogin":
                return !bound ? reply(15) : finish(login ? r : null, "denied");
            case "getVerificationCode":
                return !bound ? reply(15) : login ? reply(0, "verifyCode", r.verifyCode) : reply(4);
            case "removeAuthenticatorFromQTS":
            case "updateNasInfo":
                if (!bound) {
                    return reply(15);
                }
                if (command.equals("removeAuthenticatorFromQTS")) {
                    mRemoved.put(qtoken, mAuthenticators.remove(qtoken));
                }
                return reply(0);
            default:
                return null;
        }
    }

    private Map<String, Object> login(String name, String password, String otp) {
        User user = mUsers.get(name);
        if (user == null) {
            return reply(1);
        }
        boolean ticket = false;
        for (Request r : mRequests.values()) {
            ticket |= r.user.equals(name) && r.op.equals("binding") && r.id.equals(password)
                    && (open(r) || mAuthenticators.containsKey(r.qtoken));
        }
        if (!ticket && !password.equals(user.password)) {
            return reply(1);
        }
        if (!ticket && user.is2svEnabled && !isTwoStepCode(user.twoStepSecret, otp)) {
            return otp.isEmpty() ? reply(4, "verifyType", 1) : reply(5);
        }
        String sid = UUID.randomUUID().toString();
        mSessions.put(sid, name);
        return reply(0, "sid", sid, "hostName", mHostName, "cuid", mCuid, "mac0", mMac0);
    }

    /** RFC 6238 (HMAC-SHA1, 6 digits, 30 s): the secret's code now, or of the step before or after. */
    private static boolean isTwoStepCode(String secret, String code) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(BaseEncoding.base32().decode(secret), "HmacSHA1"));
            long now = System.currentTimeMillis() / 30_000;
            for (long step = now - 1; step <= now + 1; step++) {
                byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
                int offset = hash[hash.length - 1] & 0xf;
                int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
                if (String.format("%06d", binary % 1_000_000).equals(code)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Binds a new authenticator to the user (through the binding r, or at once when r is null). */
    private Map<String, Object> bind(String name, Request r) {
        if (authenticators(name).size() >= mUsers.get(name).maxDeviceNumber) {
            return reply(2);
        }
        String qtoken = UUID.randomUUID().toString();
        mAuthenticators.put(qtoken, name);
        if (r != null) {
            r.state = "approved";
            r.qtoken = qtoken;
        }
        return reply(0, "isBinded", 1, "qtoken", qtoken, "status", 200);
    }

    private Map<String, Object> finish(Request r, String state) {
        if (r == null) {
            return reply(4);
        }
        r.state = state;
        return reply(0);
    }

    private Request newRequest(String user, String op, int authType) {
        if (!mUsers.containsKey(user)) {
            throw new IllegalArgumentException("no user " + user);
        }
        Request r = new Request();
        r.id = UUID.randomUUID().toString();
        r.user = user;
        r.op = op;
        r.authType = authType;
        r.verifyCode = String.format("%06d", mRandom.nextInt(1_000_000));
        mRequests.put(r.id, r);
        return r;
    }

    private boolean open(Request r) {
        return r.state.equals("pending") && System.currentTimeMillis() - r.time < LIFETIME_MS;
    }

    private Map<String, Object> notification(Request r) {
        long remain = Math.max(0, (LIFETIME_MS - (System.currentTimeMillis() - r.time)) / 1000);
        return reply(0, "op", r.op, "sessionId", r.id, "authType", r.authType, "cuid", mCuid, "mac0", mMac0,
                "userName", r.user, "host", mHostName, "myqnapcloud", "", "myqnapcloudDeviceName", "",
                "port", port(), "sslPort", 0, "extPort", 0, "extSslPort", 0, "extIpList", "",
                "localIpList", "127.0.0.1", "verifyCode", r.verifyCode, "webApp", "QTS", "geo", "",
                "receivedTime", r.time, "remain", remain);
    }

    private static Map<String, Object> reply(int errorCode, Object... pairs) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("errorCode", errorCode);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            reply.put((String) pairs[i], pairs[i + 1]);
        }
        return reply;
    }

    private static List<String> keysOf(Map<String, String> map, String value) {
        List<String> keys = new ArrayList<>();
        map.forEach((key, each) -> {
            if (each.equals(value)) {
                keys.add(key);
            }
        });
        return keys;
    }

    private static String json(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base64 (URL-safe) of a random IV and AES/CBC/PKCS5Padding, key SHA-256 of qauth.qr.aesKey. */
    private String encrypt(String text) {
        try {
            String passphrase = System.getProperty("qauth.qr.aesKey", "qauth-stand-in-key");
            byte[] key = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[16];
            mRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] data = new byte[16 + sealed.length];
            System.arraycopy(iv, 0, data, 0, 16);
            System.arraycopy(sealed, 0, data, 16, sealed.length);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Run by hand: a demo user, then commands from standard input (see the README). */
    public static void main(String[] args) throws Exception {
        StandInNas nas = new StandInNas(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        User demo = nas.addUser("demo", "demo1234");
        demo.isPasswordLessEnabled = true;
        demo.isApproveLoginPasswordLessEnabled = true;
        System.out.println("Stand-in NAS at " + nas.address() + ", cuid " + nas.cuid() + ", MAC " + nas.mac0()
                + ", user demo / demo1234 (password-less sign-in, approved in the app)");
        System.out.println("Commands: user NAME PASSWORD | twostep USER | bind USER [AUTHTYPE] | login USER [AUTHTYPE]"
                + " | code ID CODE | state ID | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] word = line.trim().split("\\s+");
            try {
                switch (word[0]) {
                    case "user":
                        nas.addUser(word[1], word[2]);
                        break;
                    case "twostep":
                        User user = nas.user(word[1]);
                        user.is2svEnabled = true;
                        File secretPng = new File("nas-2sv-" + word[1] + ".png");
                        writeQrPng(user.twoStepUri(word[1]), secretPng);
                        System.out.println("2-step verification on; its secret, QR " + secretPng.getAbsolutePath()
                                + "\n" + user.twoStepUri(word[1]));
                        break;
                    case "bind":
                        String binding = nas.openBinding(word[1], word.length > 2 ? Integer.parseInt(word[2]) : 2);
                        File png = new File("nas-binding-" + word[1] + ".png");
                        writeQrPng(nas.qrText(binding), png);
                        System.out.println(binding + " QR " + png.getAbsolutePath() + "\n" + nas.qrText(binding));
                        break;
                    case "login":
                        String request = nas.raiseLoginRequest(word[1], word.length > 2 ? Integer.parseInt(word[2]) : 32);
                        System.out.println(request + " code " + nas.verifyCode(request) + "\npush data " + nas.pushText(request));
                        break;
                    case "code":
                        System.out.println(nas.enterVerifyCode(word[1], word[2]) ? "accepted" : "refused");
                        break;
                    case "state":
                        System.out.println(nas.state(word[1]));
                        break;
                    case "quit":
                        nas.stop();
                        return;
                    default:
                        System.out.println("?");
                }
            } catch (RuntimeException e) {
                System.out.println("? " + e.getMessage());
            }
        }
    }

    private static void writeQrPng(String text, File file) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 600, 600);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ImageIO.write(image, "png", file);
    }
}
