// Stand-in for the Linphone SDK (org.linphone.core, Java wrapper 5.x), which no registry here serves.
// The enumerations the project names, with the SDK's constants.
package org.linphone.core

enum class RegistrationState { None, Progress, Ok, Cleared, Failed, Refreshing }

enum class Reason { None, NoResponse, Forbidden, Declined, NotFound, NotAnswered, Busy, UnsupportedContent, IOError, DoNotDisturb, Unauthorized, NotAcceptable, NoMatch, MovedPermanently, Gone, TemporarilyUnavailable, AddressIncomplete, NotImplemented, BadGateway, SessionIntervalTooSmall, ServerTimeout, Unknown, Transferred }

enum class TransportType { Udp, Tcp, Tls, Dtls }

enum class MediaEncryption { None, SRTP, ZRTP, DTLS }

enum class MediaDirection { Invalid, Inactive, SendOnly, RecvOnly, SendRecv }

enum class LogCollectionState { Disabled, Enabled, EnabledWithoutPreviousLogHandler }
