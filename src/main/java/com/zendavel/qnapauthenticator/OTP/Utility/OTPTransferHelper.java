/*
 * Builds QR-code export pages of OTP accounts and parses a decrypted page back. entryToJsonString
 * turns each account into a JSON string. generateQrCodeList groups those strings into pages of up
 * to five and gives every page the same random four-character transfer ID plus page counters. It
 * then AES-encrypts each page with a key derived from the caller's code and a per-page salt, and
 * renders it as a QR bitmap. convertToExportQrCodeData reads one page's plaintext JSON into an
 * ExportQrCodeData carrying the counters, transfer ID and rebuilt OTPEntry objects.
 */
package com.zendavel.qnapauthenticator.OTP.Utility;

import android.graphics.Bitmap;
import android.util.Base64;

import com.google.common.io.BaseEncoding;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.zendavel.qnapauthenticator.OTP.Data.OTPEntry;
import com.lanmetro.common.library.util.QCL_AesEncryptionDecryption;
import com.lanmetro.debugtools.DebugLog;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OTPTransferHelper
{
    public static final String KEY_MIGRATE_CODE = "migrate_code";
    public static final String KEY_SEL_ACCOUNT_LIST = "sel_account_list";

    /**
     * JSON field names shared by the page writer and the parser below; renaming one breaks reading
     * pages written with the other spelling.
     */
    private final String KEY_ACCOUNT = "account";
    private final String KEY_NAME = "name";
    private final String KEY_SECRET = "secretKey";
    private final String KEY_TYPE = "type";
    private final String KEY_CURRENT_PAGE = "CurrentPage";
    private final String KEY_ITEMS = "Items";
    private final String KEY_PAGE_ITEMS = "PageItems";
    private final String KEY_TOTAL_PAGES = "TotalPages";
    private final String KEY_TOTAL_ITEMS = "TotalItems";
    private final String KEY_TRANSFER_ID = "TransferID";

    /**
     * Page size for generateQrCodeList and the divisor of its page count.
     */
    public static final short MAX_ACCOUNT_NUM_IN_PAGE = 5;

    /**
     * Returns one account as a JSON object string, or an empty string for a null entry. The secret
     * bytes are written as Base32, and the type is the thumbnail enum name with underscores turned
     * into spaces, e.g. A_B becomes "A B". If a step throws, the exception is printed and the
     * object is returned with only the fields already put.
     */
    public String entryToJsonString(OTPEntry entry)
    {
        if(entry == null)
            return "";

        JSONObject obj = new JSONObject();
        try {
            obj.put(KEY_ACCOUNT, entry.getLabel());
            obj.put(KEY_NAME, entry.getIssuer());
            String secret = BaseEncoding.base32().encode(entry.getSecret());
            obj.put(KEY_SECRET, secret);
            String type = entry.getThumbnail().name();
            type = type.replace("_", " ");
            obj.put(KEY_TYPE, type);
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return obj.toString();
    }

    /*
        Page json format :
        {
            Items: [
                {account: account1,  name: name1, secretKey: key1, type: type1},
                            .
                            .
                            .
                {account: account5,  name: name5, secretKey: key5, type: type5},
            ],
            PageItems: 5, / account number in this page, up to 5 /
            CurrentPage: 1,
            TotalPages: 4, /page number/
            TotalItems: 20, /total account number/
            TransferID: dkjk /random id shared by all pages/
        }
     */

    public List<Bitmap> generateQrCodeList(ArrayList<String> entryJsonStringList, String randomCode)
    {
        List<Bitmap> bitmapList = new ArrayList<>();
        int totalItems = entryJsonStringList.size();
        // Ceiling division: 12 entries give 12/5 = 2 with remainder 2, so 3 pages holding 5, 5 and
        // 2 items. Zero entries give zero pages and an empty result list.
        int totalPages = totalItems/ MAX_ACCOUNT_NUM_IN_PAGE;
        if(totalItems%MAX_ACCOUNT_NUM_IN_PAGE > 0)
            totalPages++;
        int currentPage = 1;
        // Drawn once per call, so every page of this export carries the same TransferID.
        String transID = makeRandomPwd(4);
        for(int i=0; i<totalItems; i+=MAX_ACCOUNT_NUM_IN_PAGE)
        {
            JSONObject pageObj = new JSONObject();
            try {
                pageObj.put(KEY_CURRENT_PAGE, currentPage);

                JSONArray itemArray = new JSONArray();
                // Takes entries i to i+4, stopping early on the last, shorter page.
                for(int k=i; k<i+MAX_ACCOUNT_NUM_IN_PAGE; k++)
                {
                    if(k >= totalItems)
                        break;
                    String jsonString = entryJsonStringList.get(k);
                    // Each string must be valid JSON as produced by entryToJsonString; an empty or
                    // unparsable one raises JSONException, which is rethrown unchecked and aborts
                    // the whole list.
                    JSONObject jObj = new JSONObject(jsonString);
                    itemArray.put(jObj);
                }

                pageObj.put(KEY_ITEMS, itemArray);
                pageObj.put(KEY_PAGE_ITEMS, itemArray.length());
                pageObj.put(KEY_TOTAL_PAGES, totalPages);
                pageObj.put(KEY_TOTAL_ITEMS, totalItems);
                pageObj.put(KEY_TRANSFER_ID, transID);
            }catch (JSONException ex)
            {
                throw new RuntimeException(ex);
            }


            String contents = pageObj.toString();
            String encryptStr = "";
            try {
                // A fresh 12-character salt per page, so each page gets its own key derived from
                // randomCode followed by the salt.
                String salt = makeRandomPwd(12);
                SecretKeySpec aesKey = QCL_AesEncryptionDecryption.generateSecretKeySpec(randomCode+salt);
                String iv = "0000000000000000";
                AlgorithmParameterSpec ivSpec = QCL_AesEncryptionDecryption.generateAlgorithmParameterSpec(iv);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, aesKey, ivSpec);
                byte[] encryptedBytes = cipher.doFinal(contents.getBytes(StandardCharsets.UTF_8));
                // Base64.DEFAULT inserts line breaks; they are stripped so the payload is one
                // continuous string.
                encryptStr = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
                encryptStr = encryptStr.replace("\n", "").replace("\r", "");
                // the salt is sent in plain text ahead of the cipher text
                encryptStr = "qnapauthenticator://Export/?"+salt+encryptStr;
            }catch(Exception ex)
            {
                // After an encryption error encryptStr is still empty and is passed on to
                // generateQrCodeImage for this page.
                DebugLog.log(ex);
            }

            // Every page is rendered at 2048 by 2048 pixels, and a null bitmap from a failed
            // encode is added as is.
            Bitmap bmp = generateQrCodeImage(encryptStr, 2048);
            bitmapList.add(bmp);
            currentPage ++;
        }

        return bitmapList;
    }

    /**
     * Expects one page's plaintext JSON. Missing counters read as 0 and a missing TransferID as
     * empty through the opt getters. A missing or malformed Items array throws, as does any other
     * failure; either way the caller gets a fresh, empty ExportQrCodeData and entries parsed
     * before the failure are dropped.
     */
    public ExportQrCodeData convertToExportQrCodeData(String decryptData)
    {
        try {
            ExportQrCodeData qrData = new ExportQrCodeData();
            JSONObject jObj = new JSONObject(decryptData);
            qrData.currentPage = jObj.optInt(KEY_CURRENT_PAGE);
            qrData.pageItems = jObj.optInt(KEY_PAGE_ITEMS);
            qrData.totalPages = jObj.optInt(KEY_TOTAL_PAGES);
            qrData.totalItems = jObj.optInt(KEY_TOTAL_ITEMS);
            qrData.transferId = jObj.optString(KEY_TRANSFER_ID);

            JSONArray jsonArray = jObj.getJSONArray(KEY_ITEMS);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject objInArray = jsonArray.getJSONObject(i);
                String account = objInArray.optString(KEY_ACCOUNT);
                String type = objInArray.optString(KEY_TYPE);
                String secret = objInArray.optString(KEY_SECRET);
                String name = objInArray.optString(KEY_NAME);

                // Secret and type are passed in the text form the page carries, Base32 and the
                // spaced type name.
                OTPEntry tmpEntry = new OTPEntry(secret, type, account);
                tmpEntry.setIssuer(name, false);
                qrData.otpEntryList.add(tmpEntry);
            }

            return qrData;
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return new ExportQrCodeData();
    }

    /**
     * Result of parsing one page; as a non-static inner class it can only be created through an
     * OTPTransferHelper instance. The zero counters and empty ID set here are also what a failed
     * parse returns.
     */
    public class ExportQrCodeData
    {
        public String transferId;
        public int currentPage;
        public int pageItems;
        public int totalPages;
        public int totalItems;
        public ArrayList<OTPEntry> otpEntryList;

        public ExportQrCodeData()
        {
            transferId = "";
            currentPage = 0;
            pageItems = 0;
            totalPages = 0;
            totalItems = 0;
            otpEntryList = new ArrayList<>();
        }
    }

    /**
     * Builds strLen characters, each picked uniformly by SecureRandom from a 64-character
     * alphabet; used for the 4-character transfer ID and the 12-character salt.
     */
    private String makeRandomPwd(int strLen) {
        char[] input = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890/=".toCharArray();

        StringBuilder sb = new StringBuilder();
        SecureRandom r = new SecureRandom();

        for (int i = 0; i < strLen; i++) {
            char c = input[r.nextInt(input.length)];
            sb.append(c);
        }

        return sb.toString();
    }

    /**
     * Encodes contents as a square QR bitmap, qrCodeSize pixels per side, with the lowest
     * error-correction level, which leaves the most room for data, and a 2-module quiet zone.
     * Returns null if ZXing throws WriterException.
     */
    private Bitmap generateQrCodeImage(String contents, int qrCodeSize)
    {
        Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L.toString());
        hints.put(EncodeHintType.MARGIN, "2");
        QRCodeWriter codeWriter = new QRCodeWriter();
        try {
            BitMatrix bitMatrix = codeWriter.encode(contents, BarcodeFormat.QR_CODE, qrCodeSize, qrCodeSize, hints);
            BarcodeEncoder encoder = new BarcodeEncoder();
            return encoder.createBitmap(bitMatrix);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }
}
