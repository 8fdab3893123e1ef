/*
 * Tells the shared contact-us activity to show this app's ContactUsFragment and offers an explicit
 * Intent factory for opening it.
 */
package com.zendavel.qnapauthenticator.about;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.about.QBU_ContactUsActivity;

public class ContactUsActivity extends QBU_ContactUsActivity {
    @Override
    protected Fragment getContactUsFragment(){
        return new ContactUsFragment();
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, ContactUsActivity.class);
    }
}
