/*
 * A ListView adapter for paired devices. Each item is a map read with the VALRTApplication name,
 * address and status keys. getView reuses row views through a tagged holder and turns the status
 * value into localized text for the three known states.
 */
package com.fentatra.ECallMobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fentatra.ECallMobile.R;
import com.fentatra.ECallMobile.VALRTApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class PairedDeviceAdapter extends BaseAdapter {

	/**
	 * Cached references to a row's text views, stored as the row view's tag.
	 */
	public static class ViewHolder {
		public TextView name;
		public TextView address;
		public TextView status;
	}

	private Context activity;
	private LayoutInflater inflater;
	private ArrayList<HashMap<String, String>> list;

	public PairedDeviceAdapter(Context activity,
			ArrayList<HashMap<String, String>> list) {
		this.activity = activity;
		this.list = list;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Kept as a field across getView calls, so a status matching none of the three states shows
	 * the text of the row bound just before it.
	 */
	private String connectionStatus;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// A new row is inflated and tagged with its holder only when there is no view to recycle;
		// otherwise the holder is taken from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_paired_device,
					null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView
					.findViewById(R.id.device_name_textview);
			holder.address = (TextView) convertView
					.findViewById(R.id.device_address_textview);
			holder.status = (TextView) convertView
					.findViewById(R.id.device_status_textview);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Matched without regard to case, for example "connected" and "CONNECTED" give the same
		// text.
		if (list.get(position).get(VALRTApplication.DEVICE_STATUS).equalsIgnoreCase(VALRTApplication.CONNECTING)) {
			connectionStatus = activity.getString(R.string.connecting_text);
		} else if (list.get(position).get(VALRTApplication.DEVICE_STATUS).equalsIgnoreCase(VALRTApplication.CONNECTED)) {
			connectionStatus = activity.getString(R.string.bt_connected_text);
		} else if (list.get(position).get(VALRTApplication.DEVICE_STATUS).equalsIgnoreCase(VALRTApplication.DISCONNECTED)) {
			connectionStatus = activity.getString(R.string.disconnected_text);
		}

		holder.name.setText(list.get(position).get(VALRTApplication.DEVICE_NAME));
		holder.address.setText(list.get(position).get(VALRTApplication.DEVICE_ADDRESS));
		holder.status.setText(connectionStatus);

		return convertView;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow an item that moves in the list.
		return position;
	}

}
