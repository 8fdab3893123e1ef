// Stand-in for the maker's library class QCL_CloudInfo (not available): written from its callers.
package com.lanmetro.common.library.login;

/**
 * What a cloud request is made for: the cloud site (empty: the default site), the QID and its
 * access token (empty: the token stored for the QID).
 */
public class QCL_CloudInfo {
    private final String siteUrl;
    private final String qid;
    private final String accessToken;

    public QCL_CloudInfo(String siteUrl, String qid, String accessToken) {
        this.siteUrl = siteUrl == null ? "" : siteUrl;
        this.qid = qid == null ? "" : qid;
        this.accessToken = accessToken == null ? "" : accessToken;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public String getQid() {
        return qid;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
