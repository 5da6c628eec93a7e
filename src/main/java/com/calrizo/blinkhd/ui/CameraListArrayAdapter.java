/*
 * Binds Device objects to the platform's two-line list rows. The base adapter inflates or reuses
 * each row and puts the item's text in text1. getView then overwrites that line with the profile
 * name and fills the second line with an online or offline string, chosen by the profile's
 * availability.
 */
package com.calrizo.blinkhd.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.firmware.R;

import java.util.List;

/**
 * The camera list: each row shows a camera's name and whether it is online.
 */
public class CameraListArrayAdapter extends ArrayAdapter<Device> {

    public CameraListArrayAdapter(Context context, List<Device> devices) {
        // text1 is given as the field id so that the base class has a TextView to bind; getView
        // replaces its text right after.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        Device device = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(device.getProfile().getName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(
                device.getProfile().isAvailable() ? R.string.online : R.string.offline);
        return row;
    }
}
