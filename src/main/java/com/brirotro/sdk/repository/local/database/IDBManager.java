package com.brirotro.sdk.repository.local.database;

/**
 * The local database's upkeep.
 */
public interface IDBManager {
    /** Gives the space of deleted rows back to the file system. */
    void vacuum();
}
