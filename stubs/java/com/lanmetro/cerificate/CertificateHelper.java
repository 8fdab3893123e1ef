// Stand-in for the maker's library class CertificateHelper (not available): written from its callers.
package com.lanmetro.cerificate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * NAS certificates the user chose to trust, kept in database qbw_certificate.db (table
 * certificate: fingerprint, der). HTTPS to a NAS accepts the system's trusted certificates and
 * these; a trusted one is also accepted whatever host name it names.
 */
public class CertificateHelper {
    private static final Map<String, X509Certificate> sTrusted = new ConcurrentHashMap<>();
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void loadCertificateFromDB(Context context) {
        try (SQLiteDatabase db = new Db(context).getReadableDatabase();
             Cursor cursor = db.query("certificate", new String[]{"der"}, null, null, null, null, null)) {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            while (cursor.moveToNext()) {
                X509Certificate cert = (X509Certificate) factory.generateCertificate(
                        new ByteArrayInputStream(cursor.getBlob(0)));
                sTrusted.put(fingerprint(cert), cert);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Trusts the certificate from now on and stores it (when a context was set). */
    public static void saveCertificate(X509Certificate cert) throws Exception {
        String fingerprint = fingerprint(cert);
        sTrusted.put(fingerprint, cert);
        if (sContext != null) {
            ContentValues values = new ContentValues();
            values.put("fingerprint", fingerprint);
            values.put("der", cert.getEncoded());
            try (SQLiteDatabase db = new Db(sContext).getWritableDatabase()) {
                db.insertWithOnConflict("certificate", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    /** SHA-256 of the certificate, as upper-case hex pairs joined by ':'. */
    public static String fingerprint(X509Certificate cert) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
        StringBuilder text = new StringBuilder();
        for (byte b : digest) {
            text.append(text.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        return text.toString();
    }

    /** A socket factory for one connection; a refused server certificate is put in rejected[0]. */
    public static SSLSocketFactory getSSLSocketFactory(X509Certificate[] rejected) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509TrustManager system = null;
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                system = (X509TrustManager) manager;
            }
        }
        final X509TrustManager systemManager = system;
        X509TrustManager manager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                systemManager.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (isTrusted(chain[0])) {
                    return;
                }
                try {
                    systemManager.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    rejected[0] = chain[0];
                    throw e;
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return systemManager.getAcceptedIssuers();
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{manager}, new SecureRandom());
        return context.getSocketFactory();
    }

    /** Accepts any host name for a certificate the user trusted, else checks it as usual. */
    public static HostnameVerifier getHostnameVerifier() {
        HostnameVerifier standard = HttpsURLConnection.getDefaultHostnameVerifier();
        return (hostname, session) -> {
            try {
                if (session.getPeerCertificates()[0] instanceof X509Certificate
                        && isTrusted((X509Certificate) session.getPeerCertificates()[0])) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
            return standard.verify(hostname, session);
        };
    }

    private static boolean isTrusted(X509Certificate cert) {
        try {
            return sTrusted.containsKey(fingerprint(cert));
        } catch (Exception e) {
            return false;
        }
    }

    private static class Db extends SQLiteOpenHelper {
        Db(Context context) {
            super(context, "qbw_certificate.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS certificate (fingerprint TEXT PRIMARY KEY, der BLOB NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }
    }
}
