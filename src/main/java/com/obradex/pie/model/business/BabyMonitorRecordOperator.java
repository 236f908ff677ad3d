/*
 * Stores, reads and rewrites fetal monitoring records for one user at a time in a local SQLite
 * table, using the greenDAO DAO taken from the application's DaoSession. Reads are built with
 * QueryBuilder, filtered by userId and mostly ordered by recordTime ascending. Bulk deletes and
 * full-row updates are raw SQL sent through the private execute helper, which turns an
 * SQLException into false. groupRecords returns one summary record per startTime value, and
 * updateDuration rewrites the duration of every row that shares one startTime.
 */
package com.obradex.pie.model.business;

import android.database.Cursor;
import android.database.SQLException;

import com.obradex.pie.model.app.bean.BabyMonitorRecord;
import com.obradex.pie.model.dao.BabyMonitorRecordDao;
import com.obradex.pie.utill.DateUtils;
import com.obradex.pie.view.start.MyApplication;
import com.sn.library.util.CollectionUtill;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * 胎儿监护 增删改查 实现
 */

public class BabyMonitorRecordOperator implements IRecordOperator<BabyMonitorRecord>{

    /**
     * Obtained once in the constructor from the application's shared DaoSession; every query,
     * insert and raw statement in this class goes through it or its session's Database.
     */
    private BabyMonitorRecordDao recordDao;

    public BabyMonitorRecordOperator(){
        // MyApplication must have built its DaoSession before an operator is constructed, because
        // the DAO is fetched only here.
        recordDao = MyApplication.getInstance().getDaoSession().getBabyMonitorRecordDao();
    }

    @Override
    public List<BabyMonitorRecord> getAllRecord(int userId,int order) {
        QueryBuilder<BabyMonitorRecord> qb = recordDao.queryBuilder();
        // recordTime must be strictly below the current time, so rows stamped in the future are
        // left out of the result.
        qb.where(BabyMonitorRecordDao.Properties.UserId.eq(userId),BabyMonitorRecordDao.Properties.RecordTime.lt(DateUtils
                .getCurrentMillis()));
        //按测量时间 正序或降序 排列
        if(order==ORDER_DESC){
            // ORDER_DESC (1) puts the newest first; any order value other than 1 or 2 adds no
            // ORDER BY, which leaves row order to SQLite.
            qb.orderDesc(BabyMonitorRecordDao.Properties.RecordTime);
        }else if(order==ORDER_ASC){
            qb.orderAsc(BabyMonitorRecordDao.Properties.RecordTime);
        }

        return qb.list();
    }

    @Override
    public List<BabyMonitorRecord> getRecordWithTypeAndTime(int userId,int type) {
        // Lower bound of the window chosen by type (TYPEZONE_TODAY, TYPEZONE_WEEK or
        // TYPEZONE_MONTH), computed by DateUtils.
        long time = DateUtils.getSpecifiedTimeStamp(type);

        QueryBuilder<BabyMonitorRecord> qb = recordDao.queryBuilder();
        // Both bounds are exclusive, so a row whose recordTime equals the lower bound or the
        // current millisecond is not returned.
        qb.where(BabyMonitorRecordDao.Properties.UserId.eq(userId),
                BabyMonitorRecordDao.Properties.RecordTime.gt(time),
                BabyMonitorRecordDao.Properties.RecordTime.lt(DateUtils.getCurrentMillis()));
        //按测量时间 正序排列
        qb.orderAsc(BabyMonitorRecordDao.Properties.RecordTime);
        return qb.list();
    }

    @Override
    public List<BabyMonitorRecord> getUnReportRecords(int userId) {
        QueryBuilder<BabyMonitorRecord> qb = recordDao.queryBuilder();
        // recordId stays 0 until the record is reported and gets the server's id.
        qb.where(BabyMonitorRecordDao.Properties.UserId.eq(userId),
                BabyMonitorRecordDao.Properties.RecordId.eq(0));
        //按测量时间 正序排列
        qb.orderAsc(BabyMonitorRecordDao.Properties.RecordTime);
        return qb.list();
    }

