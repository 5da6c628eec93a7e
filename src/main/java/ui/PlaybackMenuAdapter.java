// SKELETON (compile-only): to be written for real
package ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class PlaybackMenuAdapter extends BaseAdapter {
    public int getPressedItemPosition() {
        return -1;
    }

    public LiveMenuItem getPressedItem() {
        return null;
    }

    public void clearPressed() {
    }

    public void selectItem(LiveMenuItem item) {
    }

    public void setItemPressed(LiveMenuItem item, boolean pressed) {
    }

    public void startChangeResolution() {
    }

    public void stopChangeResolution() {
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
