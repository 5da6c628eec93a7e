// SKELETON (compile-only): to be written for real
package ui

import android.content.DialogInterface

class EventLogArrayAdapter(val eventLogFragment: EventLogFragment) {
    var isUserAgreeProceedRemoteAccessSDCard: Boolean = false

    fun showWarningSDCardRemoteAccessDialog(listener: DialogInterface.OnClickListener) {
    }
}
