/*
 * An ArrayAdapter of Bluetooth scan results that shows each device's display name and address.
 * update merges a new scan result into the list by address: a known device only gets its RSSI
 * refreshed, and an unknown one is appended.
 */
package com.fentatra.ECallMobile.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fentatra.ECallMobile.R;
import com.fentatra.ECallMobile.models.ScannedDevice;

import java.util.List;

public class ScannedDeviceAdapter extends ArrayAdapter<ScannedDevice> {

	private List<ScannedDevice> list;
	private LayoutInflater inflater;
	/**
	 * A single layout serves both the base adapter and the inflation in getView.
	 */
	private int resId;

	public ScannedDeviceAdapter(Context context, int resId, List<ScannedDevice> list) {
		super(context, resId, list);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resId = resId;
		this.list = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reads from the same list given to the base class, so entries added by update appear
		// here.
		ScannedDevice item = getItem(position);

		if (convertView == null) {
			convertView = inflater.inflate(resId, null);
		}

		TextView nameView = (TextView) convertView.findViewById(R.id.device_name_textview);
		TextView addressView = (TextView) convertView.findViewById(R.id.device_address_textview);

		nameView.setText(item.getDisplayName());
		addressView.setText(item.getDevice().getAddress());

		return convertView;
	}


	/**
	 * Ignores a null device or address. Either way the list is notified, so refreshed signal
	 * strength values are redrawn too.
	 */
	public void update(Context context, BluetoothDevice device, int rssi, byte[] scanRecord) {

		if (device == null || device.getAddress() == null) {
			return;
		}

		boolean newDevice = true;
		// A linear scan by address means each device appears at most once, however many scan
		// results arrive for it.
		for (ScannedDevice item : list) {
			if (device.getAddress().equals(item.getDevice().getAddress())) {
				newDevice = false;
				item.setRssi(rssi);
				break;
			}
		}

		if (newDevice) {
			list.add(new ScannedDevice(context, device, rssi));
		}

		notifyDataSetChanged();
	}
}
