/*
 * Keeps the Room database for TooltipDao, which declares no queries.
 */
package net.evlaro.android.data;

import androidx.room.RoomDatabase;

public final class TooltipDao_Impl implements TooltipDao {
    private final RoomDatabase __db;

    public TooltipDao_Impl(RoomDatabase __db) {
        this.__db = __db;
    }
}
