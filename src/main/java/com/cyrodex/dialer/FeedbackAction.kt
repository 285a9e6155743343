/*
 * Wraps AccountActivity.feedback and its arguments in a no-argument lambda that runs each time it
 * is called.
 */
package com.cyrodex.dialer

import android.content.SharedPreferences
import android.view.View

fun feedbackAction(
    touch: TouchFeedback,
    view: View?,
    preferences: SharedPreferences
): () -> Unit = { AccountActivity.feedback(touch, view, preferences) }
