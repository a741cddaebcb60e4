/*
 * Ties MarkerRecord packets to the MARKER_RECORD table. The static helpers forward that name to
 * the inherited create and drop routines, and newEntity hands the inherited readers a fresh
 * MarkerRecord, so the field-to-column work stays in the shared base.
 */
package com.brirotro.sdk.entity;

import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for the MARKER_RECORD table of {@link MarkerRecord}.
 */
public class MarkerRecordDao extends CardEntityDao<MarkerRecord> {

    public static final String TABLENAME = "MARKER_RECORD";

    /** The columns of the table. */
    public static class Properties {
        /**
         * Ordinals 0 to 5 fix each field's position in a row; _id is the single primary-key
         * column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property CardId = new Property(1, long.class, "cardId", false, "CARD_ID");
        public final static Property DataType = new Property(2, int.class, "dataType", false, "DATA_TYPE");
        public final static Property PacketSize = new Property(3, int.class, "packetSize", false, "PACKET_SIZE");
        public final static Property ByteIndex = new Property(4, int.class, "byteIndex", false, "BYTE_INDEX");
        public final static Property Time = new Property(5, java.util.Date.class, "time", false, "TIME");
    }

    /**
     * Creates the DAO with no session, for use outside a DaoSession.
     */
    public MarkerRecordDao(DaoConfig config) {
        super(config, null);
    }

    public MarkerRecordDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Overload that fixes the table name and passes ifNotExists through unchanged.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        createTable(db, ifNotExists, TABLENAME);
    }

    public static void dropTable(Database db, boolean ifExists) {
        dropTable(db, ifExists, TABLENAME);
    }

    /**
     * Supplies the concrete type the generic base cannot construct by itself.
     */
    @Override
    protected MarkerRecord newEntity() {
        return new MarkerRecord();
    }
}
