/*
 * Binds each stored recording to a list row that shows its start time and duration, and shows the
 * consult button only for longer recordings. Tapping a row opens PlayMonitorRecordActivity for
 * that record, started from the activity passed to the constructor.
 */
package com.obradex.pie.view.monitor;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.obradex.pie.R;
import com.obradex.pie.model.app.bean.BabyMonitorRecord;
import com.obradex.pie.utill.DateUtils;
import com.sn.library.common.QuickAdapter;

import java.util.List;

public class LocalRecordAdapter extends QuickAdapter<BabyMonitorRecord> {
    private Activity mContext;

    public LocalRecordAdapter(Activity mContext, List<BabyMonitorRecord> mList) {
        super(mList);
        this.mContext = mContext;
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_local_record;
    }

    @Override
    public void convert(VH vh, final BabyMonitorRecord data, int position) {
        TextView tvTime = vh.getTextView(R.id.item_time);
        TextView tvDuration = vh.getTextView(R.id.item_duration);
        TextView tvConsult = vh.getTextView(R.id.item_consult);

        // 时长少于两分钟，不展示咨询按钮
        if (data.getDuration() < 60 * 2) {
            // Duration is in seconds, so 119 hides the button and 120 shows it.
            tvConsult.setVisibility(View.GONE);
        } else {
            // Visibility is set in both branches because row views are reused, and a hidden button
            // would otherwise stay hidden on a longer recording.
            tvConsult.setVisibility(View.VISIBLE);
        }

        tvDuration.setText("时长" + DateUtils.secToMS(data.getDuration()));
        tvTime.setText(data.getStartTime());

        View itemView = vh.getView(R.id.item_view);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // data is final, so the listener captures this row's record. The listener is set
                // again on every bind because rows are reused.
                PlayMonitorRecordActivity.start(mContext, data);
            }
        });
    }
}
