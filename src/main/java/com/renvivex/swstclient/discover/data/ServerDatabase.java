/*
 * Provides one lazily built Room database, opened with the app context and holding only
 * ConnectHistory rows, which are reached through connectHistoryDao.
 */
package com.renvivex.swstclient.discover.data;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.AppContext;

@Database(entities = ConnectHistory.class, version = 1, exportSchema = false)
abstract class ServerDatabase extends RoomDatabase {
    private static final String DATABASE_NAME = "server.db";
    private static volatile ServerDatabase instance;

    public abstract ConnectHistoryDao connectHistoryDao();

    public static ServerDatabase getInstance() {
        if (instance == null) {
            synchronized (ServerDatabase.class) {
                // Checked again under the lock so threads that passed the first check together
                // build only one database; volatile makes the finished instance visible to them.
                if (instance == null) {
                    instance = Room.databaseBuilder(AppContext.getInstance().getContext(), ServerDatabase.class, DATABASE_NAME).build();
                }
            }
        }
        return instance;
    }
}
