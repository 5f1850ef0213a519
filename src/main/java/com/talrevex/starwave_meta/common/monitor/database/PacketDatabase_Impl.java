/*
 * Room's concrete database for schema version 1, holding a single PacketInfo table.
 * createOpenHelper supplies a delegate that creates, drops, validates and opens the schema.
 * createInvalidationTracker watches PacketInfo so DAO Flowables query again after writes.
 * packetDao lazily builds one PacketDaoImpl per instance. Callbacks registered on the builder,
 * such as the one in PacketDatabase, are invoked from the delegate's create, open and
 * destructive-drop hooks.
 */
package com.talrevex.starwave_meta.common.monitor.database;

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

public final class PacketDatabase_Impl extends PacketDatabase {
  /**
   * Created on the first packetDao call; volatile so the unlocked null check sees a fully built
   * DAO.
   */
  private volatile PacketDao _packetDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 passed to Delegate is the schema version this delegate describes.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // id is INTEGER PRIMARY KEY AUTOINCREMENT, which lets the DAO's nullif(?, 0) insert obtain
        // a new id; receive is the only other NOT NULL column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PacketInfo` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT, `receive` INTEGER NOT NULL, `protocol` TEXT, `title` TEXT, `packet` TEXT, `date` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The stored identity hash is the same one passed to RoomOpenHelper below, which Room
        // compares on later opens to detect a changed schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd992f9f47b4038578ae08ae7c7ddcf3d')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only PacketInfo is dropped here, and each callback is then told of the destructive
        // migration.
        _db.execSQL("DROP TABLE IF EXISTS `PacketInfo`");
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and tracking is set up before the callbacks run. A callback's onOpen()
        // runs here, and the one in PacketDatabase deletes all stored packets.
        PacketDatabase_Impl.this.mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected layout of PacketInfo; each Column gives name, type, NOT NULL flag, primary-key
        // position (1 only for id), default value and how it was created.
        final HashMap<String, TableInfo.Column> _columnsPacketInfo = new HashMap<String, TableInfo.Column>(7);
        _columnsPacketInfo.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsPacketInfo.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, 1));
        _columnsPacketInfo.put("receive", new TableInfo.Column("receive", "INTEGER", true, 0, null, 1));
        _columnsPacketInfo.put("protocol", new TableInfo.Column("protocol", "TEXT", false, 0, null, 1));
        _columnsPacketInfo.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
        _columnsPacketInfo.put("packet", new TableInfo.Column("packet", "TEXT", false, 0, null, 1));
        _columnsPacketInfo.put("date", new TableInfo.Column("date", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPacketInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPacketInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPacketInfo = new TableInfo("PacketInfo", _columnsPacketInfo, _foreignKeysPacketInfo, _indicesPacketInfo);
        final TableInfo _existingPacketInfo = TableInfo.read(_db, "PacketInfo");
        if (! _infoPacketInfo.equals(_existingPacketInfo)) {
          // The failing result names the entity class and prints both layouts, so a mismatch shows
          // which column differs.
          return new RoomOpenHelper.ValidationResult(false, "PacketInfo(com.talrevex.starwave_meta.common.monitor.database.PacketInfo).\n"
                  + " Expected:\n" + _infoPacketInfo + "\n"
                  + " Found:\n" + _existingPacketInfo);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d992f9f47b4038578ae08ae7c7ddcf3d", "b39122019a85d447e2566a5fd13be838");
    // The helper gets the configured file name and the RoomOpenHelper callback, so opening the
    // file runs the delegate's create, migrate and open steps.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only PacketInfo is tracked, with no FTS shadow tables or views; it is the table name that
    // getAllPackets observes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "PacketInfo");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `PacketInfo`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint moves logged pages into the main file, and VACUUM then compacts it;
      // SQLite rejects VACUUM inside a transaction, so it runs only when none is open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public PacketDao packetDao() {
    // Fast path without locking once the DAO exists; the second null check inside the lock stops
    // two threads from each creating one.
    if (_packetDao != null) {
      return _packetDao;
    } else {
      synchronized(this) {
        if(_packetDao == null) {
          _packetDao = new PacketDaoImpl(this);
        }
        return _packetDao;
      }
    }
  }
}
