package net.evlaro.android.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import net.evlaro.android.model.CommentReaction

/**
 * Reads and stores the comment reactions kept in the CommentReaction table; a reaction stored
 * again under the same id replaces the earlier row.
 */
@Dao
interface CommentReactionDao {
    @Query("SELECT * FROM CommentReaction")
    fun getAll(): List<CommentReaction>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(reactions: List<CommentReaction>)
}
