/*
 * Abstract RecyclerView adapter that keeps a context and a list of items, leaving holder creation
 * and binding to subclasses. Each change method edits the list and then sends the matching notify:
 * single inserts and removals notify their position, bulk changes notify the whole set. Click
 * callbacks are stored here for subclasses to use when binding.
 */
package com.sn.library.common;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.sn.library.common.callback.ItemClickCallback;
import com.sn.library.common.callback.ItemLongPressCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * RecyclerView的Adapter类
 *
 * @param <T>
 *            展示的数据模型类型
 * @param <VH>
 *            RecyclerView的ViewHolder实例的类型
 */
public abstract class BaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	protected List<T> list;
	protected Context context;

	/** logItem点击监听的实例 */
	protected ItemClickCallback callback;
	
	/** logItem的长按事件监听实例 */
	protected ItemLongPressCallback longClickCallback;

	public BaseRecyclerAdapter(Context context) {
		this.context = context;
		this.list = new ArrayList<T>();
	}

	/**
	 * The list is kept by reference, so the caller and the adapter share changes; changes made
	 * outside are not shown until a notify.
	 */
	public BaseRecyclerAdapter(Context context, List<T> list) {
		if (list == null) {
			list = new ArrayList<T>();
		}
		this.context = context;
		this.list = list;
	}

	public BaseRecyclerAdapter(Context context, T[] args) {
		this.context = context;
		this.list = new ArrayList<T>();
		Collections.addAll(this.list, args);
	}

	/**
	 * 获得adapter中索引为position位置的元素对象
	 * 
	 * @param position
	 * @return
	 */
	public T getItem(int position) {
		return list.get(position);
	}

	@Override
	public int getItemCount() {
		int count = 0;
		if (list != null) {
			count = list.size();
		}
		return count;
	}

	/**
	 * 更新数据
	 * 
	 * @param list
	 */
	public void updateItems(List<T> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	/**
	 * 增加单个数据logItem在列表的第一行
	 * 
	 * @param object
	 */
	public void addItem(T object) {
		this.list.add(0, object);
		notifyItemInserted(0);
	}
	
	/**
	 * 增加单个数据logItem在列表id的位置
	 * 
	 * @param object
	 */
	public void addItem(T object, int id) {
		// The position is capped at the size: with 3 items and id 10 the item goes in at 3, the
		// end.
		int position = Math.min(id, list.size());
		this.list.add(position, object);
		notifyItemInserted(position);
	}

	/**
	 * 增加更多数据items
	 * 
	 * @param items
	 */
	public void addItems(List<T> items) {
		if (items == null)
			return;
		int last = this.list.size();
		this.list.addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * 删除索引为id的logItem数据
	 * 
	 * @param id
	 */
	public void removeItem(int id) {
		// Positions past the end are ignored: with 3 items, id 3 returns at once.
		if(id > list.size() - 1){
			return;
		}
		this.list.remove(id);
		notifyItemRemoved(id);
	}

	/**
	 * 删除指定logItem
	 * 
	 *            logItem对象
	 */
	public void removeItem(T item) {
		int index = 0;
		for (ListIterator<T> iterator = list.listIterator(); iterator.hasNext();) {
			// Matches by identity (==) rather than equals(), and checks every element. After a
			// removal the next element takes the same position, so the index stays.
			if (iterator.next() == item) {
				iterator.remove();
				// Example: removing x from [a, x, b, x] notifies 1, then 2, the positions each x
				// held at the moment it was removed.
				notifyItemRemoved(index--);
			}
			index++;
		}
	}

	/**
	 * 删除所有logItem
	 */
	public void removeAllItems() {
		this.list.clear();
		notifyDataSetChanged();
	}

	/**
	 * Returns the live list, not a copy; editing it needs a notify to show.
	 */
	public List<T> getData() {
		if (this.list != null) {
			return this.list;
		}
		
		return null;
	}

	public ItemClickCallback getCallback() {
		return callback;
	}

	public void setItemClickCallback(ItemClickCallback callback) {
		this.callback = callback;
	}
}
