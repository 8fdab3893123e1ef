/*
 * Room DAO over the QCloudAccount table, with blocking and suspend variants of count, save and
 * delete. The blocking variants must run off the main thread, because Room rejects main-thread
 * queries by default.
 */
package com.zendavel.qnapauthenticator.repository.qcloud

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface QCloudAccountDao {
    /**
     * Returns null when no row has this uid.
     */
    @Query("SELECT * FROM ${QCloudAccount.TABLE_NAME} WHERE uid = :uid LIMIT 1")
    fun getAccount(uid: String): QCloudAccount?

    @Query("SELECT * FROM ${QCloudAccount.TABLE_NAME} ORDER BY modifyTime DESC")
    fun getAccountList(): List<QCloudAccount>

    @Query("SELECT count(*) FROM ${QCloudAccount.TABLE_NAME}")
    fun getCount(): Int

    @Query("SELECT count(*) FROM ${QCloudAccount.TABLE_NAME}")
    suspend fun getCountSuspend(): Int

    /**
     * REPLACE means saving an account whose uid already exists overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveAccount(account: QCloudAccount)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveAccountSuspend(account: QCloudAccount)

    @Query("DELETE FROM ${QCloudAccount.TABLE_NAME} WHERE uid = :uid")
    fun delete(uid: String)

    @Query("DELETE FROM ${QCloudAccount.TABLE_NAME} WHERE uid = :uid")
    suspend fun deleteSuspend(uid: String)
}
