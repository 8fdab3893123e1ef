/*
 * Read-only view of a listed account: id, label, user name and loading flag.
 */
package com.zendavel.qnapauthenticator.boundaccount.Data

interface BoundAccount {
    fun getAccountListId(): String
    fun getAccountLabel(): String
    fun getAccountUserName(): String
    fun isAccountLoading(): Boolean
}
