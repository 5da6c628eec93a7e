package ui

import android.content.DialogInterface
import android.content.Intent
import android.util.Log
import android.view.View

import base.hubble.Models
import base.hubble.constants.Streaming

import com.jalbebex.devicecommunication.Device
import com.calrizo.blinkhd.ui.MainActivity

import cz.havlena.ffmpeg.ui.FFMpegPlaybackActivity

/**
 * Listener class to handle click events.
 *
 * @property adapter EventLogArrayAdapter the adapter that contains this view
 * @property eventString String? camera event code
 * @property camera Device the target device
 * @property event TimelineEvent timeline event object for the handling view
 * @property clipName String? file name of a video clip
 * @property md5Sum String file checksum
 * @constructor Click listener for motion view on event log page
 */
class SetupMotionViewClickListener(
        private val adapter: EventLogArrayAdapter,
        private val eventString: String?,
        private val camera: Device,
        private val event: Models.TimelineEvent,
        private val clipName: String?,
        private val md5Sum: String
) : View.OnClickListener {
    /**
     * Triggered callback to handle action defines with this view
     * @param view View the target view
     */
    override fun onClick(view: View) {
        (adapter.eventLogFragment.activity as MainActivity).stopStreamingImmediately()
        // activity!! throws if the fragment is detached. Streaming was stopped above even if the
        // dialog below never leads to playback.
        val motionIntent = Intent(adapter.eventLogFragment.activity!!, FFMpegPlaybackActivity::class.java)
        motionIntent.putExtra(Streaming.EXTRA_EVENT_CODE, eventString)
        motionIntent.putExtra(Streaming.EXTRA_REGISTRATION_ID, camera.profile.registrationId)
        // This is captured once so the extra and the warning check cannot disagree.
        val isCameraInLocal = camera.isAvailableLocally
        Log.i("mbp", "Camera is in local: $isCameraInLocal")

        // Clip name, checksum, URLs and the local flag are sent only for storage mode 1. Otherwise
        // only the event code and registration id go out.
        if (event.storage_mode == 1) {
            // A null clip name is allowed.
            motionIntent.putExtra(Streaming.EXTRA_CLIP_NAME, clipName)
            motionIntent.putExtra(Streaming.EXTRA_MD5_SUM, md5Sum)
            motionIntent.putExtra(Streaming.EXTRA_LOCAL_URL, camera.localFilePrefixURL)
            motionIntent.putExtra(Streaming.EXTRA_GET_CLIP_STATUS_URL, camera.sdCardVideoFileStatus)
            motionIntent.putExtra(Streaming.EXTRA_IS_CLIP_ON_SDCARD, true)
            motionIntent.putExtra(Streaming.EXTRA_IS_LOCAL_CAMERA, isCameraInLocal)
        }

        // Only remote SD-card clips without recorded consent go through the dialog. Its callback
        // starts the same intent regardless of the button pressed.
        if (!isCameraInLocal && event.storage_mode == 1 && !adapter.isUserAgreeProceedRemoteAccessSDCard) // show warning if watching remote access on SD Card clips
        {
            adapter.showWarningSDCardRemoteAccessDialog(DialogInterface.OnClickListener { dialog, which ->
                adapter.eventLogFragment.startActivity(motionIntent)
            })
        } else {
            adapter.eventLogFragment.startActivity(motionIntent)
        }
    }
}
