/*
 * Persists the OTP entry list as a JSON array encrypted with a caller-supplied SecretKey through
 * EncryptionHelper, and keeps the last saved or loaded list in the static cache mEntries. Saving
 * serializes, encrypts and writes through FileHelper under DatabaseFileLock. Loading returns the
 * cache when it is set, and otherwise reads, decrypts, parses and caches the file. Backup and
 * restore copy the raw encrypted file to and from a second file, and restore and wipe clear the
 * cache so the next load rereads disk. Migration records are stored unencrypted as JSON, capped at
 * MIGRATE_RECORD_MAX_COUNT and sorted with MigrateRecordSort.
 */
package com.zendavel.qnapauthenticator.OTP.Utility;

import android.app.backup.BackupManager;
import android.content.Context;

import com.zendavel.qnapauthenticator.OTP.Data.OTPEntry;
import com.zendavel.qnapauthenticator.OTP.Data.OTPMigrateRecordEntry;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.Level0Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;

import javax.crypto.SecretKey;

import org.json.JSONArray;

public class OTPDatabaseHelper {
    /**
     * Held around the encrypted database read and write and around migration file access.
     * wipeDatabase, backupDatabase and restoreDatabaseBackup do not take it, and mEntries is
     * checked outside it.
     */
    final static Object DatabaseFileLock = new Object();

    public static void wipeDatabase(Context context) {
        File file = new File(context.getFilesDir() + "/" + Constants.FILENAME_DATABASE);
        File backup = new File(context.getFilesDir() + "/" + Constants.FILENAME_DATABASE_BACKUP);
        // Delete results are ignored. Clearing mEntries makes the next loadDatabase go to disk,
        // where it finds no file and returns an empty list.
        file.delete();
        backup.delete();
        mEntries = null;
    }

