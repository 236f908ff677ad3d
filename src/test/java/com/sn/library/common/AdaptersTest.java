/*
 * Checks the list bookkeeping of the library adapters without any RecyclerView attached: items are
 * added to and removed from the adapter's data, and change notifications are captured by a
 * registered data observer. The anonymous subclass returns no holder and binds nothing, because no
 * view is ever created.
 */
package com.sn.library.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.obradex.pie.model.app.bean.BabyMonitorRecord;
import com.obradex.pie.view.monitor.LocalRecordAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The library's list adapters: QuickAdapter through the record list's adapter, BaseRecyclerAdapter
 * through a bare subclass.
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    @Test
    public void quickAdapterAddsToNullListAndKeepsItsOwnListOnUpdate() {
        BabyMonitorRecord first = new BabyMonitorRecord();
        BabyMonitorRecord last = new BabyMonitorRecord();
        // Starts from a null list, so the first add must create one. addItemToLast puts its item
        // at the end and addItem puts its item in front, which gives [first, last].
        LocalRecordAdapter adapter = new LocalRecordAdapter(null, null);
        adapter.addItemToLast(last);
        adapter.addItem(first);
        assertEquals(Arrays.asList(first, last), adapter.list);

        // The caller changes the adapter's own list and hands it back.
        List<BabyMonitorRecord> records = adapter.list;
        records.remove(first);
        // The list handed back is the adapter's own list, already changed, so the update must keep
        // its items rather than clear them; one item, last, remains.
        adapter.updateItems(records);
        assertEquals(1, adapter.getItemCount());
        assertSame(last, adapter.list.get(0));
    }

    @Test
    public void removingARepeatedItemNotifiesEachRemovedPosition() {
        final String twice = "twice";
        BaseRecyclerAdapter<String, RecyclerView.ViewHolder> adapter =
                new BaseRecyclerAdapter<String, RecyclerView.ViewHolder>(null, new String[]{twice, "other", twice}) {
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        return null;
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    }
                };
        final List<Integer> removed = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed.add(positionStart);
            }
        });
        // Both copies go. The first is removed at 0, and the second then shifts from 2 to 1, so
        // the observer sees starts 0 and 1.
        adapter.removeItem(twice);
        assertEquals(Arrays.asList(0, 1), removed);
        assertEquals(Arrays.asList("other"), adapter.getData());
    }
}
