// Stand-in for the maker's library class QCL_CloudUtil (not available): written from its callers.
package com.lanmetro.common.library.login;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_SQLiteDatabaseManager;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * QID helpers over the qid_info table (QCL_QidInfoDatabaseManager) and the cloud site.
 * The cloud site is the system property "qauth.cloud.url" when set, else the region's site.
 * A QID's icon is kept in files/qid_icons/; it is fetched with
 * GET {site}/qid/icon?qid={qid} (header "Authorization: Bearer {access token}", image bytes back).
 */
public class QCL_CloudUtil {
    private static final String SITE = "https://account.cloud.example";
    private static final String SITE_CHINA = "https://account.cloud-cn.example";
    private static final int TIMEOUT_MS = 10000;

    private static QCL_QidInfoDatabaseManager openDb(Context context) {
        return new QCL_QidInfoDatabaseManager(context, QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context), null,
                QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(context));
    }

    /** One column of a QID's row, or null when the QID is not stored. */
    private static String readColumn(Context context, String qid, String column) {
        QCL_QidInfoDatabaseManager db = openDb(context);
        try (Cursor cursor = db.query(qid)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return null;
    }

    /** The cloud site's base URL, without a trailing "/". */
    public static String getCloudSiteUrl(Context context) {
        String site = System.getProperty("qauth.cloud.url");
        if (TextUtils.isEmpty(site)) {
            site = context != null && QCL_RegionUtil.isInChina(context) ? SITE_CHINA : SITE;
        }
        return site.endsWith("/") ? site.substring(0, site.length() - 1) : site;
    }

    public static ArrayList<String> getQidListFromDB(Context context) {
        ArrayList<String> list = new ArrayList<>();
        QCL_QidInfoDatabaseManager db = openDb(context);
        try (Cursor cursor = db.query()) {
            while (cursor != null && cursor.moveToNext()) {
                list.add(cursor.getString(cursor.getColumnIndexOrThrow("qid")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return list;
    }

    /** Display name, else e-mail, else phone, else the QID itself. */
    public static String getNickInfo(Context context, String qid) {
        for (String column : new String[]{"qid_display_name", "qid_email", "qid_phone"}) {
            String value = readColumn(context, qid, column);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return qid == null ? "" : qid;
    }

    /** The stored access token of the QID, or defaultToken when there is none. */
    public static String getAccessToken(Context context, String qid, String defaultToken) {
        String token = readColumn(context, qid, "access_token");
        return TextUtils.isEmpty(token) ? defaultToken : token;
    }

    /** The site the QID signs in at (the cloud site). */
    public static String getSigninSiteByQid(Context context, String qid) {
        return getCloudSiteUrl(context);
    }

    /** True when both QIDs are set and equal, ignoring case. */
    public static boolean compareTwoQidInfo(Context context, String qid1, String qid2) {
        return !TextUtils.isEmpty(qid1) && !TextUtils.isEmpty(qid2) && qid1.equalsIgnoreCase(qid2);
    }

    public static void deleteCloudDeviceListFromDB(Context context, String qid) {
        QCL_QidInfoDatabaseManager db = openDb(context);
        try {
            db.clearCloudDeviceList(qid);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * The QID's icon, or null when there is none. With download, the icon is fetched from the
     * cloud site first (a failed fetch keeps the stored one). Call download off the main thread.
     */
    public static Drawable getQIDIconDrawable(Context context, String qid, boolean download) {
        if (TextUtils.isEmpty(qid)) {
            return null;
        }
        File dir = new File(context.getFilesDir(), "qid_icons");
        File iconFile = new File(dir, Integer.toHexString(qid.toLowerCase(Locale.ROOT).hashCode()) + ".img");
        if (download) {
            byte[] data = fetchIcon(context, qid);
            if (data != null && data.length > 0 && (dir.isDirectory() || dir.mkdirs())) {
                try (FileOutputStream out = new FileOutputStream(iconFile)) {
                    out.write(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (!iconFile.isFile()) {
            return null;
        }
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), iconFile.getAbsolutePath());
        return drawable.getBitmap() == null ? null : drawable;
    }

    private static byte[] fetchIcon(Context context, String qid) {
        HttpURLConnection connection = null;
        try {
            String url = getCloudSiteUrl(context) + "/qid/icon?qid=" + Uri.encode(qid);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String token = getAccessToken(context, qid, "");
            if (!TextUtils.isEmpty(token)) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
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
