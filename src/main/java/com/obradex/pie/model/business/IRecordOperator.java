package com.obradex.pie.model.business;

import java.util.List;

/**
 * The ORDER_* and TYPEZONE_* families share the values 1 and 2. Passing a constant from the wrong
 * family still compiles and quietly changes the meaning.
 */
public interface IRecordOperator<T> {

    /**降序 查询*/
    int ORDER_DESC=1;

    /**升序 查询*/
    int ORDER_ASC=2;

    /**查询今日数据*/
    int TYPEZONE_TODAY = 1;
    /**查询最近一周的数据*/
    int TYPEZONE_WEEK = 2;
    /**查询近一个月*/
    int TYPEZONE_MONTH = 3;

    /**
     * 清空指定用 用户数据
     * @param userId 用户Id
     * @return true 清除成功 ，false 清除失败
     */
    boolean clearRecord(int userId);

    /**
     * 查询指定 userId 的历史记录
     * @param userId 用户ID
     * @return 历史记录
     */
    List<T> getAllRecord(int userId,int order);

    /**
     * 通过时间查询
     * 今日、近一周、近一月
     * @param type 查询类型 1 查询今日数据  2查询最近一周的数据  3查询近一个月
     * @return 符合条件的 记录
     */
    List<T> getRecordWithTypeAndTime(int userId,int type);

    /**
     * 获取未上报的数据
     * @param userId 用户ID
     */
    List<T> getUnReportRecords(int userId);

    /**
     * 添加一条数据
     * @param record 待添加的数据
     */
    boolean addRecord(T record);

    /**
     * 添加多条数据
     * @param recordList 集合
     */
    boolean addRecord(List<T> recordList);

    /**
     * 更新数据
     * @param record 待更新的数据
     */
    void updateByRecordId(T record);

    /**
     * 更新数据
     * @param record 待更新的数据
     */
    void updateByCreateTime(T record);

    /**
     * 同步数据
     * @param records 待同步的数据
     */
    void syncRecord(List<T> records);

}
