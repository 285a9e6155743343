/*
 * Has the activity's call service answer the call, and fails when there is no service.
 */
package com.cyrodex.dialer

internal class AnswerCallAction(private val activity: OrderedPhoneActivity) {
    suspend fun invoke() {
        // error throws IllegalStateException, so answer is never reached without a service.
        val service = activity.service ?: error("No active call")
        service.answer()
    }
}
