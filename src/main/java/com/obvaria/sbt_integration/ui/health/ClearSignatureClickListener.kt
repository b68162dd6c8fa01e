/*
 * Click listener that wipes every stroke from the given SignaturePad, so the signature can be
 * drawn again.
 */
package com.obvaria.sbt_integration.ui.health

import android.view.View

import com.github.gcacace.signaturepad.views.SignaturePad

internal class ClearSignatureClickListener(private val signature : SignaturePad):View.OnClickListener {
    override fun onClick(view: View) {
        signature.clear()
    }
}
