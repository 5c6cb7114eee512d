/*
 * Feeds the drawer list: each row shows a NavItem's name and icon, plus a badge when isNew is set.
 * Rows are recycled through a ViewHolder kept in the view's tag, so each getView call rebinds
 * every field of the row.
 */
package com.norsato.android.stickerlibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import beauty.plus.sweet.snap.camera.R;

public class StickerNavAdapter extends BaseAdapter {

	Context context;
	NavItem[] navItems;

	public StickerNavAdapter(Context ctx, NavItem[] items) {
		this.context = ctx;
		this.navItems = items;
	}

	@Override
	public int getCount() {
		return navItems.length;
	}

	@Override
	public Object getItem(int i) {
		return navItems[i];
	}

	@Override
	public long getItemId(int i) {
		// Every row reports id 0, so click handlers must go by position.
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder vh;
		if (view == null) {
			// context must be an Activity for this cast; the fragment passes getActivity().
			view = ((Activity) context).getLayoutInflater().inflate(R.layout.item_sticker_nav_list, viewGroup, false);
			vh = new ViewHolder();
			vh.nameText = (TextView) view.findViewById(R.id.nav_list_text);
			vh.icon = (ImageView) view.findViewById(R.id.nav_list_image);
			vh.newBadge = (ImageView) view.findViewById(R.id.nav_list_new_badge);
			view.setTag(vh);
		} else {
			vh = (ViewHolder) view.getTag();
		}

		vh.nameText.setText(navItems[i].name);
		vh.icon.setImageResource(navItems[i].iconResId);

		// only the font studio flavour tints the first icon
		if ("SweetSnapCamera".equals("FontStudioOverlay") && i == 0) {
			vh.icon.setColorFilter(ContextCompat.getColor(context, R.color.black_30), PorterDuff.Mode.MULTIPLY);
		}

		// Set in both branches because a recycled row may still show the badge of the item it held
		// before.
		if (navItems[i].isNew) {
			vh.newBadge.setVisibility(View.VISIBLE);
		} else {
			vh.newBadge.setVisibility(View.INVISIBLE);
		}
		return view;
	}

	static class ViewHolder {
		ImageView icon;
		TextView nameText;
		ImageView newBadge;
	}
}
