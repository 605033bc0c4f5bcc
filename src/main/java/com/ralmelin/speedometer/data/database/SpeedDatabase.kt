/*
 * Room database whose only table holds TripEntity rows, built lazily as one per-process instance
 * that also hands out TripDao.
 */
package com.ralmelin.speedometer.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.ralmelin.speedometer.data.model.TripEntity

@Database(entities = [TripEntity::class], version = 1, exportSchema = false)
abstract class SpeedDatabase : RoomDatabase() {
    abstract fun tripDao(): TripDao

    companion object {
        @Volatile
        private var instance: SpeedDatabase? = null

        // One database per process, shared by every view model.
        fun getInstance(context: Context): SpeedDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, SpeedDatabase::class.java, "speed_db")
                .build().also { instance = it }
        }
    }
}
