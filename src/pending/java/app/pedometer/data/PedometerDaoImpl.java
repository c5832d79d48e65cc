package app.pedometer.data;

import app.delegate.DatabaseHolder;
import app.delegate.DeletionAdapter;
import app.delegate.InsertionAdapter;
import app.delegate.RoomStatement;
import app.delegate.UpdateAdapter;

import android.database.Cursor;

import dbutil.CursorColumns;
import dbutil.QueryRunner;

import sqlite.SqlStatement;

import com.taltato.hearthstone.pedometer.db.PedometerInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every read closes its cursor and recycles its statement in finally, and every write runs in its
 * own transaction.
 */
public final class PedometerDaoImpl implements PedometerDao {
   private final DatabaseHolder database;
   private final InsertionAdapter insertAdapter;
   private final DeletionAdapter deleteAdapter;
   private final UpdateAdapter updateStepsStatement;
   private final UpdateAdapter updatePlayCompleteStatement;

   public PedometerDaoImpl(DatabaseHolder database) {
      this.database = database;
      insertAdapter = new InsertionAdapter(database) {
         @Override
         public String createQuery() {
            // With INSERT OR REPLACE, a row that conflicts on an existing key is replaced rather
            // than failing.
            return "INSERT OR REPLACE INTO `pedometer` (`_id`,`steps`,`target`,`date`,`play_complete`,`format_date`) VALUES (?,?,?,?,?,?)";
         }

         @Override
         public void bindValues(SqlStatement statement, Object entity) {
            bindInfo(statement, (PedometerInfo) entity);
         }

         public void bindInfo(SqlStatement statement, PedometerInfo info) {
            // A null id binds SQL NULL; otherwise the id is bound through intValue.
            if (info.getId() == null) {
               statement.bindNull(1);
            } else {
               statement.bindLong(1, info.getId().intValue());
            }

            statement.bindLong(2, info.getSteps());
            statement.bindLong(3, info.getTarget());
            statement.bindLong(4, info.getDate());
            // SQLite has no boolean type, so playComplete is stored as 1 or 0.
            statement.bindLong(5, info.getPlayComplete() ? 1L : 0L);
            if (info.getFormatDate() == null) {
               statement.bindNull(6);
            } else {
               statement.bindString(6, info.getFormatDate());
            }
         }
      };
      deleteAdapter = new DeletionAdapter(database) {
         @Override
         public String createQuery() {
            return "DELETE FROM `pedometer` WHERE `_id` = ?";
         }

         @Override
         public void bindArguments(SqlStatement statement, Object entity) {
            bindId(statement, (PedometerInfo) entity);
         }

         public void bindId(SqlStatement statement, PedometerInfo info) {
            if (info.getId() == null) {
               statement.bindNull(1);
            } else {
               statement.bindLong(1, info.getId().intValue());
            }
         }
      };
      // Matches on format_date, so every row with that date is updated.
      updateStepsStatement = new UpdateAdapter(database) {
         @Override
         public String createQuery() {
            return "UPDATE pedometer SET steps = ?, target = ? WHERE format_date = ?";
         }
      };
      updatePlayCompleteStatement = new UpdateAdapter(database) {
         @Override
         public String createQuery() {
            return "UPDATE pedometer SET play_complete = ? WHERE format_date = ?";
         }
      };
   }

   /**
    * Returns the shared immutable empty list, so callers must not add to it.
    */
   public static List getEmptyList() {
      return Collections.EMPTY_LIST;
   }

