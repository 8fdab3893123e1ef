package com.zendavel.qnapauthenticator.boundaccount.Data

/**
 * Read-only account fields; none of the four may be null.
 */
interface BoundAccount {
    val accountListId: String
    val accountLabel: String
    val accountUserName: String
    val isAccountLoading: Boolean
}
