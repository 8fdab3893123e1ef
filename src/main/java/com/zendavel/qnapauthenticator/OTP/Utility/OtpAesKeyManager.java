/*
 * Supplies a 256-bit AES key and keeps a recoverable copy. The key is stored Base64-encoded in
 * EncryptedSharedPreferences, which init opens on a background thread, and is also wrapped with an
 * RSA pair under the AndroidKeyStore alias settings and written to a file.
 * getOrCreateAesKeyWithBackup tries the preferences, then the backup file, and only when both fail
 * wipes all stores and generates a new key. Since init returns before the preferences are open, a
 * lookup right after it can see encryptedPrefs as null and fall through to the file.
 */
package com.zendavel.qnapauthenticator.OTP.Utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.Level0Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class OtpAesKeyManager {

    /**
     * Created on the first getInstance call; encryptedPrefs stays null until init's background
     * task succeeds, and for good if it fails.
     */
    private static OtpAesKeyManager instance;
    private SharedPreferences encryptedPrefs = null;

    private OtpAesKeyManager() {
    }

    public static OtpAesKeyManager getInstance() {
        if (instance == null) {
            instance = new OtpAesKeyManager();
        }
        return instance;
    }

    /**
     * Returns at once while the preferences are opened on another thread. shutdown only stops the
     * executor from taking new work; the queued task still runs to completion. A failure is logged
     * and leaves encryptedPrefs null, so each later use checks for null first.
     */
    public void init(Context context) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();

        executorService.execute(() -> {
            try {
                MasterKey masterKey = new MasterKey.Builder(context)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build();
                encryptedPrefs = EncryptedSharedPreferences.create(context,
                        "qnap_secure_prefs",
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );

            } catch (Exception ex) {
                DebugLog.log(ex);
            }
        });
        executorService.shutdown();
    }

    /**
     * Reads the whole file with one read call. If fewer bytes arrive or anything throws, it logs
     * and returns an empty array instead of raising.
     */
    private byte[] readFile(File file) {
        try (FileInputStream input = new FileInputStream(file)) {
            int length = (int) file.length();
            byte[] buffer = new byte[length];
            if (input.read(buffer) != length) {
                throw new Exception("File length mismatch");
            }
            return buffer;
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return new byte[0];
    }

    private static final int AES_KEY_SIZE = 256;
    /**
     * Creates a 2048-bit RSA pair under alias settings only when that alias is missing, so an
     * existing pair is reused and its backup file stays readable. PKCS#1 padding is allowed here
     * because both wrap and unwrap below ask for RSA/ECB/PKCS1Padding.
     */
    private void generateRsaKeyIfNeeded() throws Exception
    {
        DebugLog.log("Checking if RSA key exists in AndroidKeyStore");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias("settings"))
        {
            Level0Logger.log("RSA key does not exist, generating new RSA key pair", Level0Logger.LogFormatStyle.TIME_ONLY);
            DebugLog.log("RSA key does not exist, generating new RSA key pair");
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            kpg.initialize(new KeyGenParameterSpec.Builder("settings", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                           .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                                           .setKeySize(2048)
                                           .build());
            kpg.generateKeyPair();
        }
    }

    /**
     * Writes the AES key, wrapped with the RSA public key, to backupFile. The bytes go to a .tmp
     * sibling first, then the old file is deleted and the temp file renamed. A failed delete or
     * rename is only logged and leaves the temp file behind. Any other exception is logged and
     * does not reach the caller.
     */
    private void saveBackupAesKey(SecretKey aesKey, File backupFile)
    {
        try
        {
            DebugLog.log("Saving AES key to backup file: " + backupFile.getAbsolutePath());
            Level0Logger.log("Saving AES key to backup file: " + backupFile.getAbsolutePath(), Level0Logger.LogFormatStyle.TIME_ONLY);
            // Generate a public/private key pair if it doesn't already exist
            generateRsaKeyIfNeeded();
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            PublicKey publicKey = keyStore.getCertificate("settings").getPublicKey();

            Cipher publicCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_RSA + "/ECB/PKCS1Padding");
            publicCipher.init(Cipher.WRAP_MODE, publicKey);

            File aesKeyTmpFile = new File(backupFile.getAbsolutePath() + ".tmp");
            byte[] wrappedKey = publicCipher.wrap(aesKey);
            try (FileOutputStream fos = new FileOutputStream(aesKeyTmpFile)) {
                fos.write(wrappedKey);

                if (backupFile.exists() && !backupFile.delete()) {
                    DebugLog.log("Failed to delete existing file: " + backupFile.getAbsolutePath());
                    Level0Logger.log("Failed to delete existing file: " + backupFile.getAbsolutePath(), Level0Logger.LogFormatStyle.TIME_ONLY);
                }
                if (!aesKeyTmpFile.renameTo(backupFile))
                {
                    DebugLog.log("Failed to move tmp key file to backup file: " + backupFile.getAbsolutePath());
                    Level0Logger.log("Failed to move tmp key file to backup file: " + backupFile.getAbsolutePath(), Level0Logger.LogFormatStyle.TIME_ONLY);
                }
                else
                {
                    DebugLog.log("Backup key saved successfully to: " + backupFile.getAbsolutePath());
                    Level0Logger.log("Backup key saved successfully to: " + backupFile.getAbsolutePath(), Level0Logger.LogFormatStyle.TIME_ONLY);
                }
            }
        }
        catch(Exception e)
        {
            DebugLog.log(e);
            Level0Logger.log(e);
        }
    }

    /**
     * Reverses saveBackupAesKey by unwrapping the file bytes with the private key of alias
     * settings as an AES secret key; returns null on any failure.
     */
    private SecretKey restoreAesKeyFromBackup(File backupFile)
    {
        try
        {
            // Generate a public/private key pair if it doesn't already exist
            generateRsaKeyIfNeeded();

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            PrivateKey privateKey = (PrivateKey) keyStore.getKey("settings", null);
            Cipher privateCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_RSA + "/ECB/PKCS1Padding");
            privateCipher.init(Cipher.UNWRAP_MODE, privateKey);

            return (SecretKey) privateCipher.unwrap(readFile(backupFile), KeyProperties.KEY_ALGORITHM_AES, Cipher.SECRET_KEY);
        }
        catch(Exception e)
        {
            DebugLog.log(e);
        }
        return null;
    }

    /**
     * Appends a block with time, device, Android version and app version to a history string in
     * ordinary app preferences. A non-empty earlier history means this ran before, so the repeat
     * is flagged in the logs. On first use previousInfo is empty, so the merged text starts with a
     * line break.
     */
    private void logCreatedInfo(Context context)
    {
        String previousInfo;
        SharedPreferences pref = context.getSharedPreferences("qnap_authenticator_preferences", Context.MODE_PRIVATE);
        previousInfo = pref.getString("otp_rsa_key_create_info", "");
        if (!TextUtils.isEmpty(previousInfo))
        {
            DebugLog.log("AES Key was created before, but why it is created again? ");
            Level0Logger.log("AES Key was created before, but why it is created again? ", Level0Logger.LogFormatStyle.TIME_ONLY);
        }

        String newInfo = "[AES Key generated]\nCreate time: " + new Date() + "\nPhone: " + Build.MANUFACTURER + " " + Build.MODEL + "\nAndroid version: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")" + "\nApp Version: " + "1.3.7.1109" + "\n";
        String mergedInfo = previousInfo + "\n" + newInfo;
        pref.edit().putString("otp_rsa_key_create_info", mergedInfo).apply();
        DebugLog.log(mergedInfo);
        Level0Logger.log(mergedInfo, Level0Logger.LogFormatStyle.TIME_ONLY);
    }

    /**
     * Returns the AES key, or null if generating a new one fails. First the key is decoded from
     * the encrypted preferences, and a decode error falls through. Next, if the backup file exists
     * and unwraps, it is copied back into the preferences and returned. Otherwise everything is
     * wiped and a new key is made, so an unreadable backup file is deleted and data encrypted
     * under the old key no longer matches the returned key.
     */
    public SecretKey getOrCreateAesKeyWithBackup(Context context)
    {
        File backupKeyFile = new File(context.getFilesDir(), "qnap_magic_otp_key");

        if(encryptedPrefs != null)
        {
            String existingKeyEncoded = encryptedPrefs.getString("qnap_aes_key_base64", null);
            if (existingKeyEncoded != null)
            {
                try
                {
                    byte[] encodedKey = Base64.decode(existingKeyEncoded, Base64.DEFAULT);
                    return new SecretKeySpec(encodedKey, "AES");
                }
                catch(Exception e)
                {
                    Level0Logger.log(e);
                    DebugLog.log(e);
                }
            }
        }

        // step 0: Didn't find AES key in encrypted preferences
        // step 1: Check if backup file exists - if so, restore the AES key.
        Level0Logger.log("AES key not found in EncryptedSharedPreferences, trying backup file...", Level0Logger.LogFormatStyle.TIME_ONLY);
        DebugLog.log("AES key not found in EncryptedSharedPreferences, trying backup file...");
        if (backupKeyFile.exists())
        {
            SecretKey restoredKey = restoreAesKeyFromBackup(backupKeyFile);
            if (restoredKey != null)
            {
                // Save to encrypted preferences
                if (encryptedPrefs != null)
                {
                    // Writing the restored key back lets the next call return from the
                    // preferences; logCreatedInfo records this restore in the creation history
                    // too.
                    encryptedPrefs.edit().putString("qnap_aes_key_base64", Base64.encodeToString(restoredKey.getEncoded(), Base64.DEFAULT)).apply();
                    Level0Logger.log("Recovered AES key from backup file and saved to EncryptedSharedPreferences", Level0Logger.LogFormatStyle.TIME_ONLY);
                    DebugLog.log("Recovered AES key from backup file and saved to EncryptedSharedPreferences");
                    logCreatedInfo(context);
                }
                else
                {
                    Level0Logger.log("Recovered AES key from backup file but encryptedPrefs is null", Level0Logger.LogFormatStyle.TIME_ONLY);
                    DebugLog.log("Recovered AES key from backup file but encryptedPrefs is null");
                }

                return restoredKey;
            }
        }

        // step 2: If neither exists, generate a new AES key
        try
        {
            // step 2.1: wipe out all keys first
            wipeKeys(context);

            // step 2.2: gen AES key
            DebugLog.log("Generating new AES key for OTP");
            Level0Logger.log("Generating new AES key for OTP", Level0Logger.LogFormatStyle.TIME_ONLY);
            // The wipe above removed the RSA alias, so saveBackupAesKey generates a fresh pair for
            // the new backup file. It also cleared every entry in the encrypted preferences, not
            // only the AES key.
            KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
            keyGen.init(AES_KEY_SIZE);
            SecretKey newAesKey = keyGen.generateKey();

            // With the preferences not yet open, the new key is kept only in the backup file; if
            // that save also fails, the returned key is not stored and a later call will create
            // another.
            if (encryptedPrefs != null)
            {
                encryptedPrefs.edit().putString("qnap_aes_key_base64", Base64.encodeToString(newAesKey.getEncoded(), Base64.DEFAULT)).apply();
            }
            saveBackupAesKey(newAesKey, backupKeyFile);
            logCreatedInfo(context);
            return newAesKey;
        }
        catch(Exception e)
        {
            DebugLog.log(e);
        }
        return null;
    }

    /**
     * Clears every entry of the encrypted preferences (apply writes in the background), deletes
     * the backup file, then deletes the RSA alias. An exception skips the remaining steps and is
     * only logged, e.g. a KeyStore load failure leaves the alias after the first two steps have
     * run.
     */
    public void wipeKeys(Context context)
    {
        Level0Logger.log("Wipe all RSA key & AES key/file", Level0Logger.LogFormatStyle.TIME_ONLY);
        DebugLog.log("Wipe all RSA key & AES key/file");
        try
        {
            // Wipe out EncryptedSharedPreferences
            if (encryptedPrefs != null)
            {
                encryptedPrefs.edit().clear().apply();
                Level0Logger.log("EncryptedSharedPreferences of AES key is cleared", Level0Logger.LogFormatStyle.TIME_ONLY);
                DebugLog.log("EncryptedSharedPreferences of AES key is cleared");
            }

            File encFile = new File(context.getFilesDir(), "qnap_magic_otp_key");
            if (encFile.exists())
            {
                boolean del = encFile.delete();
                Level0Logger.log("Encryption key file deleted: " + del, Level0Logger.LogFormatStyle.TIME_ONLY);
                DebugLog.log("Encryption key file deleted: " + del);
            }

            // Remove the key from KeyStore
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias("settings"))
            {
                keyStore.deleteEntry("settings");
                Level0Logger.log("keyStore deleted", Level0Logger.LogFormatStyle.TIME_ONLY);
                DebugLog.log("keyStore deleted");
            }
        }
        catch(Exception e)
        {
            DebugLog.log(e);
        }
    }
}
