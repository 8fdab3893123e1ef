// Stand-in for the maker's library class QHL_CustomerPortal (not available): written from its callers.
package com.zendavel.helpdesk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.Locale;

/**
 * Opens the help desk page in the browser: https://www.vendor.example/go/helpdesk?page={page type}
 * &lang={language}. Subclasses may add extras to the intent in createIntentWithData.
 */
public class QHL_CustomerPortal {
    private static final String HELPDESK_URL = "https://www.vendor.example/go/helpdesk";
    private final int mPageType;

    public QHL_CustomerPortal(int pageType) {
        mPageType = pageType;
    }

    protected Intent createIntentWithData() {
        Uri uri = Uri.parse(HELPDESK_URL).buildUpon()
                .appendQueryParameter("page", Integer.toString(mPageType))
                .appendQueryParameter("lang", Locale.getDefault().toLanguageTag())
                .build();
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    public void start(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = createIntentWithData();
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, String.valueOf(intent.getData()), Toast.LENGTH_LONG).show();
        }
    }
}
