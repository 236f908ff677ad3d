/*
 * Maps BabyMonitorRecord beans to the BABY_MONITOR_RECORD table for greenDAO: it creates and drops
 * the table, binds a bean's fields into statements and builds or refills beans from cursor rows.
 * Properties gives each column an ordinal. The same ordinals are the CREATE TABLE order and the
 * readEntity offsets, and each bind index is the ordinal plus one, so a new column must go at the
 * same position in all of them. _id is the Long key, and after an insert updateKeyAfterInsert
 * writes the generated rowid back into the bean.
 */
package com.obradex.pie.model.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obradex.pie.model.app.bean.BabyMonitorRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "BABY_MONITOR_RECORD".
*/
public class BabyMonitorRecordDao extends AbstractDao<BabyMonitorRecord, Long> {

    public static final String TABLENAME = "BABY_MONITOR_RECORD";

    /**
     * Properties of entity BabyMonitorRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The only primary key property; its Long type lets an unsaved bean carry null so that
         * SQLite assigns the rowid.
         */
        public final static Property _id = new Property(0, Long.class, "_id", true, "_id");
        public final static Property RecordId = new Property(1, int.class, "recordId", false, "recordId");
        public final static Property UserId = new Property(2, int.class, "userId", false, "userId");
        public final static Property FileName = new Property(3, String.class, "fileName", false, "fileName");
        public final static Property HeartRate = new Property(4, int.class, "heartRate", false, "heartRate");
        public final static Property AfmWave = new Property(5, int.class, "afmWave", false, "afmWave");
        public final static Property TocoWave = new Property(6, int.class, "tocoWave", false, "tocoWave");
        public final static Property BeatBd = new Property(7, int.class, "beatBd", false, "beatBd");
        public final static Property Status1 = new Property(8, int.class, "status1", false, "status1");
        public final static Property Status2 = new Property(9, int.class, "status2", false, "status2");
        public final static Property Duration = new Property(10, int.class, "duration", false, "duration");
        public final static Property RecordTime = new Property(11, long.class, "recordTime", false, "recordTime");
        /**
         * startTime is text, not a number, and the operator groups and matches rows by exact
         * string equality on it.
         */
        public final static Property StartTime = new Property(12, String.class, "startTime", false, "startTime");
        public final static Property CreateTime = new Property(13, long.class, "createTime", false, "createTime");
    }


    public BabyMonitorRecordDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * BabyMonitorRecordOperator calls getSession() on its DAO, so the DAO must be built through
     * this constructor, as DaoSession does; the single-argument constructor passes no session.
     */
    public BabyMonitorRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left as it is instead of raising an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Primitive bean fields become NOT NULL columns, and only the object-typed _id, fileName
        // and startTime may hold NULL. _id as INTEGER PRIMARY KEY is SQLite's rowid alias, so
        // inserting a NULL there gets the next rowid.
        db.execSQL("CREATE TABLE " + constraint + "\"BABY_MONITOR_RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: _id
                "\"recordId\" INTEGER NOT NULL ," + // 1: recordId
                "\"userId\" INTEGER NOT NULL ," + // 2: userId
                "\"fileName\" TEXT," + // 3: fileName
                "\"heartRate\" INTEGER NOT NULL ," + // 4: heartRate
                "\"afmWave\" INTEGER NOT NULL ," + // 5: afmWave
                "\"tocoWave\" INTEGER NOT NULL ," + // 6: tocoWave
                "\"beatBd\" INTEGER NOT NULL ," + // 7: beatBd
                "\"status1\" INTEGER NOT NULL ," + // 8: status1
                "\"status2\" INTEGER NOT NULL ," + // 9: status2
                "\"duration\" INTEGER NOT NULL ," + // 10: duration
                "\"recordTime\" INTEGER NOT NULL ," + // 11: recordTime
                "\"startTime\" TEXT," + // 12: startTime
                "\"createTime\" INTEGER NOT NULL );"); // 13: createTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without ifExists, dropping a table that does not exist throws.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BABY_MONITOR_RECORD\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BabyMonitorRecord entity) {
        // Clearing first matters because greenDAO reuses compiled statements: any slot left
        // unbound afterwards is NULL rather than the previous bean's value.
        stmt.clearBindings();
 
        Long recordLocalId = entity.get_id();
        // A null _id leaves slot 1 NULL, so the insert lets SQLite assign the rowid.
        if (recordLocalId != null) {
            stmt.bindLong(1, recordLocalId);
        }
        // Bind indexes are the Properties ordinal plus one because SQLite parameters count from 1;
        // recordId, ordinal 1, binds at 2.
        stmt.bindLong(2, entity.getRecordId());
        stmt.bindLong(3, entity.getUserId());
 
        String fileName = entity.getFileName();
        // A null fileName is not bound and is stored as NULL; startTime below is handled the same
        // way.
        if (fileName != null) {
            stmt.bindString(4, fileName);
        }
        stmt.bindLong(5, entity.getHeartRate());
        stmt.bindLong(6, entity.getAfmWave());
        stmt.bindLong(7, entity.getTocoWave());
        stmt.bindLong(8, entity.getBeatBd());
        stmt.bindLong(9, entity.getStatus1());
        stmt.bindLong(10, entity.getStatus2());
        stmt.bindLong(11, entity.getDuration());
        stmt.bindLong(12, entity.getRecordTime());
 
        String startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindString(13, startTime);
        }
        stmt.bindLong(14, entity.getCreateTime());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BabyMonitorRecord entity) {
        stmt.clearBindings();
 
        Long recordLocalId = entity.get_id();
        if (recordLocalId != null) {
            stmt.bindLong(1, recordLocalId);
        }
        stmt.bindLong(2, entity.getRecordId());
        stmt.bindLong(3, entity.getUserId());
 
        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(4, fileName);
        }
        stmt.bindLong(5, entity.getHeartRate());
        stmt.bindLong(6, entity.getAfmWave());
        stmt.bindLong(7, entity.getTocoWave());
        stmt.bindLong(8, entity.getBeatBd());
        stmt.bindLong(9, entity.getStatus1());
        stmt.bindLong(10, entity.getStatus2());
        stmt.bindLong(11, entity.getDuration());
        stmt.bindLong(12, entity.getRecordTime());
 
        String startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindString(13, startTime);
        }
        stmt.bindLong(14, entity.getCreateTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row; _id comes first, and a
        // NULL becomes a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public BabyMonitorRecord readEntity(Cursor cursor, int offset) {
        // The constructor arguments follow column order 0 to 13, and NULL checks are made only for
        // the three nullable columns, since the rest are NOT NULL.
        BabyMonitorRecord entity = new BabyMonitorRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.getInt(offset + 1), // recordId
            cursor.getInt(offset + 2), // userId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // fileName
            cursor.getInt(offset + 4), // heartRate
            cursor.getInt(offset + 5), // afmWave
            cursor.getInt(offset + 6), // tocoWave
            cursor.getInt(offset + 7), // beatBd
            cursor.getInt(offset + 8), // status1
            cursor.getInt(offset + 9), // status2
            cursor.getInt(offset + 10), // duration
            cursor.getLong(offset + 11), // recordTime
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // startTime
            cursor.getLong(offset + 13) // createTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BabyMonitorRecord entity, int offset) {
        // Refills an existing bean in place, column by column like the constructor above, so a
        // cached instance is refreshed without creating a new one.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRecordId(cursor.getInt(offset + 1));
        entity.setUserId(cursor.getInt(offset + 2));
        entity.setFileName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setHeartRate(cursor.getInt(offset + 4));
        entity.setAfmWave(cursor.getInt(offset + 5));
        entity.setTocoWave(cursor.getInt(offset + 6));
        entity.setBeatBd(cursor.getInt(offset + 7));
        entity.setStatus1(cursor.getInt(offset + 8));
        entity.setStatus2(cursor.getInt(offset + 9));
        entity.setDuration(cursor.getInt(offset + 10));
        entity.setRecordTime(cursor.getLong(offset + 11));
        entity.setStartTime(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setCreateTime(cursor.getLong(offset + 13));
    }
     
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(BabyMonitorRecord entity, long rowId) {
        // Gives the bean its generated rowid so that later updates, deletes and insertOrReplace
        // calls find the row by key.
        entity.set_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(BabyMonitorRecord entity) {
        if(entity != null) {
            return entity.get_id();
        } else {
            return null;
        }
    }

    /** @inheritdoc */    
    @Override
    public boolean hasKey(BabyMonitorRecord entity) {
        // A bean without _id counts as not yet stored; greenDAO's save() uses this to choose
        // between insert and update.
        return entity.get_id() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO update rows and refresh beans through this DAO.
        return true;
    }
    
}
