/*
 * Closes the given AlertDialog whenever the view it is attached to is clicked.
 */
package com.telnovia.starmakdown

import android.app.AlertDialog
import android.view.View

internal class DismissOnClickListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View) { dialog.dismiss() }
}
