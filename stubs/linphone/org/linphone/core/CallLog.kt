// Stand-in for the Linphone SDK (org.linphone.core, Java wrapper 5.x), which no registry here serves.
// The log entry of one call: its SIP Call-ID and how it ended.
package org.linphone.core

class CallLog internal constructor(val callId: String?, val dir: Call.Dir) {
    var status: Call.Status = Call.Status.Success
        internal set
}
