// Stand-in for the maker's library class QCP_CustomerPortal (not available): written from its callers.
package com.lanmetro.customerportallibrary.support;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.Locale;

/**
 * Opens the maker's customer support page in the browser:
 * https://www.vendor.example/go/support?type={link type}&style={style}&lang={language}.
 */
public class QCP_CustomerPortal {
    private static final String SUPPORT_URL = "https://www.vendor.example/go/support";
    private final int mLinkType;
    private QCP_DefineValue.SupportStyle mStyle = QCP_DefineValue.SupportStyle.STYLE_2;

    public QCP_CustomerPortal(int linkType) {
        mLinkType = linkType;
    }

    public void setSupportStyleVersion(QCP_DefineValue.SupportStyle style) {
        mStyle = style;
    }

    public void start(Context context) {
        Uri uri = Uri.parse(SUPPORT_URL).buildUpon()
                .appendQueryParameter("type", Integer.toString(mLinkType))
                .appendQueryParameter("style", mStyle.name().toLowerCase(Locale.ROOT))
                .appendQueryParameter("lang", Locale.getDefault().toLanguageTag())
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, uri.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
