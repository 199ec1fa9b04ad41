/*
 * Runs the two CommentReaction queries on the given Room database: insertAll writes a whole list
 * in one transaction through an insertion adapter built once here, and getAll reads every row into
 * new CommentReaction objects by column name.
 */
package net.evlaro.android.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import net.evlaro.android.model.CommentReaction;

public final class CommentReactionDao_Impl implements CommentReactionDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<CommentReaction> __insertionAdapterOfCommentReaction;

    public CommentReactionDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfCommentReaction = new EntityInsertionAdapter<CommentReaction>(__db) {
            @Override
            protected String createQuery() {
                // OR REPLACE makes a row with an existing key overwrite the stored one; bind fills
                // the five placeholders in this column order.
                return "INSERT OR REPLACE INTO `CommentReaction` (`id`,`name`,`iconAction`,`iconCount`,`tintColor`) VALUES (?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, CommentReaction entity) {
                statement.bindLong(1, entity.getId());
                statement.bindString(2, entity.getName());
                statement.bindString(3, entity.getIconAction());
                statement.bindString(4, entity.getIconCount());
                statement.bindString(5, entity.getTintColor());
            }
        };
    }

    @Override
    public void insertAll(final List<CommentReaction> reactions) {
        // Room's check that this blocking call is not made inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // every row of this call.
        __db.beginTransaction();
        try {
            __insertionAdapterOfCommentReaction.insert(reactions);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<CommentReaction> getAll() {
        final String _sql = "SELECT * FROM CommentReaction";
        // A pooled statement with no bind arguments, released in the finally block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Positions are looked up once by name; a missing column throws before any row is
            // read.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfIconAction = CursorUtil.getColumnIndexOrThrow(_cursor, "iconAction");
            final int _cursorIndexOfIconCount = CursorUtil.getColumnIndexOrThrow(_cursor, "iconCount");
            final int _cursorIndexOfTintColor = CursorUtil.getColumnIndexOrThrow(_cursor, "tintColor");
            final List<CommentReaction> _result = new ArrayList<CommentReaction>(_cursor.getCount());
            // An empty table leaves the loop at once and returns an empty list.
            while (_cursor.moveToNext()) {
                final CommentReaction _item;
                _item = new CommentReaction();
                _item.setId(_cursor.getInt(_cursorIndexOfId));
                _item.setName(_cursor.getString(_cursorIndexOfName));
                _item.setIconAction(_cursor.getString(_cursorIndexOfIconAction));
                _item.setIconCount(_cursor.getString(_cursorIndexOfIconCount));
                _item.setTintColor(_cursor.getString(_cursorIndexOfTintColor));
                _result.add(_item);
            }
            return _result;
        } finally {
            // Runs even when reading a row throws.
            _cursor.close();
            _statement.release();
        }
    }
}
