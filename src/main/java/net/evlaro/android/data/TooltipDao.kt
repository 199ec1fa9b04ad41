package net.evlaro.android.data

import androidx.room.Dao

/**
 * DAO over the tooltips table that AppDatabase exposes as getTooltipDao.
 */
@Dao
interface TooltipDao
