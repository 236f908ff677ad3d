/*
 * Holds one persisted monitoring reading as a greenDAO entity: each field marked @Property maps to
 * the column of the same name in BABY_MONITOR_RECORD, while the two @Transient fields carry live
 * values that never reach the table. The fourteen-argument constructor takes the persisted columns
 * in declaration order, and the no-argument one leaves every field at its default, with _id null.
 */
package com.obradex.pie.model.app.bean;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Property;
import org.greenrobot.greendao.annotation.Transient;

import java.io.Serializable;

/**
 * 胎儿监护 单条记录（一次读数）
 * <p/>
 * 同一次监护的记录共用 startTime 和 fileName（声音文件名）。
 * Serializable，以便通过 Intent 传给回放页面。
 */
@Entity(nameInDb = "BABY_MONITOR_RECORD")
public class BabyMonitorRecord implements Serializable {

    /**
     * Fixed explicitly so the serialized form does not depend on a computed default id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A Long rather than long so null can mean not yet inserted; greenDAO fills it with the
     * generated key on insert.
     */
    @Id
    @Property(nameInDb = "_id")
    private Long _id;

    /** 上报后服务器返回的报告ID，0 表示未上报 */
    @Property(nameInDb = "recordId")
    private int recordId;

    @Property(nameInDb = "userId")
    private int userId;

    /** 声音文件名（不含后缀） */
    @Property(nameInDb = "fileName")
    private String fileName;

    @Property(nameInDb = "heartRate")
    private int heartRate;

    @Property(nameInDb = "afmWave")
    private int afmWave;

    @Property(nameInDb = "tocoWave")
    private int tocoWave;

    @Property(nameInDb = "beatBd")
    private int beatBd;

    @Property(nameInDb = "status1")
    private int status1;

    @Property(nameInDb = "status2")
    private int status2;

    /** 监护时长（单位：秒） */
    @Property(nameInDb = "duration")
    private int duration;

    /** 测量时间（毫秒） */
    @Property(nameInDb = "recordTime")
    private long recordTime;

    /** 监护开始时间 yyyy-MM-dd HH:mm:ss */
    @Property(nameInDb = "startTime")
    private String startTime;

    @Property(nameInDb = "createTime")
    private long createTime;

    /** 设备电量，仅实时展示，不入库 */
    @Transient
    private int devicePower;

    /** 胎心信号强度，仅实时展示，不入库 */
    @Transient
    private int fhrSignal;

    /**
     * Argument order must match the column fields; devicePower and fhrSignal are not parameters,
     * so records built this way hold 0 for both.
     */
    public BabyMonitorRecord(Long _id, int recordId, int userId, String fileName, int heartRate,
                             int afmWave, int tocoWave, int beatBd, int status1, int status2,
                             int duration, long recordTime, String startTime, long createTime) {
        this._id = _id;
        this.recordId = recordId;
        this.userId = userId;
        this.fileName = fileName;
        this.heartRate = heartRate;
        this.afmWave = afmWave;
        this.tocoWave = tocoWave;
        this.beatBd = beatBd;
        this.status1 = status1;
        this.status2 = status2;
        this.duration = duration;
        this.recordTime = recordTime;
        this.startTime = startTime;
        this.createTime = createTime;
    }

    /**
     * Leaves _id null, so inserting such a record creates a new row.
     */
    public BabyMonitorRecord() {
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public int getAfmWave() {
        return afmWave;
    }

    public void setAfmWave(int afmWave) {
        this.afmWave = afmWave;
    }

    public int getTocoWave() {
        return tocoWave;
    }

    public void setTocoWave(int tocoWave) {
        this.tocoWave = tocoWave;
    }

    public int getBeatBd() {
        return beatBd;
    }

    public void setBeatBd(int beatBd) {
        this.beatBd = beatBd;
    }

    public int getStatus1() {
        return status1;
    }

    public void setStatus1(int status1) {
        this.status1 = status1;
    }

    public int getStatus2() {
        return status2;
    }

    public void setStatus2(int status2) {
        this.status2 = status2;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(long recordTime) {
        this.recordTime = recordTime;
    }

    /**
     * Kept as formatted text, so ordering by it relies on the fixed-width yyyy-MM-dd HH:mm:ss
     * pattern sorting the same way as time does.
     */
    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getDevicePower() {
        return devicePower;
    }

    public void setDevicePower(int devicePower) {
        this.devicePower = devicePower;
    }

    /**
     * Only values set on this object in memory appear here; a record loaded from the database
     * reads 0.
     */
    public int getFhrSignal() {
        return fhrSignal;
    }

    public void setFhrSignal(int fhrSignal) {
        this.fhrSignal = fhrSignal;
    }
}
