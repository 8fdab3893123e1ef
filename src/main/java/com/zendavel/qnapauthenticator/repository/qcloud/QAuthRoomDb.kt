/*
 * Room database holding the QCloudAccount table, served as one shared instance through invoke. At
 * version 2 with destructive fallback, any schema change that lacks a migration drops the stored
 * accounts instead of failing.
 */
package com.zendavel.qnapauthenticator.repository.qcloud

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.zendavel.qnapauthenticator.common.TimestampConverter

@Database(entities = [QCloudAccount::class], version = 2, exportSchema = false)
@TypeConverters(TimestampConverter::class)
abstract class QAuthRoomDb : RoomDatabase() {
    companion object {
        private val LOCK = Any()
        const val databaseName = "QAuthRoomDatabase"
        @Volatile
        private var db: QAuthRoomDb? = null

        operator fun invoke(context: Context): QAuthRoomDb =
            db ?: synchronized(LOCK) {
                db ?: buildDatabase(context).also { db = it }
            }

        private fun buildDatabase(context: Context): QAuthRoomDb =
            Room.databaseBuilder(context, QAuthRoomDb::class.java, databaseName)
                .fallbackToDestructiveMigration().build()
    }

    abstract fun qCloudAccounts(): QCloudAccountDao
}
