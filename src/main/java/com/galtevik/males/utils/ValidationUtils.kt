/*
 * Checks EditText input. On failure it sets the given message as the field's error and returns
 * false.
 */
package com.galtevik.males.utils

import android.util.Patterns
import android.widget.EditText

object ValidationUtils {

    /** Sets the error on [editText] when it is blank; returns true when it has text. */
    fun emptyValidation(editText: EditText, message: String): Boolean {
        if (editText.text.toString().isBlank()) {
            editText.error = message
            return false
        }
        return true
    }

    fun checkPassSize(editText: EditText, message: String, size: Int): Boolean {
        // Counts raw characters, spaces included: with size 6, "12345" fails and "12 345" passes.
        if (editText.text.length < size) {
            editText.error = message
            return false
        }
        return true
    }

    fun checkMatch(editText: EditText, confirmText: EditText, message: String): Boolean {
        if (editText.text.toString() != confirmText.text.toString()) {
            // The error goes on the confirmation field, not on the first one.
            confirmText.error = message
            return false
        }
        return true
    }

    fun isValidEmail(email: String): Boolean {
        // Matches the whole string against Android's built-in email address pattern.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
}
