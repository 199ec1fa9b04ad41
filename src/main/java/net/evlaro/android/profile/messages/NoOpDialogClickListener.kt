/*
 * Provides one shared dialog click listener that ignores every button press, whatever the dialog
 * or index.
 */
package net.evlaro.android.profile.messages

import android.content.DialogInterface

internal object NoOpDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
