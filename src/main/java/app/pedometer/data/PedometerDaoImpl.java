/*
 * Implements PedometerDao on a Room database with hand-written SQL on the pedometer table. Each
 * read acquires a pooled RoomSQLiteQuery, binds its arguments, maps every cursor row to a
 * PedometerInfo from the same six columns, then closes the cursor and releases the query. Writes
 * use statements built once in the constructor and kept in fields, each run inside a transaction
 * that commits only after the statement succeeds. A null formatDate is bound as SQL NULL, which no
 * comparison matches.
 */
package app.pedometer.data;

import androidx.room.RoomDatabase;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import android.database.Cursor;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.taltato.hearthstone.pedometer.db.PedometerInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PedometerDaoImpl implements PedometerDao {
   /**
    * Database that every query, statement and transaction in this class runs on.
    */
   private final RoomDatabase database;
   /**
    * Writes a whole PedometerInfo row and is used by insert.
    */
   private final EntityInsertionAdapter insertAdapter;
   private final EntityDeletionOrUpdateAdapter deleteAdapter;
   /**
    * Shared prepared statements: each acquire must be paired with a release so the next call can
    * reuse the statement.
    */
   private final SharedSQLiteStatement updateStepsStatement;
   private final SharedSQLiteStatement updatePlayCompleteStatement;

   public PedometerDaoImpl(RoomDatabase database) {
      this.database = database;
      insertAdapter = new EntityInsertionAdapter(database) {
         @Override
         public String createQuery() {
            // Six placeholders, filled by bindInfo in column order; OR REPLACE makes a row that
            // clashes with a key or unique constraint replace the old row instead of failing.
            return "INSERT OR REPLACE INTO `pedometer` (`_id`,`steps`,`target`,`date`,`play_complete`,`format_date`) VALUES (?,?,?,?,?,?)";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, Object entity) {
            bindInfo(statement, (PedometerInfo) entity);
         }

         public void bindInfo(SupportSQLiteStatement statement, PedometerInfo info) {
            // The nullable id is bound as NULL or as its int value widened to long.
            if (info.getId() == null) {
               statement.bindNull(1);
            } else {
               statement.bindLong(1, info.getId().intValue());
            }

            statement.bindLong(2, info.getSteps());
            statement.bindLong(3, info.getTarget());
            statement.bindLong(4, info.getDate());
            // SQLite has no boolean type, so the flag is stored as 1 or 0; the read methods turn
            // any nonzero value back into true.
            statement.bindLong(5, info.getPlayComplete() ? 1L : 0L);
            if (info.getFormatDate() == null) {
               statement.bindNull(6);
            } else {
               statement.bindString(6, info.getFormatDate());
            }
         }
      };
      deleteAdapter = new EntityDeletionOrUpdateAdapter(database) {
         @Override
         public String createQuery() {
            // A null id binds NULL, and _id = NULL matches no row.
            return "DELETE FROM `pedometer` WHERE `_id` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, Object entity) {
            bindId(statement, (PedometerInfo) entity);
         }

         public void bindId(SupportSQLiteStatement statement, PedometerInfo info) {
            if (info.getId() == null) {
               statement.bindNull(1);
            } else {
               statement.bindLong(1, info.getId().intValue());
            }
         }
      };
      updateStepsStatement = new SharedSQLiteStatement(database) {
         @Override
         public String createQuery() {
            // Matches on format_date, so every row holding that string changes and is counted in
            // the number updateSteps returns.
            return "UPDATE pedometer SET steps = ?, target = ? WHERE format_date = ?";
         }
      };
      updatePlayCompleteStatement = new SharedSQLiteStatement(database) {
         @Override
         public String createQuery() {
            return "UPDATE pedometer SET play_complete = ? WHERE format_date = ?";
         }
      };
   }

   /**
    * Collections.EMPTY_LIST is one shared immutable list, so callers cannot add to what this
    * returns.
    */
   public static List getEmptyList() {
      return Collections.EMPTY_LIST;
   }

   @Override
   public List<PedometerInfo> queryByFormatDateRange(String startFormatDate, String endFormatDate) {
      // Both bounds are inclusive and compared as text, so the range selects the intended days
      // only when the string format sorts in the same order as the days; results are ordered by
      // the numeric date column, not by format_date.
      RoomSQLiteQuery sql = RoomSQLiteQuery.acquire("SELECT * FROM pedometer WHERE format_date >= ? AND format_date <= ? ORDER BY date", 2);
      // A null bound compares as NULL, so no row passes and an empty list is returned.
      if (startFormatDate == null) {
         sql.bindNull(1);
      } else {
         sql.bindString(1, startFormatDate);
      }

      if (endFormatDate == null) {
         sql.bindNull(2);
      } else {
         sql.bindString(2, endFormatDate);
      }

      // Room's guard against running this blocking query inside a coroutine-based transaction.
      this.database.assertNotSuspendingTransaction();
      // false asks for no in-memory copy of the cursor, and null means no cancellation signal.
      Cursor cursor = DBUtil.query(this.database, sql, false, null);

      List itemList;
      try {
         // Column positions are looked up once before the loop; a missing column throws here
         // instead of returning partial rows.
         int columnId = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
         int columnSteps = CursorUtil.getColumnIndexOrThrow(cursor, "steps");
         int columnTarget = CursorUtil.getColumnIndexOrThrow(cursor, "target");
         int columnDate = CursorUtil.getColumnIndexOrThrow(cursor, "date");
         int columnPlayComplete = CursorUtil.getColumnIndexOrThrow(cursor, "play_complete");
         int columnFormatDate = CursorUtil.getColumnIndexOrThrow(cursor, "format_date");
         // Sized to the row count so adding rows does not regrow the list.
         itemList = new ArrayList(cursor.getCount());

         while (cursor.moveToNext()) {
            Integer ID;
            // The id column may hold NULL, so it is read into an Integer instead of an int.
            if (!cursor.isNull(columnId)) {
               ID = cursor.getInt(columnId);
            } else {
               ID = null;
            }

            int steps = cursor.getInt(columnSteps);
            int target = cursor.getInt(columnTarget);
            long date = cursor.getLong(columnDate);
            boolean playComplete = cursor.getInt(columnPlayComplete) != 0 ? true : false;
            String formatDate;
            if (!cursor.isNull(columnFormatDate)) {
               formatDate = cursor.getString(columnFormatDate);
            } else {
               formatDate = null;
            }

            itemList.add(new PedometerInfo(ID, steps, target, date, playComplete, formatDate));
         }
      } finally {
         cursor.close();
         sql.release();
      }

      return itemList;
   }

   @Override
   public List<PedometerInfo> queryByDateRange(long startDate, long endDate) {
      // Inclusive numeric range on date, ordered by date; startDate greater than endDate yields an
      // empty list.
      RoomSQLiteQuery sql = RoomSQLiteQuery.acquire("SELECT * FROM pedometer WHERE date >= ? AND date <= ? ORDER BY date", 2);
      sql.bindLong(1, startDate);
      sql.bindLong(2, endDate);
      this.database.assertNotSuspendingTransaction();
      Cursor cursor = DBUtil.query(this.database, sql, false, null);

      List itemList;
      try {
         int columnId = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
         int columnSteps = CursorUtil.getColumnIndexOrThrow(cursor, "steps");
         int columnTarget = CursorUtil.getColumnIndexOrThrow(cursor, "target");
         int columnDate = CursorUtil.getColumnIndexOrThrow(cursor, "date");
         int columnPlayComplete = CursorUtil.getColumnIndexOrThrow(cursor, "play_complete");
         int columnFormatDate = CursorUtil.getColumnIndexOrThrow(cursor, "format_date");
         itemList = new ArrayList(cursor.getCount());

         // Same row mapping as queryByFormatDateRange.
         while (cursor.moveToNext()) {
            Integer ID;
            if (!cursor.isNull(columnId)) {
               ID = cursor.getInt(columnId);
            } else {
               ID = null;
            }

            int steps = cursor.getInt(columnSteps);
            int target = cursor.getInt(columnTarget);
            long date = cursor.getLong(columnDate);
            boolean playComplete = cursor.getInt(columnPlayComplete) != 0 ? true : false;
            String formatDate;
            if (!cursor.isNull(columnFormatDate)) {
               formatDate = cursor.getString(columnFormatDate);
            } else {
               formatDate = null;
            }

            itemList.add(new PedometerInfo(ID, steps, target, date, playComplete, formatDate));
         }
      } finally {
         cursor.close();
         sql.release();
      }

      return itemList;
   }

   @Override
   public PedometerInfo queryByFormatDate(String formatDate) {
      // Looks up a single day; a null formatDate matches nothing.
      RoomSQLiteQuery sql = RoomSQLiteQuery.acquire("SELECT * FROM pedometer WHERE format_date = ?", 1);
      if (formatDate == null) {
         sql.bindNull(1);
      } else {
         sql.bindString(1, formatDate);
      }

      this.database.assertNotSuspendingTransaction();
      PedometerInfo info = null;
      Cursor cursor = DBUtil.query(this.database, sql, false, null);

      try {
         int columnId = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
         int columnSteps = CursorUtil.getColumnIndexOrThrow(cursor, "steps");
         int columnTarget = CursorUtil.getColumnIndexOrThrow(cursor, "target");
         int columnDate = CursorUtil.getColumnIndexOrThrow(cursor, "date");
         int columnPlayComplete = CursorUtil.getColumnIndexOrThrow(cursor, "play_complete");
         int columnFormatDate = CursorUtil.getColumnIndexOrThrow(cursor, "format_date");
         // Only the first row is mapped; with no ORDER BY, which row comes first is up to SQLite
         // when several share a formatDate.
         if (cursor.moveToFirst()) {
            Integer ID;
            if (!cursor.isNull(columnId)) {
               ID = cursor.getInt(columnId);
            } else {
               ID = null;
            }

            int steps = cursor.getInt(columnSteps);
            int target = cursor.getInt(columnTarget);
            long date = cursor.getLong(columnDate);
            boolean playComplete = cursor.getInt(columnPlayComplete) != 0 ? true : false;
            String rowFormatDate;
            if (!cursor.isNull(columnFormatDate)) {
               rowFormatDate = cursor.getString(columnFormatDate);
            } else {
               rowFormatDate = null;
            }

            info = new PedometerInfo(ID, steps, target, date, playComplete, rowFormatDate);
         }
      } finally {
         cursor.close();
         sql.release();
      }

      // Null when no row matched.
      return info;
   }

   @Override
   public int updateSteps(String formatDate, int steps, int target) {
      // Binds steps, target and formatDate in the order of the UPDATE's placeholders.
      this.database.assertNotSuspendingTransaction();
      SupportSQLiteStatement stmt = this.updateStepsStatement.acquire();
      stmt.bindLong(1, steps);
      stmt.bindLong(2, target);
      if (formatDate == null) {
         stmt.bindNull(3);
      } else {
         stmt.bindString(3, formatDate);
      }

      // The update runs in its own transaction; if executeUpdateDelete throws,
      // setTransactionSuccessful is skipped and endTransaction rolls back.
      this.database.beginTransaction();

      int rows;
      try {
         rows = stmt.executeUpdateDelete();
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
         // Releasing in finally keeps the shared statement reusable after a failure.
         this.updateStepsStatement.release(stmt);
      }

      // Number of changed rows; upsert inserts a new row when this is zero, so a null formatDate
      // always leads to a new row with a NULL format_date.
      return rows;
   }

   @Override
   public long insert(PedometerInfo info) {
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();

      long rowId;
      try {
         // Returns the row id SQLite assigns to the written row, including when OR REPLACE
         // replaced an older row.
         rowId = this.insertAdapter.insertAndReturnId(info);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

      return rowId;
   }

   @Override
   public List<PedometerInfo> queryAll() {
      // No WHERE and no ORDER BY: every row, in whatever order SQLite returns them.
      RoomSQLiteQuery sql = RoomSQLiteQuery.acquire("SELECT * FROM pedometer", 0);
      this.database.assertNotSuspendingTransaction();
      Cursor cursor = DBUtil.query(this.database, sql, false, null);

      List itemList;
      try {
         int columnId = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
         int columnSteps = CursorUtil.getColumnIndexOrThrow(cursor, "steps");
         int columnTarget = CursorUtil.getColumnIndexOrThrow(cursor, "target");
         int columnDate = CursorUtil.getColumnIndexOrThrow(cursor, "date");
         int columnPlayComplete = CursorUtil.getColumnIndexOrThrow(cursor, "play_complete");
         int columnFormatDate = CursorUtil.getColumnIndexOrThrow(cursor, "format_date");
         itemList = new ArrayList(cursor.getCount());

         while (cursor.moveToNext()) {
            Integer ID;
            if (!cursor.isNull(columnId)) {
               ID = cursor.getInt(columnId);
            } else {
               ID = null;
            }

            int steps = cursor.getInt(columnSteps);
            int target = cursor.getInt(columnTarget);
            long date = cursor.getLong(columnDate);
            boolean playComplete = cursor.getInt(columnPlayComplete) != 0 ? true : false;
            String formatDate;
            if (!cursor.isNull(columnFormatDate)) {
               formatDate = cursor.getString(columnFormatDate);
            } else {
               formatDate = null;
            }

            itemList.add(new PedometerInfo(ID, steps, target, date, playComplete, formatDate));
         }
      } finally {
         cursor.close();
         sql.release();
      }

      return itemList;
   }

   @Override
   public int updatePlayComplete(String formatDate, boolean playComplete) {
      this.database.assertNotSuspendingTransaction();
      SupportSQLiteStatement stmt = this.updatePlayCompleteStatement.acquire();
      // Stored as 1 or 0, matching how insert writes the flag.
      stmt.bindLong(1, playComplete ? 1L : 0L);
      if (formatDate == null) {
         stmt.bindNull(2);
      } else {
         stmt.bindString(2, formatDate);
      }

      this.database.beginTransaction();

      int rows;
      try {
         // Returns how many rows carry this formatDate, zero when none; no row is inserted in that
         // case.
         rows = stmt.executeUpdateDelete();
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
         this.updatePlayCompleteStatement.release(stmt);
      }

      return rows;
   }
}
