/*
 * Builds help, FAQ and registration page addresses as plain strings. Most of them end with a
 * language code from QCL_HelperUtil.getLanguageString. The FAQ-style links pass true to that
 * helper, while getQidLearnMoreUrl and getAppHelpUrl call it with no argument. getIcpLink returns
 * a fixed address.
 */
package com.lanmetro.common.library.util

import android.content.Context
import android.text.TextUtils

object QCL_UrlHelper {
    @JvmStatic
    fun getQidLearnMoreUrl(ctx: Context): String {
        return "https://www.vendor.example/go/how-to/tutorial/con_show.php?cid=81&lang=" + QCL_HelperUtil.getLanguageString()
    }

    @JvmStatic
    fun getAppFAQLink(appName: String): String {
        // When appName is empty, the whole tags parameter is left out, so "" gives
        // "...search?source=FAQ&mode=mobile-app&lang=...".
        return "https://www.vendor.example/go/how-to/search?source=FAQ${if(!TextUtils.isEmpty(appName)) "&tags=$appName" else ""}&mode=mobile-app&lang=${QCL_HelperUtil.getLanguageString(true)}"
    }

    @JvmStatic
    fun getAppHelpUrl(appName: String, version: String): String {
        // appName becomes a path segment and version a query value, both inserted exactly as
        // given.
        return "https://www.vendor.example/go/docs/application/$appName?version=$version&lang=${QCL_HelperUtil.getLanguageString()}"
    }

    @JvmStatic
    fun getIcpLink(): String {
        return "https://beian.miit.gov.cn/"
    }

    fun getBiometricAuthLoginWhatsNewsLink(): String {
        return "https://www.vendor.example/go/how-to/faq/con_show.php?cid=3364&mode=mobile-app&lang=${QCL_HelperUtil.getLanguageString(true)}"
    }

    fun getQidBiometricLoginFAQLink(): String {
        return "https://www.vendor.example/go/how-to/faq/con_show.php?cid=3363&mode=mobile-app&lang=${QCL_HelperUtil.getLanguageString(true)}"
    }

    @JvmStatic
    fun getWeChatLinkFAQLink(): String {
        return "https://www.vendor.example/go/how-to/faq/con_show.php?cid=3696&mode=mobile-app&lang=${QCL_HelperUtil.getLanguageString(true)}"
    }
}