    @Override
    public boolean clearRecord(int userId) {
        // Deletes every row of the user in one statement, with userId bound as a parameter.
        String delete = "DELETE FROM " + recordDao.getTablename() + " WHERE " +
                BabyMonitorRecordDao.Properties.UserId.columnName + " = ?";
        // Returns false only when execSQL throws an SQLException; deleting zero rows still returns
        // true.
        return execute(delete, new Object[]{userId});
    }

    @Override
    public boolean addRecord(BabyMonitorRecord record) {
        if(record==null){
            return false;
        }
        // insert returns the new rowid, which updateKeyAfterInsert also writes into the record's
        // _id; a positive rowid counts as success.
        return recordDao.insert(record)>0?true:false;
    }

    @Override
    public boolean addRecord(List<BabyMonitorRecord> recordList) {
        // An empty list returns false before any database work.
        if(CollectionUtill.isEmptyList(recordList)){
            return false;
        }
        // All rows are inserted in one transaction, and a failure throws out of this method
        // instead of returning false, so true means every row went in.
        recordDao.insertInTx(recordList);
        return true;
    }

    @Override
    public void syncRecord(List<BabyMonitorRecord> recordList) {
        if(CollectionUtill.isEmptyList(recordList)){
            return;
        }
        // A record whose _id is already stored replaces that row; one without _id is added.
        recordDao.insertOrReplaceInTx(recordList);
    }

    @Override
    public void updateByCreateTime(BabyMonitorRecord record) {
        // Every row whose createTime equals the record's is overwritten, not just one, and that
        // includes its userId column.
        updateBy(BabyMonitorRecordDao.Properties.CreateTime, record.getCreateTime(), record);
    }

    @Override
    public void updateByRecordId(BabyMonitorRecord record) {
        // Rows are matched on recordId alone, without userId, so every row sharing that recordId
        // receives the record's values.
        updateBy(BabyMonitorRecordDao.Properties.RecordId, record.getRecordId(), record);
    }

    /**
     * 更新 指定列等于 value 的记录，除 _id 外的各列都取 record 的值
     * @param column 匹配的列
     * @param value 匹配的值
     * @param record 新的数据
     */
    private void updateBy(Property column, Object value, BabyMonitorRecord record) {
        // Every value is bound; the SET list follows the column order of the DAO's Properties.
        String update = "UPDATE " + recordDao.getTablename() + " SET " +
                BabyMonitorRecordDao.Properties.RecordId.columnName + " = ?, " +
                BabyMonitorRecordDao.Properties.UserId.columnName + " = ?, " +
                BabyMonitorRecordDao.Properties.FileName.columnName + " = ?, " +
                BabyMonitorRecordDao.Properties.HeartRate.columnName + " = ?, " +
                BabyMonitorRecordDao.Properties.AfmWave.columnName + " = ?, " +
                BabyMonitorRecordDao.Properties.TocoWave.columnName + " = ?, " +
                BabyMonitorRecordDao.Properties.BeatBd.columnName + " = ?, " +
                BabyMonitorRecordDao.Properties.Status1.columnName + " = ?, " +
                BabyMonitorRecordDao.Properties.Status2.columnName + " = ?, " +
                BabyMonitorRecordDao.Properties.Duration.columnName + " = ?, " +
                BabyMonitorRecordDao.Properties.RecordTime.columnName + " = ?, " +
                BabyMonitorRecordDao.Properties.StartTime.columnName + " = ?, " +
                BabyMonitorRecordDao.Properties.CreateTime.columnName + " = ? WHERE " +
                column.columnName + " = ?";
        // The arguments follow the thirteen SET placeholders in order, and value comes last for
        // the WHERE placeholder; _id is never set, so each row keeps its key. The result of
        // execute is dropped, so a failed update is only logged.
        execute(update, new Object[]{record.getRecordId(),
                record.getUserId(), record.getFileName(), record.getHeartRate(), record.getAfmWave(),
                record.getTocoWave(), record.getBeatBd(), record.getStatus1(), record.getStatus2(),
                record.getDuration(), record.getRecordTime(), record.getStartTime(),
                record.getCreateTime(), value});
    }

