// A small replacement for Anko's alert, which no registry here serves: an android AlertDialog.Builder
// with the given message, set up by init; show() shows it.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context

/**
 * Unlike Anko's alert, init is required and no title argument is taken.
 */
fun Context.alert(message: Int, init: AlertDialog.Builder.() -> Unit): AlertDialog.Builder =
    AlertDialog.Builder(this).setMessage(message).apply(init)