   @Override
   public List queryByFormatDateRange(String startFormatDate, String endFormatDate) {
      // Both bounds are inclusive, and the comparison is on strings, so format_date must sort
      // lexically in date order. Results are ordered by date.
      RoomStatement sql = RoomStatement.obtain("SELECT * FROM pedometer WHERE format_date >= ? AND format_date <= ? ORDER BY date", 2);
      // A NULL bound makes the comparison unknown in SQL, so a null start or end returns no rows.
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

      this.database.checkAccess();
      Cursor cursor = QueryRunner.query(this.database, sql, false, null);

      List itemList;
      try {
         // Column indexes are looked up by name once per query, so the table's column order does
         // not matter.
         int columnId = CursorColumns.getColumnIndex(cursor, "_id");
         int columnSteps = CursorColumns.getColumnIndex(cursor, "steps");
         int columnTarget = CursorColumns.getColumnIndex(cursor, "target");
         int columnDate = CursorColumns.getColumnIndex(cursor, "date");
         int columnPlayComplete = CursorColumns.getColumnIndex(cursor, "play_complete");
         int columnFormatDate = CursorColumns.getColumnIndex(cursor, "format_date");
         // The list is presized to the row count. No rows gives an empty list, never null.
         itemList = new ArrayList(cursor.getCount());

         while (cursor.moveToNext()) {
            Integer ID;
            // Only _id and format_date are null-checked; steps, target, date and play_complete are
            // read as plain numbers.
            if (!cursor.isNull(columnId)) {
               ID = cursor.getInt(columnId);
            } else {
               ID = null;
            }

            int steps = cursor.getInt(columnSteps);
            int target = cursor.getInt(columnTarget);
            long date = cursor.getLong(columnDate);
            // Any nonzero stored value counts as complete.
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
         // Runs even if reading a row throws, so the cursor is closed and the statement is
         // returned.
         cursor.close();
         sql.recycle();
      }

      return itemList;
   }

   @Override
   public List queryByDateRange(long startDate, long endDate) {
      // Both bounds are inclusive longs; for example, 100 to 200 includes rows dated 100 and 200.
      RoomStatement sql = RoomStatement.obtain("SELECT * FROM pedometer WHERE date >= ? AND date <= ? ORDER BY date", 2);
      sql.bindLong(1, startDate);
      sql.bindLong(2, endDate);
      this.database.checkAccess();
      Cursor cursor = QueryRunner.query(this.database, sql, false, null);

      List itemList;
      try {
         int columnId = CursorColumns.getColumnIndex(cursor, "_id");
         int columnSteps = CursorColumns.getColumnIndex(cursor, "steps");
         int columnTarget = CursorColumns.getColumnIndex(cursor, "target");
         int columnDate = CursorColumns.getColumnIndex(cursor, "date");
         int columnPlayComplete = CursorColumns.getColumnIndex(cursor, "play_complete");
         int columnFormatDate = CursorColumns.getColumnIndex(cursor, "format_date");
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
         sql.recycle();
      }

      return itemList;
   }

   @Override
   public PedometerInfo queryByFormatDate(String formatDate) {
      // Only the first matching row is used. The result is null when none match, including when
      // formatDate is null.
      RoomStatement sql = RoomStatement.obtain("SELECT * FROM pedometer WHERE format_date = ?", 1);
      if (formatDate == null) {
         sql.bindNull(1);
      } else {
         sql.bindString(1, formatDate);
      }

      this.database.checkAccess();
      PedometerInfo info = null;
      Cursor cursor = QueryRunner.query(this.database, sql, false, null);

      try {
         int columnId = CursorColumns.getColumnIndex(cursor, "_id");
         int columnSteps = CursorColumns.getColumnIndex(cursor, "steps");
         int columnTarget = CursorColumns.getColumnIndex(cursor, "target");
         int columnDate = CursorColumns.getColumnIndex(cursor, "date");
         int columnPlayComplete = CursorColumns.getColumnIndex(cursor, "play_complete");
         int columnFormatDate = CursorColumns.getColumnIndex(cursor, "format_date");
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
         sql.recycle();
      }

      return info;
   }

   @Override
   public int updateSteps(String formatDate, int steps, int target) {
      this.database.checkAccess();
      // The statement comes from the adapter and is released in finally so it can be reused.
      SqlStatement stmt = this.updateStepsStatement.acquire();
      stmt.bindLong(1, steps);
      stmt.bindLong(2, target);
      if (formatDate == null) {
         stmt.bindNull(3);
      } else {
         stmt.bindString(3, formatDate);
      }

      // setTransactionSuccessful is reached only if the update does not throw; otherwise
      // endTransaction rolls the update back.
      this.database.beginTransaction();

      int rows;
      try {
         rows = stmt.executeUpdateDelete();
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
         this.updateStepsStatement.release(stmt);
      }

      // Zero means no row had this format_date.
      return rows;
   }

   @Override
   public long insert(PedometerInfo info) {
      this.database.checkAccess();
      this.database.beginTransaction();

      long rowId;
      try {
         // Returns the new row id. Under REPLACE, a conflicting row is deleted and a new one is
         // inserted.
         rowId = this.insertAdapter.insertAndReturnId(info);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

      return rowId;
   }

   @Override
   public List queryAll() {
      // There is no ORDER BY, so row order is whatever the database returns.
      RoomStatement sql = RoomStatement.obtain("SELECT * FROM pedometer", 0);
      this.database.checkAccess();
      Cursor cursor = QueryRunner.query(this.database, sql, false, null);

      List itemList;
      try {
         int columnId = CursorColumns.getColumnIndex(cursor, "_id");
         int columnSteps = CursorColumns.getColumnIndex(cursor, "steps");
         int columnTarget = CursorColumns.getColumnIndex(cursor, "target");
         int columnDate = CursorColumns.getColumnIndex(cursor, "date");
         int columnPlayComplete = CursorColumns.getColumnIndex(cursor, "play_complete");
         int columnFormatDate = CursorColumns.getColumnIndex(cursor, "format_date");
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
         sql.recycle();
      }

      return itemList;
   }

   @Override
   public int updatePlayComplete(String formatDate, boolean playComplete) {
      this.database.checkAccess();
      SqlStatement stmt = this.updatePlayCompleteStatement.acquire();
      // Written as 1 or 0 to match how the reads decode play_complete.
      stmt.bindLong(1, playComplete ? 1L : 0L);
      if (formatDate == null) {
         stmt.bindNull(2);
      } else {
         stmt.bindString(2, formatDate);
      }

      this.database.beginTransaction();

      int rows;
      try {
         rows = stmt.executeUpdateDelete();
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
         this.updatePlayCompleteStatement.release(stmt);
      }

      return rows;
   }
}
