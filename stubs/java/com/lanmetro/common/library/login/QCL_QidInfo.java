// Stand-in for the maker's library class QCL_QidInfo (not available): written from its callers.
package com.lanmetro.common.library.login;

import android.text.TextUtils;

/** One signed-in cloud ID (QID) with its contact details and tokens. */
public class QCL_QidInfo {
    private String qid = "";
    private String qidEmail = "";
    private String qidPhone = "";
    private String qidDisplayName = "";
    private String qidUserId = "";
    private String accessToken = "";
    private String refreshToken = "";

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    public String getQid() {
        return qid;
    }

    public void setQid(String qid) {
        this.qid = nonNull(qid);
    }

    public String getQidEmail() {
        return qidEmail;
    }

    public void setQidEmail(String qidEmail) {
        this.qidEmail = nonNull(qidEmail);
    }

    public String getQidPhone() {
        return qidPhone;
    }

    public void setQidPhone(String qidPhone) {
        this.qidPhone = nonNull(qidPhone);
    }

    public String getQidDisplayName() {
        return qidDisplayName;
    }

    public void setQidDisplayName(String qidDisplayName) {
        this.qidDisplayName = nonNull(qidDisplayName);
    }

    public void setQidUserId(String qidUserId) {
        this.qidUserId = nonNull(qidUserId);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = nonNull(accessToken);
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = nonNull(refreshToken);
    }

    /** The name to show: display name, else e-mail, else phone, else the QID itself. */
    public String toNickName() {
        if (!TextUtils.isEmpty(qidDisplayName)) {
            return qidDisplayName;
        }
        if (!TextUtils.isEmpty(qidEmail)) {
            return qidEmail;
        }
        if (!TextUtils.isEmpty(qidPhone)) {
            return qidPhone;
        }
        return qid;
    }
}
