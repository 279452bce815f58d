/*
 * Writes connect-history rows. A row whose receiver id is already stored replaces the old row.
 */
package com.renvivex.swstclient.discover.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;

@Dao
public interface ConnectHistoryDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ConnectHistory history);
}
