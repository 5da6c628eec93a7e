package ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import base.hubble.Models

import com.jalbebex.HubbleApplication
import com.jalbebex.devicecommunication.Device
import com.jalbebex.firmware.R

/**
 * The rows of a camera's event log: the event's name and time. A motion event's row (alert "1")
 * and a door-motion event's row (alert "4") open its clip.
 */
class EventLogArrayAdapter(
        context: Context,
        val eventLogFragment: EventLogFragment,
        private val camera: Device
) : ArrayAdapter<Models.TimelineEvent>(context, android.R.layout.simple_list_item_2, android.R.id.text1,
        ArrayList<Models.TimelineEvent>()) {

    /**
     * True once the user has agreed to play SD-card clips of a camera outside the home network.
     */
    val isUserAgreeProceedRemoteAccessSDCard: Boolean
        get() = HubbleApplication.AppConfig.getBoolean(PREF_AGREE_REMOTE_SDCARD, false)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = super.getView(position, convertView, parent)
        val event = getItem(position)!!
        (row.findViewById<View>(android.R.id.text1) as TextView).text = event.alert_name
        (row.findViewById<View>(android.R.id.text2) as TextView).text = formatTime(event.time)

        val listener: View.OnClickListener? = when (event.alert) {
            "1" -> SetupMotionViewClickListener(this, event.id, camera, event, event.clip_name, event.md5_sum ?: "")
            "4" -> SetupDoorMotionViewClickListener(this, event.id, camera, event, event.clip_name, event.md5_sum)
            else -> null
        }
        row.setOnClickListener(listener)
        row.isClickable = listener != null
        return row
    }

    /**
     * Asks before an SD-card clip is played remotely. Proceed records the consent, so the
     * question comes once, then runs the listener; Cancel does nothing.
     */
    fun showWarningSDCardRemoteAccessDialog(listener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(eventLogFragment.activity)
                .setMessage(R.string.sdcard_remote_access_warning)
                .setPositiveButton(R.string.sdcard_remote_access_proceed) { dialog, which ->
                    HubbleApplication.AppConfig.putBoolean(PREF_AGREE_REMOTE_SDCARD, true)
                    listener.onClick(dialog, which)
                }
                .setNegativeButton(R.string.dialog_cancel, null)
                .show()
    }

    companion object {
        private const val PREF_AGREE_REMOTE_SDCARD = "bool_agree_remote_sdcard_access"

        /**
         * "2026-07-31T07:42:10Z" -> "2026-07-31 07:42:10 UTC".
         */
        @JvmStatic
        fun formatTime(time: String?): String = time?.replace('T', ' ')?.replace("Z", " UTC") ?: ""
    }
}
