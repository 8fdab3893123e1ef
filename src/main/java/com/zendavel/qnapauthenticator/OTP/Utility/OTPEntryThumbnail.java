/*
 * Picks one of a fixed set of bundled icons for a name string and renders it as a Bitmap. Each
 * EntryThumbnails constant pairs a drawable resource id with an asset type. The two static lookups
 * find a constant either by exact name or by a whole-word match inside free text.
 * getThumbnailGraphic turns the chosen constant into a Bitmap, drawing vector drawables onto a
 * canvas and decoding bitmap resources directly, and falls back to the default icon on any error.
 */
package com.zendavel.qnapauthenticator.OTP.Utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;

import com.zendavel.qnapauthenticator.R;

import java.util.regex.Pattern;

public class OTPEntryThumbnail {

    /**
     * Declaration order matters for valueOfFuzzy, which returns the first constant that matches. A
     * text that contains a shorter name as a whole word therefore resolves to that constant even
     * when a longer constant starting with the same word also fits.
     */
    public enum EntryThumbnails{
        Unknown(R.drawable.ic_icon_account_otp_default),
        Adobe(R.drawable.ic_icon_otp_brand_1_adobe),
        Amazon(R.drawable.ic_icon_otp_brand_2_amazon),
        AmazonWebServices(R.drawable.ic_icon_otp_brand_3_amazon_webservies),
        Apple(R.drawable.ic_icon_otp_brand_4_apple),
        Atlassian(R.drawable.ic_icon_otp_brand_5_atlassian),
        Cisco(R.drawable.ic_icon_otp_brand_6_cisco),
        DocuSign(R.drawable.ic_icon_otp_brand_7_docusign),
        Dropbox(R.drawable.ic_icon_otp_brand_8_dropbox),
        Facebook(R.drawable.ic_icon_otp_brand_9_facebook),
        FidelityInvestments(R.drawable.thumb_fidelity_investments),
        Figma(R.drawable.ic_icon_otp_brand_10_figma),
        GitLab(R.drawable.ic_icon_otp_brand_11_gitlab),
        Google(R.drawable.ic_icon_otp_brand_12_google),
        JetBrains(R.drawable.ic_icon_otp_brand_13_jetbrain),
        LinkedIn(R.drawable.ic_icon_otp_brand_14_linkedin),
        Microsoft(R.drawable.ic_icon_otp_brand_15_microsoft),
        MicrosoftTeams(R.drawable.ic_icon_otp_brand_16_msteams, AssetType.Vector),
        PayPal(R.drawable.ic_icon_otp_brand_16_paypal),
        Pluralsight(R.drawable.ic_icon_otp_brand_17_pluralaight),
        QNAP(R.drawable.ic_icon_account_otp_qnap_ac),
        QNAPAccount(R.drawable.ic_icon_account_otp_qnap_ac),
        QNAP_QTS(R.drawable.ic_icon_account_otp_qts),
        QNAP_QBS(R.drawable.icon_account_otp_qbs),
        SAP(R.drawable.ic_icon_otp_brand_19_sap),
        TeamViewer(R.drawable.ic_icon_otp_brand_21_teamviewer),
        Zendesk(R.drawable.ic_icon_otp_brand_21_zendesk),
        Zoho(R.drawable.ic_icon_otp_brand_22_zoho),
        Zoom(R.drawable.ic_icon_otp_brand_23_zoom);

        private final int resource;
        private final AssetType assetType;

        EntryThumbnails(int resource, AssetType assetType)
        {
            this.resource = resource;
            this.assetType = assetType;
        }

        /**
         * Defaults to Vector. Every constant here ends up Vector, so none of them takes the
         * decodeResource branch of getThumbnailGraphic.
         */
        EntryThumbnails(int resource)
        {
            this.resource = resource;
            this.assetType = AssetType.Vector;
        }

        public static EntryThumbnails valueOfIgnoreCase(String s)
        {
            // Only spaces are stripped before a case-insensitive exact name match, so "un known"
            // becomes "unknown" and matches Unknown. Underscores in names must be typed, and no
            // match throws IllegalArgumentException.
            s = s.replace(" ", "");
            for (EntryThumbnails value : EntryThumbnails.values())
                if (value.name().equalsIgnoreCase(s))
                    return value;
            throw new IllegalArgumentException();
        }

        public static EntryThumbnails valueOfFuzzy(String s)
        {
            for (EntryThumbnails value : EntryThumbnails.values())
                if (Pattern.compile("\\b" + Pattern.quote(value.name()) + "\\b", Pattern.CASE_INSENSITIVE).matcher(s).find())
                    return value;
            throw new IllegalArgumentException();
        }

        public int getResource() {
            return resource;
        }

        public AssetType getAssetType() {
            return assetType;
        }
    }

    private enum AssetType
    {
        Bitmap,
        Vector
    }

    public static Bitmap getThumbnailGraphic(Context context, String issuer, String label, int size, EntryThumbnails thumb) {
        Bitmap bitmap;
        // A process-wide AppCompat setting that lets vector drawables load from resources on older
        // platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        try {
            if (thumb.getAssetType() == AssetType.Vector) {
                Drawable drawable = AppCompatResources.getDrawable(context, thumb.getResource());
                // The bitmap takes the drawable's minimum width and height, and setBounds uses the
                // same box so the drawing fills it. A zero minimum size makes createBitmap throw,
                // which is handled by the fallback below.
                bitmap = Bitmap.createBitmap(drawable.getMinimumWidth(), drawable.getMinimumHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                drawable.draw(canvas);
            } else {
                bitmap = BitmapFactory.decodeResource(context.getResources(), thumb.getResource());
            }

        }catch (Exception e) {
            e.printStackTrace();
            // Any failure here, such as a missing resource or a zero-size drawable, falls back to
            // decoding the default account icon.
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_icon_account_otp_default);
        }
        return bitmap;
    }
}
