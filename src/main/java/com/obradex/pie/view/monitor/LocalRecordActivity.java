/*
 * Screen listing the current user's locally stored monitoring recordings. onCreate sets up a
 * vertical list and calls initData, which fetches the grouped records on an I/O thread and then
 * calls loadData on the main thread. loadData fills the adapter or shows the empty state.
 * recordList is written by the background step and read by loadData, and the observeOn hop makes
 * that read happen after the write.
 */
package com.obradex.pie.view.monitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

import com.obradex.pie.R;
import com.obradex.pie.base.AppGlobal;
import com.obradex.pie.base.TitleBarActivity;
import com.obradex.pie.model.app.bean.BabyMonitorRecord;
import com.obradex.pie.model.business.BabyMonitorRecordOperator;
import com.obradex.pie.utill.LayoutManagerUtill;
import com.sn.library.util.ActivityUtils;
import com.sn.library.util.CollectionUtill;
import com.sn.library.view.loading.LoadingLayout;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class LocalRecordActivity extends TitleBarActivity {
    private static final String TAG = "LocalRecordActivity";

    private RecyclerView recyclerView;
    private LocalRecordAdapter adapter;
    private List<BabyMonitorRecord> recordList;
    private BabyMonitorRecordOperator recordOperator;

    public static void start(Activity mContext) {
        ActivityUtils.start(mContext, new Intent(mContext, LocalRecordActivity.class));
    }

    @Override
    protected int getContentViewID() {
        return R.layout.activity_local_record;
    }

    @Override
    public void onCreate(final @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置标题头
        showBack();
        setTitle("本地记录");

        // 关联视图
        recyclerView = findViewById(R.id.recyle_record);
        LayoutManagerUtill.setVerticalLayout(this, recyclerView);
        initData();
    }

    private void initData() {
        if (recordOperator == null) {
            recordOperator = new BabyMonitorRecordOperator();
        }

        // Observable.just(0) only starts the work. The mapped empty string is discarded, and the
        // result reaches loadData through the recordList field instead.
        Observable.just(0)
                .map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        // Runs on the I/O scheduler because of subscribeOn, which keeps the
                        // database query off the main thread.
                        recordList = recordOperator.groupRecords(AppGlobal.userId);
                        return "";
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        // Runs on the main thread because of observeOn, which is needed because
                        // loadData touches the RecyclerView.
                        loadData();
                    }
                });
    }

    private void loadData() {
        // The first load creates and attaches the adapter; later loads pass the new list to the
        // existing adapter.
        if (adapter == null) {
            adapter = new LocalRecordAdapter(this, recordList);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.updateItems(recordList);
        }
        // 没有记录时展示空页面
        if (CollectionUtill.isEmptyList(recordList)) {
            ((LoadingLayout) findViewById(R.id.commonLoadingLayout)).setStatus(LoadingLayout.STATUS_EMPTY);
        }
    }

}
