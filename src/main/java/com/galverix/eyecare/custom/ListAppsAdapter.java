package com.galverix.eyecare.custom;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * One row an installed app: its name, and its icon when needLoadIcon. getItem gives the package
 * name and each row's tag is the app's name.
 */
public class ListAppsAdapter extends BaseAdapter {
	private final Context ctx;
	private final List<String> names;
	private final List<String> packages;
	private final boolean needLoadIcon;

	public ListAppsAdapter(Context ctx, List<String> names, List<String> packages, boolean needLoadIcon) {
		this.ctx = ctx;
		this.names = names;
		this.packages = packages;
		this.needLoadIcon = needLoadIcon;
	}

	@Override
	public int getCount() {
		return packages.size();
	}

	@Override
	public Object getItem(int position) {
		return packages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			row = LayoutInflater.from(ctx).inflate(android.R.layout.activity_list_item, parent, false);
		}
		((TextView) row.findViewById(android.R.id.text1)).setText(names.get(position));
		ImageView icon = (ImageView) row.findViewById(android.R.id.icon);
		icon.setImageDrawable(null);
		if (needLoadIcon) {
			try {
				icon.setImageDrawable(ctx.getPackageManager().getApplicationIcon(packages.get(position)));
			} catch (PackageManager.NameNotFoundException ex) {
				// the app went away since the list was made: no icon
			}
		}
		row.setTag(names.get(position));
		return row;
	}
}
