/*
 * Checks AppDatabase through Room on the Robolectric application context. One test inserts two
 * reactions, reinserts id 1 with new values, then closes and reopens the file to confirm the
 * replacement persisted. The other test builds a version-1 file with raw SQLite holding only a
 * tooltips row, then opens it through Room's migration. Both tests build the database through
 * open(), so every opening carries the migration.
 */
package net.evlaro.android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.Room;

import net.evlaro.android.model.CommentReaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Room database keeps comment reactions across openings (a reaction stored again under its
 * id replaces the old row), and a version-1 database gains the reactions table through the
 * database's own migration.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    /**
     * Room will not open an older file without a migration path, so the migration is always added.
     * Main-thread queries are allowed because the tests call the DAO directly on the test thread.
     */
    private static AppDatabase open(Context context, String name) {
        return Room.databaseBuilder(context, AppDatabase.class, name)
                .addMigrations(AppDatabase.Companion.getMigration())
                .allowMainThreadQueries()
                .build();
    }

    @Test
    public void reactionsAreKeptAcrossOpenings() {
        Context context = RuntimeEnvironment.getApplication();
        AppDatabase db = open(context, "reactions.db");
        db.getReactionDao().insertAll(Arrays.asList(
                new CommentReaction(1, "like", "thumb_up", "thumb_up_count", "#388E3C", 4, true),
                new CommentReaction(2, "funny", "laugh", "laugh_count", "#F9A825", 0, false)));
        // Reinserting id 1 with new values tests replacement: the count of 2 at reopen shows the
        // row was overwritten rather than added.
        db.getReactionDao().insertAll(Arrays.asList(new CommentReaction(1, "like", "heart", "heart_count", "#D32F2F", 5, false)));
        db.close();

        List<CommentReaction> kept = open(context, "reactions.db").getReactionDao().getAll();
        assertEquals(2, kept.size());
        // getAll's order is not relied on, so the reaction with id 1 is picked from whichever
        // position it holds.
        CommentReaction like = kept.get(0).getId() == 1 ? kept.get(0) : kept.get(1);
        assertEquals("heart", like.getIconAction());
        assertEquals("#D32F2F", like.getTintColor());
    }

    @Test
    public void versionOneDatabaseGainsTheReactionsTable() {
        Context context = RuntimeEnvironment.getApplication();
        // Raw SQLite creates the file before Room sees it. setVersion(1) makes Room run the
        // migration from version 1 when it opens the file.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("old.db"), null);
        v1.execSQL("CREATE TABLE IF NOT EXISTS `tooltips` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tooltipName` TEXT NOT NULL, `tooltipData` TEXT NOT NULL, `shown` INTEGER NOT NULL)");
        v1.execSQL("INSERT INTO tooltips (tooltipName, tooltipData, shown) VALUES ('frontpage', '{}', 1)");
        v1.setVersion(1);
        v1.close();

        AppDatabase db = open(context, "old.db");
        db.getReactionDao().insertAll(Arrays.asList(new CommentReaction(3, "wow", "wow", "wow_count", "#1976D2", 1, false)));
        // Only the reaction just inserted is present, so the migrated reactions table started
        // empty.
        assertEquals(1, db.getReactionDao().getAll().size());
        // Reading tooltips through Room shows the migration kept the existing row.
        try (Cursor tooltips = db.query("SELECT tooltipName FROM tooltips", null)) {
            assertTrue(tooltips.moveToFirst());
            assertEquals("frontpage", tooltips.getString(0));
        }
    }
}