    /**
     * 执行带参数的SQL，出错时为false
     */
    private boolean execute(String sql, Object[] args) {
        try {
            // Runs on the session's Database directly, bypassing the DAO, and reports no count of
            // affected rows.
            recordDao.getSession().getDatabase().execSQL(sql, args);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 查询指定 startTime 的历史记录
     * @param userId 用户ID
     * @param startTime 指定开始时间
     * @return 历史记录
     */
    public List<BabyMonitorRecord> getRecordsByStartTime(int userId,String startTime) {
        QueryBuilder<BabyMonitorRecord> qb = recordDao.queryBuilder();
        // startTime is compared as text for exact equality; rows with a NULL startTime never
        // match.
        qb.where(BabyMonitorRecordDao.Properties.UserId.eq(userId),
                BabyMonitorRecordDao.Properties.StartTime.eq(startTime));
        //按测量时间 正序排列
        qb.orderAsc(BabyMonitorRecordDao.Properties.RecordTime);
        return qb.list();
    }

    /**
     * 更新 指定startTime 的 时长（Duration）
     * @param userId 用户ID
     * @param startTime 指定开始时间
     * @param duration 指定的时长
     * @return 更新结果
     */
    public boolean updateDuration(int userId, String startTime, int duration) {
        // duration and userId are ints written into the SQL text; only startTime is bound.
        String update = "UPDATE " + recordDao.getTablename() + " SET " + BabyMonitorRecordDao.Properties.Duration.columnName +
                " = " + duration + " WHERE " + BabyMonitorRecordDao.Properties.UserId.columnName + " = " + userId +
                " AND " + BabyMonitorRecordDao.Properties.StartTime.columnName + " = ?";
        try {
            recordDao.getSession().getDatabase().execSQL(update, new Object[]{startTime});
            // Also returns true when no row matches the user and startTime, since execSQL gives no
            // row count.
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 按StartTime分组查询出记录 （获得总数）
     * @param userId 用户ID
     * @return 分组后的历史记录
     */
    public List<BabyMonitorRecord> groupRecords(int userId) {
        // SQLite returns one row per distinct startTime of the user and takes the other columns
        // from one of that group's rows; rows with a NULL startTime form a single group.
        String sql = "select * from " + recordDao.getTablename() + " where " + BabyMonitorRecordDao.Properties.UserId.columnName
                + " = ? group by " + BabyMonitorRecordDao.Properties.StartTime.columnName;
        Cursor cursor = null;
        try {
            // rawQuery binds only strings, so userId is passed as its decimal text.
            cursor = recordDao.getSession().getDatabase().rawQuery(sql, new String[]{userId + ""});
            if (cursor == null)
                return null;

            List<BabyMonitorRecord> list = new ArrayList<>();
            while (cursor.moveToNext()) {
                // Only the six columns read below are filled; _id, recordId and the heart rate,
                // wave and status fields are not set here.
                BabyMonitorRecord record = new BabyMonitorRecord();
                record.setStartTime(cursor.getString(cursor.getColumnIndex(BabyMonitorRecordDao.Properties.StartTime.columnName)));
                record.setCreateTime(cursor.getLong(cursor.getColumnIndex(BabyMonitorRecordDao.Properties.CreateTime.columnName)));
                record.setRecordTime(cursor.getLong(cursor.getColumnIndex(BabyMonitorRecordDao.Properties.RecordTime.columnName)));
                record.setDuration(cursor.getInt(cursor.getColumnIndex(BabyMonitorRecordDao.Properties.Duration.columnName)));
                record.setUserId(cursor.getInt(cursor.getColumnIndex(BabyMonitorRecordDao.Properties.UserId.columnName)));
                record.setFileName(cursor.getString(cursor.getColumnIndex(BabyMonitorRecordDao.Properties.FileName.columnName)));
                list.add(record);
            }
            // The list is empty when the user has no rows; null is returned instead for a missing
            // cursor or an SQLException.
            return list;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early returns, so the cursor is always closed.
            if (cursor != null)
                cursor.close();
        }
    }
}
