/*
 * Feeds a grid with one cell per AppItem in the given list. Each cell shows the item's name as a
 * single-line marquee and the item's icon, which Glide loads from its URL. Cells are reused
 * through a holder stored in the view tag. Because the list is read by reference, the grid shows
 * its current contents whenever it next asks for views.
 */
package click.audiovideomixer.ClickSplash;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import click.audiovideomixer.R;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class AppGridAdapter extends BaseAdapter {

	Context context;
	/**
	 * Held by reference, not copied; a null list makes getCount throw.
	 */
	ArrayList<AppItem> apps;
	LayoutInflater inflater;

	private class ViewHolder {
		TextView title;

		ImageView icon;
	}

	public AppGridAdapter(Context context, ArrayList<AppItem> apps) {
		this.context = context;
		this.apps = apps;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the AppItem, and getItemId does the same, so ids
		// are plain list indexes.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {

		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();

			view = inflater.inflate(R.layout.splash_adview_listitem1, null);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		holder.icon = (ImageView) view.findViewById(R.id.appicon);
		holder.title = (TextView) view.findViewById(R.id.appname);
		holder.title.setText(apps.get(pos).getName());
		// Selection is what lets the marquee run; with a repeat limit of -1 it scrolls without end
		// for names too long for the cell.
		holder.title.setSelected(true);
		holder.title.setSingleLine(true);
		holder.title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		holder.title.setHorizontallyScrolling(true);
		holder.title.setLines(1);
		holder.title.setMarqueeRepeatLimit(-1);

		// Glide loads asynchronously into the reused ImageView, so a recycled cell's earlier
		// request is replaced by this one.
		Glide.with(context).load(apps.get(pos).getIconUrl())
				.into(holder.icon);

		return view;
	}

}
