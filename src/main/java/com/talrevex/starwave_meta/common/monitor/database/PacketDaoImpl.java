/*
 * Data access for the PacketInfo table. The constructor prepares an insertion adapter that binds
 * each PacketInfo field to a SQL column. insert runs that adapter inside a transaction wrapped in
 * a lazy Completable, and getAllPackets maps every row back into a PacketInfo. Booleans are stored
 * as 0 or 1 and dates as epoch milliseconds through DateConverter, in both directions. The shared
 * RoomDatabase's invalidation tracker makes the Flowable from getAllPackets run its query again
 * after writes to PacketInfo.
 */
package com.talrevex.starwave_meta.common.monitor.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public final class PacketDaoImpl implements PacketDao {
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused by every insert; it compiles the statement from
   * createQuery and fills it through bind.
   */
  private final EntityInsertionAdapter<PacketInfo> __insertionAdapterOfPacketInfo;

  public PacketDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPacketInfo = new EntityInsertionAdapter<PacketInfo>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so AUTOINCREMENT assigns a fresh id; every
        // PacketInfo constructor leaves id at 0, so each gets a new row, while an existing nonzero
        // id has its row replaced.
        return "INSERT OR REPLACE INTO `PacketInfo` (`id`,`url`,`receive`,`protocol`,`title`,`packet`,`date`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PacketInfo value) {
        stmt.bindLong(1, value.id);
        if (value.url == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.url);
        }
        final int _tmp;
        // The receive column is NOT NULL INTEGER, so true is stored as 1 and false as 0.
        _tmp = value.receive ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.protocol == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.protocol);
        }
        if (value.title == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.title);
        }
        if (value.packet == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.packet);
        }
        final Long _tmp_1;
        // A null date binds NULL; otherwise the epoch milliseconds are stored, so a Date of 1000
        // ms binds 1000.
        _tmp_1 = DateConverter.toTimestamp(value.date);
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_1);
        }
      }
    };
    new EntityDeletionOrUpdateAdapter<PacketInfo>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `PacketInfo` WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, PacketInfo value) {
        stmt.bindLong(1, value.id);
      }
    };
    new EntityDeletionOrUpdateAdapter<PacketInfo>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `PacketInfo` SET `id` = ?,`url` = ?,`receive` = ?,`protocol` = ?,`title` = ?,`packet` = ?,`date` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, PacketInfo value) {
        // Indexes 1 to 7 set the columns in the order above; index 8 is the id of the WHERE clause.
        stmt.bindLong(1, value.id);
        if (value.url == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.url);
        }
        stmt.bindLong(3, value.receive ? 1 : 0);
        if (value.protocol == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.protocol);
        }
        if (value.title == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.title);
        }
        if (value.packet == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.packet);
        }
        final Long _tmp = DateConverter.toTimestamp(value.date);
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp);
        }
        stmt.bindLong(8, value.id);
      }
    };
  }

  @Override
  public io.reactivex.Completable insert(final PacketInfo object) {
    // fromCallable runs nothing until something subscribes, and each subscription repeats the
    // insert on the subscribing thread.
    return io.reactivex.Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPacketInfo.insert(object);
          // Marking success before endTransaction commits the row; if insert throws, this is
          // skipped, endTransaction rolls back and the exception reaches the Completable's error
          // path.
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }


  @Override
  public io.reactivex.Flowable<List<PacketInfo>> getAllPackets() {
    // One statement with no arguments is acquired per getAllPackets call and shared by every query
    // the returned Flowable runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM PacketInfo ORDER BY date DESC", 0);
    // The callable runs again whenever the tracker reports a change to PacketInfo; false means the
    // query runs outside a transaction.
    return RxRoom.createFlowable(__db, false, new String[]{"PacketInfo"}, new Callable<List<PacketInfo>>() {
      @Override
      public List<PacketInfo> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are found by name once per query; a missing column throws instead of
          // reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfReceive = CursorUtil.getColumnIndexOrThrow(_cursor, "receive");
          final int _cursorIndexOfProtocol = CursorUtil.getColumnIndexOrThrow(_cursor, "protocol");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfPacket = CursorUtil.getColumnIndexOrThrow(_cursor, "packet");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final List<PacketInfo> _result = new ArrayList<PacketInfo>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PacketInfo _item;
            _item = new PacketInfo();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.id = _tmpId;
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _item.url = _tmpUrl;
            final boolean _tmpReceive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfReceive);
            // Any nonzero value counts as true, matching the 1 or 0 written by insert.
            _tmpReceive = _tmp != 0;
            _item.receive = _tmpReceive;
            final String _tmpProtocol;
            _tmpProtocol = _cursor.getString(_cursorIndexOfProtocol);
            _item.protocol = _tmpProtocol;
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            _item.title = _tmpTitle;
            final String _tmpPacket;
            _tmpPacket = _cursor.getString(_cursorIndexOfPacket);
            _item.packet = _tmpPacket;
            final Date _tmpDate;
            final Long _tmp_1;
            // Checking for NULL first keeps a missing date as a null Date instead of relying on
            // what getLong returns for NULL.
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfDate);
            }
            _tmpDate = DateConverter.toDate(_tmp_1);
            _item.date = _tmpDate;
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The shared statement goes back to Room's pool only when this callable is finalized,
        // because every query it runs still needs the statement.
        _statement.release();
      }
    });
  }
}
