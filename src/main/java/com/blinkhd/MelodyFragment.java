/*
 * Builds a single-choice list of MELODY_COUNT entries; a tap stores its 0-based index and sends
 * the 1-based melody command, and Stop clears the index and the check and sends melodystop. send()
 * runs each command on a background thread and shows a toast only when the camera reports failure
 * and an activity is still attached.
 */
package com.blinkhd;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.firmware.R;
import com.jalbebex.helpers.AsyncPackage;

/**
 * The camera's lullabies: a pick plays melody n on the camera, Stop ends it. The playing melody
 * stays marked when the panel is opened again.
 */
public class MelodyFragment extends Fragment {
    private static final String TAG = "MelodyFragment";
    /**
     * Five entries, shown as items 1 to 5 and sent as melody1 to melody5.
     */
    private static final int MELODY_COUNT = 5;

    private Device mDevice;
    private int mCurrentMelodyIdx = -1;
    private ListView mList;

    public void setDevice(Device device) {
        mDevice = device;
    }

    /** The playing melody, 0-based, or -1 when none plays. */
    public int getCurrentMelodyIdx() {
        return mCurrentMelodyIdx;
    }

    public void setCurrentMelodyIdx(int idx) {
        mCurrentMelodyIdx = idx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_melody, container, false);
        mList = (ListView) view.findViewById(R.id.melody_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_single_choice);
        for (int i = 1; i <= MELODY_COUNT; i++) {
            adapter.add(getString(R.string.melody_item, i));
        }
        mList.setAdapter(adapter);
        // The range check keeps an index set from outside from checking a row that does not exist;
        // -1 leaves every row unchecked.
        if (mCurrentMelodyIdx >= 0 && mCurrentMelodyIdx < MELODY_COUNT) {
            mList.setItemChecked(mCurrentMelodyIdx, true);
        }
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The index is stored before the command is sent, so it stays marked even when the
                // camera does not answer; position 0 sends "melody1".
                mCurrentMelodyIdx = position;
                send("melody" + (position + 1));
            }
        });
        view.findViewById(R.id.melody_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentMelodyIdx = -1;
                // Uses the list's own checked row, since the stored index was cleared on the line
                // above.
                int checked = mList.getCheckedItemPosition();
                if (checked != ListView.INVALID_POSITION) {
                    mList.setItemChecked(checked, false);
                }
                send("melodystop");
            }
        });
        return view;
    }

    private void send(final String command) {
        // Without a device a tap only changes the list and the stored index; nothing is sent.
        if (mDevice == null) {
            return;
        }
        final Device device = mDevice;
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                boolean ok = device.sendCommandGetSuccess(command, null, null);
                Log.d(TAG, command + " ok? " + ok);
                // Read on the worker thread after the answer arrives; a fragment detached
                // meanwhile gives null and no toast.
                final Activity activity = getActivity();
                if (!ok && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, R.string.panel_no_answer, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
