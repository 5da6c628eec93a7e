/*
 * Shows one camera's event log in a list with a status line above it, loading the events on a
 * background thread through AsyncPackage and the server API. A load runs when the view is created,
 * or when setUseSelectedDevice is called while the view exists. Each load clears the list and
 * status, builds a fresh EventLogArrayAdapter for the camera and starts the request. The answer
 * comes back on the UI thread, where the adapter field serves as the token of the current load,
 * and showEvents fills that adapter and picks the status text.
 */
package ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView

import base.hubble.Models

import com.calrizo.blinkhd.ui.Global
import com.jalbebex.devicecommunication.Device
import com.jalbebex.devicecommunication.DeviceSingleton
import com.jalbebex.firmware.R
import com.jalbebex.helpers.AsyncPackage

/**
 * A camera's event log, newest first, loaded from the server with the "apiKey" argument (else
 * the saved key). With setUseSelectedDevice(true) the camera is DeviceSingleton's selection.
 */
open class EventLogFragment : Fragment() {
    /**
     * Read by getCamera on every load; without it the default getCamera gives null and the log
     * shows as empty.
     */
    private var useSelectedDevice = false
    /**
     * The adapter of the newest load; the background callback compares against it to tell whether
     * its answer is still wanted.
     */
    private var adapter: EventLogArrayAdapter? = null
    private var status: TextView? = null

    /**
     * The events shown, newest first.
     */
    protected var events: List<Models.TimelineEvent> = emptyList()
        private set

    /**
     * Called again while the log is shown (another camera was selected), it loads that camera's
     * events.
     */
    fun setUseSelectedDevice(useSelectedDevice: Boolean) {
        this.useSelectedDevice = useSelectedDevice
        // Before the view exists only the flag is stored, and onViewCreated does the load.
        if (view != null) {
            loadEvents()
        }
    }

    /**
     * Subclasses may override this to supply a camera; the default yields null unless
     * useSelectedDevice is set.
     */
    protected open fun getCamera(): Device? =
            if (useSelectedDevice) DeviceSingleton.INSTANCE.selectedDevice else null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_event_log, container, false)
        status = view.findViewById<View>(R.id.event_log_status) as TextView
        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadEvents()
    }

    private fun loadEvents() {
        val camera = getCamera()
        val list = view!!.findViewById<View>(R.id.event_log_list) as ListView
        // A previous load is cleared first, so another camera's rows never stay on screen while
        // this one loads. The status line is shown again because showEvents may have hidden it.
        events = emptyList()
        adapter = null
        list.adapter = null
        status!!.visibility = View.VISIBLE
        if (camera == null) {
            status!!.setText(R.string.event_log_empty)
            return
        }
        val eventAdapter = EventLogArrayAdapter(activity, this, camera)
        adapter = eventAdapter
        list.adapter = eventAdapter
        status!!.setText(R.string.event_log_loading)

        // The key and registration id are read here on the main thread and captured, so the
        // background block touches neither the arguments nor the camera.
        val apiKey = arguments?.getString("apiKey") ?: Global.getApiKey(activity)
        val regId = camera.profile.registrationId
        AsyncPackage.doInBackground {
            var loaded: List<Models.TimelineEvent>? = null
            try {
                // Any exception leaves loaded null, which showEvents reports as a failed load
                // rather than an empty log.
                loaded = base.hubble.meapi.Device.getEvents(apiKey, regId)
            } catch (e: Exception) {
                Log.d(TAG, "Loading events of $regId failed: ${e.message}")
            }
            // With activity null the fragment is detached and the answer is dropped.
            activity?.runOnUiThread {
                // A newer load (another camera) or a closed view drops this answer.
                if (adapter === eventAdapter && view != null) {
                    showEvents(loaded)
                }
            }
        }
    }

    private fun showEvents(loaded: List<Models.TimelineEvent>?) {
        events = loaded?.sortedByDescending { it.time } ?: emptyList()
        // The rows go to the adapter of the load that made the request, as the caller has checked.
        adapter!!.addAll(events)
        // Null means the request failed and an empty list means there are no events; only a
        // non-empty list hides the status line.
        if (loaded == null) {
            status!!.setText(R.string.event_log_failed)
        } else if (events.isEmpty()) {
            status!!.setText(R.string.event_log_empty)
        } else {
            status!!.visibility = View.GONE
        }
        Log.d(TAG, "Showing ${events.size} events")
    }

    companion object {
        private const val TAG = "EventLogFragment"
    }
}
