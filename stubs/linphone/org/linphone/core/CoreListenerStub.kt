// Stand-in for the Linphone SDK (org.linphone.core, Java wrapper 5.x), which no registry here serves.
// The core listener with empty callbacks; the core calls them on the main looper.
package org.linphone.core

open class CoreListenerStub {
    open fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) {}

    open fun onAccountRegistrationStateChanged(core: Core, account: Account, state: RegistrationState, message: String) {}

    open fun onAudioDevicesListUpdated(core: Core) {}

    open fun onAudioDeviceChanged(core: Core, device: AudioDevice) {}
}
