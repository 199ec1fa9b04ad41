/*
 * Declares the Room database, with CommentReaction as its one entity at schema version 2, and
 * exposes two DAOs. Its companion holds a 1-to-2 migration that creates the CommentReaction table,
 * reached through a public getter.
 */
package net.evlaro.android.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import net.evlaro.android.data.CommentReactionDao
import net.evlaro.android.model.CommentReaction

@Database(entities = [CommentReaction::class], version = 2)
abstract class AppDatabase : RoomDatabase() {
    abstract fun getReactionDao(): CommentReactionDao

    abstract fun getTooltipDao(): TooltipDao

    companion object {
        private val migration1To2: Migration = object :
            Migration(
                1,
                2
            ) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // IF NOT EXISTS lets this statement run without error on a database that already
                // has the table.
                database.execSQL("CREATE TABLE IF NOT EXISTS `CommentReaction` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `iconAction` TEXT NOT NULL, `iconCount` TEXT NOT NULL, `tintColor` TEXT NOT NULL, PRIMARY KEY(`id`))")
            }
        }
        /**
         * Public getter over the private migration object.
         */
        val migration: Migration
            get() = migration1To2
    }
}
