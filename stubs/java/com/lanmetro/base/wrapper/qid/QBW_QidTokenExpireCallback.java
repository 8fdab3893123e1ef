// Stand-in for the maker's library class QBW_QidTokenExpireCallback (not available): written from its callers.
package com.lanmetro.base.wrapper.qid;

/** What QBW_QidHelper.refreshCloudDevice tells its caller about a QID it could not refresh. */
public interface QBW_QidTokenExpireCallback {
    /** The QID's sign-in expired and the user chose to sign in again. */
    void onQidSignIn(String qid);

    /** The QID is no longer stored (signed out elsewhere). */
    void onRemoveQid();
}
