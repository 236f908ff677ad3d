/*
 * Abstract RecyclerView adapter where a subclass gives the layout for each view type and fills one
 * row in convert, with the item and its position. The VH holder inflates that layout and caches
 * child views by id, so each id is searched once per holder. The public data list may be null: the
 * count is then 0 and the add methods create an empty list on demand.
 */
package com.sn.library.common;

import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sn.library.common.callback.ItemClickCallback;

import java.util.ArrayList;
import java.util.List;

public abstract class QuickAdapter<T> extends RecyclerView.Adapter<QuickAdapter.VH> {

	public List<T> list;

	protected ItemClickCallback callback;

	public QuickAdapter(List<T> initDatas) {
		// Kept by reference. Null is allowed, and the count is then 0 until a list is set or an
		// item is added.
		this.list = initDatas;
	}

	public void setItemClickedCallback(ItemClickCallback cb) {
		this.callback = cb;
	}

	@Override
	public VH onCreateViewHolder(ViewGroup parent, int viewType) {
		// viewType comes from getItemViewType, which this class leaves at RecyclerView's default
		// of 0.
		return VH.get(parent, getLayoutId(viewType));
	}

	@Override
	public void onBindViewHolder(VH holder, int position) {
		convert(holder, list.get(position), position);
	}

	public abstract void convert(VH holder, T t, int position);

	public abstract int getLayoutId(int viewType);

	/**
	 * 删除所有logItem
	 */
	public void removeAllItems() {
		if (this.list != null) {
			this.list.clear();
			notifyDataSetChanged();
		}
	}

	/**
	 * 在列表第一行增加一个logItem
	 * 
	 * @param t
	 */
	public void addItem(T t) {
		if (this.list == null) {
			this.list = new ArrayList<T>();
		}
		this.list.add(0, t);
		notifyItemInserted(0);
	}

	/**
	 * 在列表末尾增加一个logItem
	 * 
	 * @param t
	 */
	public void addItemToLast(T t) {
		if (this.list == null) {
			this.list = new ArrayList<T>();
		}
		this.list.add(t);
		// Notifies the new last position: a list of 4 becomes 5 and position 4 is notified.
		notifyItemInserted(list.size() - 1);
	}

	public void updateItems(List<T> initDatas) {
		if (this.list != null && this.list != initDatas) {
			// The old list is emptied in place before the swap, so any other holder of that list
			// sees it empty. The same list passed back is kept as it is.
			this.list.clear();
		}
		this.list = initDatas;

		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return list == null ? 0 : list.size();
	}

	public static class VH extends RecyclerView.ViewHolder {

		/**
		 * Cache of child views keyed by view id, filled lazily by the getters below and shared by
		 * all of them.
		 */
		private SparseArray<View> mViews;
		private View mConvertView;

		private VH(View itemView) {
			super(itemView);
			mConvertView = itemView;
			mViews = new SparseArray<View>();
		}

		public static VH get(ViewGroup parent, int layoutId) {
			// Inflated against parent for its layout parameters but not attached, since
			// RecyclerView adds the item view itself.
			View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
			return new VH(itemView);
		}

		/**
		 * 通过控件的Id获取对于的控件，如果没有则加入views
		 * 
		 * @param viewId
		 * @return
		 */
		public <T extends View> T getView(int viewId) {
			// The cast is unchecked: asking for the wrong type fails with ClassCastException where
			// the caller uses the result.
			View view = mViews.get(viewId);
			if (view == null) {
				view = mConvertView.findViewById(viewId);
				mViews.put(viewId, view);
			}
			return (T) view;
		}

		public ImageView getImageView(int viewId) {
			View view = mViews.get(viewId);
			if (view == null) {
				view = mConvertView.findViewById(viewId);
				mViews.put(viewId, view);
			}
			return (ImageView) view;
		}

		public TextView getTextView(int viewId) {
			View view = mViews.get(viewId);
			if (view == null) {
				view = mConvertView.findViewById(viewId);
				mViews.put(viewId, view);
			}
			return (TextView) view;
		}

		public Button getButton(int viewId) {
			View view = mViews.get(viewId);
			if (view == null) {
				view = mConvertView.findViewById(viewId);
				mViews.put(viewId, view);
			}
			return (Button) view;
		}

		/**
		 * 通过控件的Id设置text
		 * 
		 * @param viewId
		 * @param text
		 * @return
		 */
		public TextView setText(int viewId, String text) {
			// Returns the text view so callers can chain more changes on it.
			TextView view = getView(viewId);
			view.setText(text);
			return view;
		}

		/**
		 * Takes a SpannableStringBuilder so styled spans are kept in the text.
		 */
		public TextView setText(int viewId, SpannableStringBuilder style) {
			TextView view = getView(viewId);
			view.setText(style);
			return view;
		}
	}
}
