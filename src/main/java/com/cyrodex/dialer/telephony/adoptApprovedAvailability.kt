package com.cyrodex.dialer.telephony

import android.content.SharedPreferences

/** Records availability and returns the synchronous commit result. */
internal fun adoptApprovedAvailability(prefs: SharedPreferences): Boolean {
    // commit, not apply, so the caller learns whether the write succeeded.
    return prefs.edit().putBoolean("receiveCalls", true).commit()
}
