// SKELETON (compile-only): to be written for real
package ui

import android.support.v4.app.Fragment

class EventLogFragment : Fragment() {
    fun setUseSelectedDevice(useSelectedDevice: Boolean) {
    }
}
