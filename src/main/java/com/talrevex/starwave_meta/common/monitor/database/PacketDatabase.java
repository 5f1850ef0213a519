/*
 * Holds the one process-wide Room database, named PacketSQL, that stores captured packets;
 * getInstance builds it lazily and callers share it through packetDao. Because each open deletes
 * all rows, stored packets last only for one open of the database.
 */
package com.talrevex.starwave_meta.common.monitor.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class PacketDatabase extends RoomDatabase {

    public abstract PacketDao packetDao();
    private static volatile PacketDatabase instance;
    public static PacketDatabase getInstance(Context context) {
        if(instance == null) {
            synchronized (PacketDatabase.class) {
                // The second check inside the lock, with instance volatile, keeps two racing
                // threads from building two databases.
                if(instance == null) {

                    RoomDatabase.Builder builder = Room.databaseBuilder(context.getApplicationContext(), PacketDatabase.class, "PacketSQL");
                    builder.addCallback(new RoomDatabase.Callback() {
                        // Clears the stored packets each time the database is opened.
                        @Override
                        public void onOpen(SupportSQLiteDatabase db) {
                            super.onOpen(db);
                            db.execSQL("DELETE FROM PacketInfo");
                        }
                    });
                    // A schema version change in either direction drops and recreates the table
                    // instead of failing.
                    builder.fallbackToDestructiveMigration();
                    builder.fallbackToDestructiveMigrationOnDowngrade();
                    builder.allowMainThreadQueries();


                    instance = (PacketDatabase) builder.build();
                }
            }
        }
        return instance;
    }

}
