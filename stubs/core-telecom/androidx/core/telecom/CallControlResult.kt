// Stand-in for androidx.core:core-telecom (androidx.core.telecom), which no registry here serves.
// The outcome of a request made through CallControlScope, and the error codes the stand-in gives.
package androidx.core.telecom

sealed class CallControlResult {
    class Success : CallControlResult() {
        override fun equals(other: Any?) = other is Success
        override fun hashCode() = 1
        override fun toString() = "CallControlResult.Success"
    }

    class Error(val errorCode: Int) : CallControlResult() {
        override fun equals(other: Any?) = other is Error && errorCode == other.errorCode
        override fun hashCode() = errorCode
        override fun toString() = "CallControlResult.Error(errorCode=$errorCode)"
    }
}

class CallException(val code: Int = ERROR_UNKNOWN) : RuntimeException("Call error $code") {
    companion object {
        const val ERROR_UNKNOWN = 1
    }
}