    private static void copyFile(File src, File dst) throws IOException {
        // Both streams are closed by try-with-resources. FileOutputStream truncates dst, so dst
        // ends as a byte-for-byte copy of src.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    public static boolean backupDatabase(Context context) {
        File file = new File(context.getFilesDir() + "/" + Constants.FILENAME_DATABASE);
        File backup = new File(context.getFilesDir() + "/" + Constants.FILENAME_DATABASE_BACKUP);
        // A missing database counts as success, and true is returned without touching an existing
        // backup.
        if (file.exists()) {
            try {
                copyFile(file, backup);
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    public static boolean restoreDatabaseBackup(Context context) {
        File file = new File(context.getFilesDir() + "/" + Constants.FILENAME_DATABASE);
        File backup = new File(context.getFilesDir() + "/" + Constants.FILENAME_DATABASE_BACKUP);
        if (backup.exists()) {
            try {
                copyFile(backup, file);
                // The cache is dropped only after the copy succeeds, so the next load decrypts the
                // restored file. With no backup file the method returns true and changes nothing.
                mEntries = null;
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Set by saveDatabase and by a successful loadDatabase, and cleared by wipe and restore.
     * loadDatabase hands out this same list object, so caller edits to it show up in later loads
     * before any save.
     */
    private static ArrayList<OTPEntry> mEntries = null;

    public static boolean saveDatabase(Context context, ArrayList<OTPEntry> entries, SecretKey key)
    {
        if(key == null)
        {
            DebugLog.log("Encryption key not loaded");
            return false;
        }
        // The cache is replaced before encryption, so if the write fails, memory holds the new
        // entries while the file still has the old ones.
        mEntries = entries;
        String entriesJSON = entriesToString(entries);
        try {
            synchronized (DatabaseFileLock)
            {
                // getBytes uses the platform default charset, matching the new String(decrypted)
                // call in loadDatabase.
                byte[] encrypted = EncryptionHelper.encrypt(key, entriesJSON.getBytes());
                FileHelper.writeBytesToFile(new File(context.getFilesDir() + "/" + Constants.FILENAME_DATABASE), encrypted);
                DebugLog.log("Write OTP DB success");
            }
        } catch (Exception e) {
            DebugLog.log(e);
            Level0Logger.log(e);
            return false;
        }
        // Runs only after a successful write, telling Android's backup service that app data
        // changed.
        new BackupManager(context).dataChanged();
        return true;
    }

    public static ArrayList<OTPEntry> loadDatabase(Context context, SecretKey key)
    {
        // A cached list is returned even when key is null.
        if( mEntries != null )
        {
            return mEntries;
        }

        if(key == null)
        {
            DebugLog.log("Encryption key not loaded");
            return new ArrayList<>();
        }

        try {

            synchronized (DatabaseFileLock)
            {
                byte[] decrypted;
                File f = new File(context.getFilesDir() + "/" + Constants.FILENAME_DATABASE);
                // No file means an empty database. The cache stays null, so later loads check the
                // disk again.
                if( !f.exists() )
                    return new ArrayList<>();
                decrypted = EncryptionHelper.decrypt(key, FileHelper.readFileToBytes(f));
                // stringToEntries swallows parse errors, so JSON that decrypts but is malformed
                // yields an empty or partial list, and that list is cached.
                mEntries = stringToEntries(new String(decrypted));
                DebugLog.log("Load " + mEntries.size() + " otp success");
            }
        } catch (Exception e) {
            // A read or decrypt failure returns a fresh empty list without caching it.
            DebugLog.log(e);
            return new ArrayList<>();
        }
        return mEntries;
    }

    /**
     * Returns the number of entries, loading with the key manager's key when nothing is cached. A
     * missing key, a missing file or a decrypt failure all leave mEntries null and give -1, while
     * an existing empty database gives 0.
     */
    public static int entryNum(Context context){
        if (mEntries != null){
            return mEntries.size();
        }

        SecretKey key = OtpAesKeyManager.getInstance().getOrCreateAesKeyWithBackup(context);
        if (key != null)
        {
            loadDatabase(context, key);
            if (mEntries != null){
                return mEntries.size();
            }
        }

        return -1;
    }

    public static String entriesToString(ArrayList<OTPEntry> entries){
        JSONArray array = new JSONArray();
        for(OTPEntry entry : entries)
        {
            try {
                // An entry whose toJSON throws is skipped, so the saved array can hold fewer items
                // than the list.
                array.put(entry.toJSON());
            }catch(Exception e){e.printStackTrace();}
        }
        return array.toString();
    }

    public static String migrateEntriesToString(ArrayList<OTPMigrateRecordEntry> entries){
        JSONArray array = new JSONArray();
        for(OTPMigrateRecordEntry entry : entries)
        {
            try {
                array.put(entry.toJSON());
            }catch(Exception e){e.printStackTrace();}
        }
        return array.toString();
    }

    public static ArrayList<OTPEntry> stringToEntries(String string){
        ArrayList<OTPEntry> entries = new ArrayList<>();
        try {
            // Parsing stops at the first bad element but keeps the entries already added. Input
            // that is not a JSON array gives an empty list.
            JSONArray array = new JSONArray(string);
            for (int i = 0; i < array.length(); i++)
                entries.add(new OTPEntry(array.getJSONObject(i)));
        }catch(Exception e){e.printStackTrace();}
        return entries;
    }

    public static ArrayList<OTPMigrateRecordEntry> migrateStringToEntries(String jsonData){
        ArrayList<OTPMigrateRecordEntry> entries = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(jsonData);
            for (int i = 0; i < array.length(); i++)
                entries.add(new OTPMigrateRecordEntry(array.getJSONObject(i)));
        }catch(Exception e){e.printStackTrace();}

        return entries;
    }

    //----------------------- Migration Record Database ---------------------------//
    public static boolean saveMigrateRecordDb(Context context, ArrayList<OTPMigrateRecordEntry> migrate_records){
        ArrayList<OTPMigrateRecordEntry> records = new ArrayList<>();

        // Above the cap, the caller's own list is sorted in place and the first 30 in
        // MigrateRecordSort order are kept, so 35 records become 30. At or below the cap, the list
        // is written as given, unsorted.
        if (migrate_records.size() > Constants.MIGRATE_RECORD_MAX_COUNT){
            //get latest 30 records
            migrate_records.sort(new MigrateRecordSort());
            for (int i=0; i<Constants.MIGRATE_RECORD_MAX_COUNT; i++){
                records.add(migrate_records.get(i));
            }
        }
        else
            records = migrate_records;

        String entriesJSON = migrateEntriesToString(records);

        try {
            synchronized (DatabaseFileLock)
            {
                // Written as plain JSON bytes, not encrypted like the OTP database.
                byte[] byteArray = entriesJSON.getBytes();
                FileHelper.writeBytesToFile(new File(context.getFilesDir() + "/" + Constants.FILENAME_MIGRATE_RECORD_DATABASE), byteArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static ArrayList<OTPMigrateRecordEntry> loadMigrateRecordDb(Context context){

        try {
            byte[] data;
            synchronized (DatabaseFileLock)
            {
                File f = new File(context.getFilesDir() + "/" + Constants.FILENAME_MIGRATE_RECORD_DATABASE);
                if( !f.exists() )
                    return new ArrayList<>();
                data = FileHelper.readFileToBytes(f);
                ArrayList<OTPMigrateRecordEntry> entries = migrateStringToEntries(new String(data));
                // Sorting on load means callers get MigrateRecordSort order even when the file was
                // saved unsorted at or below the cap.
                entries.sort(new MigrateRecordSort());
                return entries;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }

    }

    private static class MigrateRecordSort implements Comparator<OTPMigrateRecordEntry> {
        @Override
        public int compare(OTPMigrateRecordEntry entry1, OTPMigrateRecordEntry entry2) {
            // The arguments are passed swapped, which reverses whatever order compareString gives.
            // The list comes out in descending datetime-string order when that helper compares
            // ascending.
            return QCL_HelperUtil.compareString(entry2.getDatetime() , entry1.getDatetime());
        }
    }
}
