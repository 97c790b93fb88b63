/*
 * Subclasses write getView and reach rows through getItem and getContext; the list is kept as the
 * same reference it was given, so later edits to it show only after notifyDataSetChanged.
 */
package lib.android.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/** A BaseAdapter over a list; subclasses write getView. */
public abstract class SimpleListAdapter<T> extends BaseAdapter {
	private final Context context;
	private final List<T> items;

	public SimpleListAdapter(Context context, List<T> items) {
		this.context = context;
		this.items = items;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return items == null ? 0 : items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position is the id, so an item's id changes when rows before it are inserted or
		// removed.
		return position;
	}
}
