/*
 * Feeds the live view's menu to an AdapterView and handles its clicks. The pressed flags live on
 * the LiveMenuItem constants, so every adapter instance shares them. The adapter keeps the visible
 * order in mItems, which is the enum order minus the hidden set, and redraws through
 * notifyDataSetChanged after each change. A click flips the item through setItemPressed, which
 * first releases the other panels when a panel is pressed, and notifyListener then maps the item
 * to one LiveCameraActionButtonListener method. selectItem takes the same route from code,
 * setItemPressed alone only redraws, and the resolution flag blocks HD clicks and changes its
 * label.
 */
package ui;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrizo.blinkhd.ui.LiveCameraActionButtonListener;
import com.jalbebex.firmware.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The live view's menu. A click toggles the item and calls the listener's method for it with the
 * new state (MUTE: muted). Of the panel items only one is pressed at a time.
 */
public class PlaybackMenuAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    /**
     * Background of a pressed row; unpressed rows are transparent.
     */
    private static final int PRESSED_COLOR = 0xFF1E88E5;

    private final LiveCameraActionButtonListener mListener;
    private final List<LiveMenuItem> mItems = new ArrayList<LiveMenuItem>();
    /**
     * Items taken off the menu by showItem; mItems is rebuilt from this set in enum order.
     */
    private final EnumSet<LiveMenuItem> mHidden = EnumSet.noneOf(LiveMenuItem.class);
    private boolean mChangingResolution = false;

    /**
     * A new menu starts with nothing pressed.
     */
    public PlaybackMenuAdapter(LiveCameraActionButtonListener listener) {
        mListener = listener;
        // Pressed flags live on the shared enum constants, so without this an earlier menu's state
        // would carry over.
        for (LiveMenuItem item : LiveMenuItem.values()) {
            item.setPressed(false);
            mItems.add(item);
        }
    }

    /**
     * The pressed panel item, or null.
     */
    public LiveMenuItem getPressedItem() {
        for (LiveMenuItem item : mItems) {
            if (item.isPanel && item.getPressed()) {
                return item;
            }
        }
        return null;
    }

    public int getPressedItemPosition() {
        // Gives -1 when no panel item is pressed, or when the pressed one is hidden.
        return mItems.indexOf(getPressedItem());
    }

    /**
     * Releases the pressed panel item; the toggles keep their state.
     */
    public void clearPressed() {
        // Every panel constant is released, hidden ones too, not only those in mItems.
        for (LiveMenuItem item : LiveMenuItem.values()) {
            if (item.isPanel) {
                item.setPressed(false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Presses the item and tells the listener, as a click that leaves it pressed does.
     */
    public void selectItem(LiveMenuItem item) {
        setItemPressed(item, true);
        notifyListener(item, true);
    }

    /**
     * Shows the state without telling the listener.
     */
    public void setItemPressed(LiveMenuItem item, boolean pressed) {
        // Pressing a panel item releases the other panels. Pressing a toggle, or releasing any
        // item, leaves the other items alone.
        if (pressed && item.isPanel) {
            clearPressed();
        }
        item.setPressed(pressed);
        notifyDataSetChanged();
    }

    /**
     * While the camera changes its resolution the HD item shows it and takes no clicks.
     */
    public void startChangeResolution() {
        mChangingResolution = true;
        notifyDataSetChanged();
    }

    public void stopChangeResolution() {
        mChangingResolution = false;
        notifyDataSetChanged();
    }

    public void showItem(LiveMenuItem item, boolean show) {
        if (show) {
            mHidden.remove(item);
        } else {
            mHidden.add(item);
        }
        mItems.clear();
        for (LiveMenuItem each : LiveMenuItem.values()) {
            if (!mHidden.contains(each)) {
                mItems.add(each);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LiveMenuItem item = mItems.get(position);
        // A click on HD is swallowed whole, so neither its state nor the listener changes.
        if (item == LiveMenuItem.HD && mChangingResolution) {
            return;
        }
        // For example, an unpressed MUTE becomes pressed and onAudioEnable(true) is called; a
        // second click sends false.
        boolean pressed = !item.getPressed();
        setItemPressed(item, pressed);
        notifyListener(item, pressed);
    }

    private void notifyListener(LiveMenuItem item, boolean pressed) {
        // Without a listener a click still changes what is shown.
        if (mListener == null) {
            return;
        }
        switch (item) {
            case HD: mListener.onHD(pressed); break;
            case MUTE: mListener.onAudioEnable(pressed); break;
            case ZOOM: mListener.onZoom(pressed); break;
            case PAN: mListener.onPan(pressed); break;
            case PRESET: mListener.onPreset(pressed); break;
            case MIC: mListener.onMic(pressed); break;
            case TEMP: mListener.onTemperature(pressed); break;
            case MELODY: mListener.onMelody(pressed); break;
            case RECORD: mListener.onRecord(pressed); break;
            case STORAGE: mListener.onStorage(pressed); break;
            case SETTINGS: mListener.onSettings(pressed); break;
            case MOTION_CALIBRATION: mListener.onMotionCalibration(pressed); break;
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an item's id shifts when items before it are hidden.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are plain TextViews; any other recycled view is replaced.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        LiveMenuItem item = mItems.get(position);
        // 8 dp in pixels: a density of 2.0 gives 16 px on every side.
        int pad = Math.round(8 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setTextColor(Color.WHITE);
        view.setText(item == LiveMenuItem.HD && mChangingResolution ? R.string.live_menu_hd_changing : item.label);
        view.setBackgroundColor(item.getPressed() ? PRESSED_COLOR : Color.TRANSPARENT);
        return view;
    }
}
