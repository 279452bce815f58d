package com.renvivex.swstclient.discover.data;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One receiver this client connected to, by its id; a later connection replaces the row.
 */
@Entity(tableName = "connect_history")
public class ConnectHistory {

    @PrimaryKey
    @NonNull
    public String serverUuid = "";

    public String serverName;

    public long connectTime;

    public String connectInfo;
}
