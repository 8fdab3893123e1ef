/*
 * Room entity for one account keyed by uid that also implements BoundAccount so account lists can
 * show it. The update methods copy qid and the creation time from a QCloudEvent and stamp
 * modifyTime, which the DAO list query sorts by. Equality and hashing depend on uid alone.
 */
package com.zendavel.qnapauthenticator.repository.qcloud

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.zendavel.qnapauthenticator.boundaccount.Data.BoundAccount
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudEvent
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudResult
import java.util.Date

@Entity(tableName = QCloudAccount.TABLE_NAME)
data class QCloudAccount(
    @PrimaryKey
    val uid: String = "",
    var qid: String = "",
    val issuer: String = "",
    var regId: String = "",
    var regKey: String = "",
    val site: QCloudEvent.Site = QCloudEvent.Site.Global,
    var createTime: Date = Date(),
    var modifyTime: Date = Date()
) : BoundAccount {

    var tempToken = ""
    var crtErrorCode = QCloudResult.CODE_DEFAULT_ERROR

    /**
     * Set from issuer when the object is built, and free to differ from it afterwards.
     */
    var label = issuer

    override fun getAccountListId(): String = uid

    override fun getAccountLabel(): String = label

    override fun getAccountUserName(): String = qid

    override fun isAccountLoading(): Boolean = false

    fun update(event: QCloudEvent) {
        qid = event.qid
        createTime = event.createAt
        modifyTime = Date()
    }

    fun update(event: QCloudEvent, regId: String, regKey: String) {
        this.regId = regId
        this.regKey = regKey
        this.update(event)
    }

    override fun equals(other: Any?): Boolean {
        // Arguments that are not a QCloudAccount fall back to identity comparison. Two accounts
        // with the same uid are equal even when their other fields differ, which keeps this
        // consistent with hashCode.
        var isEquals = super.equals(other)

        if (other is QCloudAccount) {
            isEquals = other.uid == uid
        }

        return isEquals
    }

    override fun hashCode(): Int {
        return uid.hashCode()
    }

    companion object {
        const val TABLE_NAME = "QCloudAccount_Info"
    }
}
