/*
 * Builds and checks the SQLite schema behind AppDatabase through Room. createOpenHelper gives Room
 * an open-helper callback, and its delegate does three jobs: it creates the tooltips and
 * CommentReaction tables, drops them for a destructive migration, and compares the tables on disk
 * with the expected columns before the database is used. The identity hash written into
 * room_master_table is passed in with the delegate, and the delegate is built for version 2, so
 * Room can tell when the stored schema no longer matches. onOpen stores the opened database and
 * starts the invalidation tracker, which watches the same two tables. The two DAO getters create
 * their implementations lazily and share this database instance.
 */
package net.evlaro.android.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.evlaro.android.data.CommentReactionDao;
import net.evlaro.android.data.CommentReactionDao_Impl;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Holds the TooltipDao that getTooltipDao returns. It is volatile so that the unlocked read in
     * the getter sees an instance another thread published under the lock.
     */
    private volatile TooltipDao _tooltipDao;

    /**
     * Holds the lazily created CommentReactionDao, using the same volatile, double-checked pattern
     * as _tooltipDao.
     */
    private volatile CommentReactionDao _reactionDao;

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables and no views, so both maps are empty and the tracker watches
        // only the plain tables named in the varargs.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // These names must match the CREATE statements exactly, including case. A table left out
        // of this list would not invalidate the queries that read it.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "tooltips","CommentReaction");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 2 is the schema version. An installed database with a different version goes through
        // Room's migration path, and dropAllTables runs when that path is destructive.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // AUTOINCREMENT means SQLite never reuses the id of a deleted tooltip row. The id
                // is assigned on insert, so callers do not supply it.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `tooltips` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tooltipName` TEXT NOT NULL, `tooltipData` TEXT NOT NULL, `shown` INTEGER NOT NULL)");
                // CommentReaction ids are not generated, so callers must supply them, and
                // inserting an id that already exists conflicts on the primary key.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `CommentReaction` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `iconAction` TEXT NOT NULL, `iconCount` TEXT NOT NULL, `tintColor` TEXT NOT NULL, PRIMARY KEY(`id`))");
                // room_master_table keeps a single row, id 42, that holds the identity hash. Room
                // reads it when opening to check the schema.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps exactly one row even if this runs again. The hash here
                // must equal the first hash passed to RoomOpenHelper below.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c9203a9382ca9ed670290f46bb9e9382')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only the entity tables are dropped. room_master_table stays, and its row is
                // replaced by the INSERT OR REPLACE when the tables are created again.
                _db.execSQL("DROP TABLE IF EXISTS `tooltips`");
                _db.execSQL("DROP TABLE IF EXISTS `CommentReaction`");
                // mCallbacks is null when no callbacks were registered. Each registered callback
                // is told about the destructive migration only after both drops.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                // Registered callbacks run after the tables exist. They are skipped when none were
                // added.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase must be set before the tracker starts and before user callbacks run,
                // so any code they trigger sees the open database.
                mDatabase = _db;
                // Sets up the tracker's bookkeeping on this connection. Without it, writes to the
                // watched tables would not notify observers.
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Drops full-text-search sync triggers before any migration runs.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Each Column takes name, type, notNull, primary-key position (1 for id, 0
                // otherwise), default value and origin. These must mirror the CREATE statement, or
                // validation fails.
                final HashMap<String, TableInfo.Column> _columnsTooltips = new HashMap<String, TableInfo.Column>(4);
                _columnsTooltips.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTooltips.put("tooltipName", new TableInfo.Column("tooltipName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTooltips.put("tooltipData", new TableInfo.Column("tooltipData", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTooltips.put("shown", new TableInfo.Column("shown", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysTooltips = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesTooltips = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoTooltips = new TableInfo("tooltips", _columnsTooltips, _foreignKeysTooltips, _indicesTooltips);
                // TableInfo.read inspects the table as it actually exists in the file, and equals
                // compares its columns, foreign keys and indices with the expected ones.
                final TableInfo _existingTooltips = TableInfo.read(_db, "tooltips");
                if (! _infoTooltips.equals(_existingTooltips)) {
                    // A failed result stops the open with a message showing both schemas. For
                    // example, a tooltips table without shown would list four expected columns and
                    // three found.
                    return new RoomOpenHelper.ValidationResult(false, "tooltips(net.evlaro.android.data.TooltipsEntity).\n"
                            + " Expected:\n" + _infoTooltips + "\n"
                            + " Found:\n" + _existingTooltips);
                }
                final HashMap<String, TableInfo.Column> _columnsCommentReaction = new HashMap<String, TableInfo.Column>(5);
                _columnsCommentReaction.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCommentReaction.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCommentReaction.put("iconAction", new TableInfo.Column("iconAction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCommentReaction.put("iconCount", new TableInfo.Column("iconCount", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCommentReaction.put("tintColor", new TableInfo.Column("tintColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysCommentReaction = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesCommentReaction = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoCommentReaction = new TableInfo("CommentReaction", _columnsCommentReaction, _foreignKeysCommentReaction, _indicesCommentReaction);
                final TableInfo _existingCommentReaction = TableInfo.read(_db, "CommentReaction");
                if (! _infoCommentReaction.equals(_existingCommentReaction)) {
                    return new RoomOpenHelper.ValidationResult(false, "CommentReaction(net.evlaro.android.model.CommentReaction).\n"
                            + " Expected:\n" + _infoCommentReaction + "\n"
                            + " Found:\n" + _existingCommentReaction);
                }
                // Both tables matched, so the database is accepted.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "c9203a9382ca9ed670290f46bb9e9382", "ba6231c31ff915b7943e69643c824c6a");
        // The helper is built from the configuration's context, file name and factory, so the
        // SQLite implementation comes from the caller's configuration.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `tooltips`");
            _db.execSQL("DELETE FROM `CommentReaction`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public CommentReactionDao getReactionDao() {
        // The fast path skips the lock once the DAO exists. The second null check inside
        // synchronized stops two racing threads from each creating one.
        if (_reactionDao != null) {
            return _reactionDao;
        } else {
            synchronized(this) {
                if(_reactionDao == null) {
                    _reactionDao = new CommentReactionDao_Impl(this);
                }
                return _reactionDao;
            }
        }
    }

    @Override
    public TooltipDao getTooltipDao() {
        // Returns a TooltipDao_Impl that is built once and cached in _tooltipDao, using the same
        // locking as getReactionDao.
        if (_tooltipDao != null) {
            return _tooltipDao;
        } else {
            synchronized(this) {
                if(_tooltipDao == null) {
                    _tooltipDao = new TooltipDao_Impl(this);
                }
                return _tooltipDao;
            }
        }
    }
}
