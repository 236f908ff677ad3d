/*
 * Tests BabyMonitorRecordOperator against the application's own database: rows built by reading
 * are inserted, then queried, updated by createTime or by recordId, synced and cleared. Each test
 * also stores a row for user 8 so that per-user filtering is checked. Heart rates serve as row
 * labels, so comparing the list from heartRates shows both which rows a query returns and their
 * order.
 */
package com.obradex.pie.model.business;

import com.obradex.pie.model.app.bean.BabyMonitorRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * BabyMonitorRecordOperator on the application's own database (MyApplication's DaoSession).
 */
@RunWith(RobolectricTestRunner.class)
public class RecordOperatorTest {

    /**
     * Fills every field a stored row needs; start time and file name are fixed, and recordTime
     * doubles as createTime.
     */
    private static BabyMonitorRecord reading(int userId, long recordTime, int heartRate) {
        BabyMonitorRecord record = new BabyMonitorRecord();
        record.setUserId(userId);
        record.setStartTime("2024-05-01 10:00:00");
        record.setFileName("1714528800000");
        record.setRecordTime(recordTime);
        // Same value as recordTime, so updateByCreateTime can later find the row by the timestamp
        // it was read with.
        record.setCreateTime(recordTime);
        record.setHeartRate(heartRate);
        return record;
    }

    /**
     * Keeps the query's order, so the asserted lists test ordering as well as content.
     */
    private static List<Integer> heartRates(List<BabyMonitorRecord> records) {
        List<Integer> rates = new ArrayList<>();
        for (BabyMonitorRecord record : records) {
            rates.add(record.getHeartRate());
        }
        return rates;
    }

    @Test
    public void filledMethodsReadAndWriteTheStore() {
        BabyMonitorRecordOperator operator = new BabyMonitorRecordOperator();
        // Offsets from now give ascending times -3000, -2000, -1000, so the expected order is 120,
        // 121, 122 even though the rows are inserted out of order.
        long now = System.currentTimeMillis();
        operator.addRecord(Arrays.asList(reading(7, now - 2000, 121), reading(7, now - 3000, 120),
                reading(7, now - 1000, 122), reading(8, now - 1000, 130)));

        // nothing reported yet: the user's rows in time order
        assertEquals(Arrays.asList(120, 121, 122), heartRates(operator.getUnReportRecords(7)));

        // the row with that createTime takes every value of the record, quote included
        BabyMonitorRecord reported = reading(7, now - 2000, 140);
        reported.setRecordId(55);
        reported.setFileName("it's");
        reported.setDuration(90);
        // After this the row at now - 2000 no longer counts as unreported, leaving 120 and 122.
        operator.updateByCreateTime(reported);
        assertEquals(Arrays.asList(120, 122), heartRates(operator.getUnReportRecords(7)));

        // the row with that recordId
        BabyMonitorRecord changed = reading(7, now - 2000, 150);
        changed.setRecordId(55);
        changed.setFileName("it's");
        changed.setDuration(91);
        // Matches on recordId 55, so the same middle row now holds 150 and duration 91; the quote
        // in the file name must survive the update unchanged.
        operator.updateByRecordId(changed);
        List<BabyMonitorRecord> all = operator.getAllRecord(7, IRecordOperator.ORDER_ASC);
        assertEquals(Arrays.asList(120, 150, 122), heartRates(all));
        assertEquals("it's", all.get(1).getFileName());
        assertEquals(91, all.get(1).getDuration());
        assertEquals(55, all.get(1).getRecordId());

        // sync replaces a stored row (same _id) and adds a new one
        BabyMonitorRecord first = all.get(0);
        first.setHeartRate(99);
        operator.syncRecord(Arrays.asList(first, reading(7, now - 500, 123)));
        assertEquals(Arrays.asList(99, 150, 122, 123),
                heartRates(operator.getAllRecord(7, IRecordOperator.ORDER_ASC)));

        // clearing removes that user's rows only
        assertTrue(operator.clearRecord(7));
        assertEquals(0, operator.getAllRecord(7, IRecordOperator.ORDER_ASC).size());
        assertEquals(Arrays.asList(130), heartRates(operator.getAllRecord(8, IRecordOperator.ORDER_ASC)));
    }

    @Test
    public void typeAndTimeStartAtTodayLastWeekAndLastMonth() {
        // Midnight today; week is seven days earlier and month one calendar month earlier, both at
        // midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long today = calendar.getTimeInMillis();
        calendar.add(Calendar.DAY_OF_MONTH, -7);
        long week = calendar.getTimeInMillis();
        calendar.setTimeInMillis(today);
        calendar.add(Calendar.MONTH, -1);
        long month = calendar.getTimeInMillis();
        long now = System.currentTimeMillis();

        BabyMonitorRecordOperator operator = new BabyMonitorRecordOperator();
        // Rows at exactly each midnight test the lower bound: 5 (today), 3 (week) and 1 (month)
        // fall outside their own range, though 5 and 3 count for the wider ranges; 7 lies a minute
        // after now and 8 belongs to user 8, so neither appears anywhere.
        operator.addRecord(Arrays.asList(reading(7, today + 1, 6), reading(7, month, 1),
                reading(7, now + 60000, 7), reading(7, week + 1, 4), reading(7, month + 1, 2),
                reading(7, today, 5), reading(7, week, 3), reading(8, today + 1, 8)));

        // each range starts after its midnight and ends before now, in time order
        assertEquals(Arrays.asList(6),
                heartRates(operator.getRecordWithTypeAndTime(7, IRecordOperator.TYPEZONE_TODAY)));
        assertEquals(Arrays.asList(4, 5, 6),
                heartRates(operator.getRecordWithTypeAndTime(7, IRecordOperator.TYPEZONE_WEEK)));
        assertEquals(Arrays.asList(2, 3, 4, 5, 6),
                heartRates(operator.getRecordWithTypeAndTime(7, IRecordOperator.TYPEZONE_MONTH)));
    }
}
