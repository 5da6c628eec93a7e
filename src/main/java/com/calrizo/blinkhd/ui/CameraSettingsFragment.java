// SKELETON (compile-only): to be written for real
package com.calrizo.blinkhd.ui;

import android.support.v4.app.Fragment;

public class CameraSettingsFragment extends Fragment {
    public void setParentFragment(Fragment parent) {
    }
}
