/*
 * Runs an update workflow (check for a release, then download and verify it) as at most one
 * coroutine job at a time and exposes progress through a StateFlow. Each start bumps a generation
 * counter, and a job writes state only while its captured generation is still current, so cancel
 * or a newer start silences older jobs. Public methods, publish and the progress callback all lock
 * the controller. A downloaded file is discarded unless it is published as READY, and a ready file
 * is discarded when it is replaced or cancelled.
 */
package com.cyrodex.dialer.core

import java.io.IOException
import java.net.SocketTimeoutException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class UpdateController(
    private val scope: CoroutineScope,
    private val backend: UpdateBackend,
    private val config: UpdateConfiguration?,
    private val isCallActive: () -> Boolean = { false },
) {
    // Without a configuration the controller starts and stays NOT_CONFIGURED, since check and
    // download both stop when config is null.
    private val mutable = MutableStateFlow(
        UpdateState(
            phase = if (config == null) UpdatePhase.NOT_CONFIGURED else UpdatePhase.IDLE,
        ),
    )
    val state: StateFlow<UpdateState> = mutable.asStateFlow()
    private var job: Job? = null
    // Incremented by start and cancel; each job captures the value at launch as its owner number.
    private var generation = 0L
    private var closed = false
    // Set by download and cleared by check, so retry repeats whichever action ran last.
    private var retryDownload = false

    @Synchronized fun check() {
        if (closed || job != null) return
        val update = config ?: run {
            mutable.value = UpdateState(
                UpdatePhase.NOT_CONFIGURED,
                message = "Updates are not available yet",
            )
            return
        }
        // The new state set by start has no ready entry, so an earlier downloaded file would
        // otherwise be lost without being discarded.
        mutable.value.ready?.let { backend.discard(it.file) }
        retryDownload = false
        start(UpdatePhase.CHECKING, null) { owner ->
            val before = backend.identity()
            val release = backend.manifest(update, before)
            release.validate(update, before)
            // A changed identity throws IllegalArgumentException, which start reports as an
            // invalid update.
            require(backend.identity() == before)
            // A cancelled job throws CancellationException here, which start rethrows, so nothing
            // is published.
            coroutineContext.ensureActive()
            publish(owner, UpdateState(UpdatePhase.AVAILABLE, release))
            Unit
        }
    }

    @Synchronized fun download() {
        if (closed || job != null) return
        val update = config ?: return
        if (isCallActive()) {
            mutable.value = mutable.value.copy(
                phase = UpdatePhase.ERROR,
                message = "Finish your call before downloading",
            )
            return
        }
        val release = mutable.value.release ?: return
        // A new download replaces any downloaded file that is ready, so that file is discarded first.
        mutable.value.ready?.let { backend.discard(it.file) }
        retryDownload = true
        start(UpdatePhase.DOWNLOADING, release) { owner ->
            val before = backend.identity()
            release.validate(update, before)
            // IllegalStateException falls to the generic Throwable handler and shows "Update
            // failed".
            check(!isCallActive())
            val file = backend.download(update, before, release) { bytes ->
                require(bytes in 0..release.bytes)
                synchronized(this) {
                    if (owner == generation && !closed) {
                        // Progress may not go backwards: 500 bytes reported after 800 throws.
                        require(bytes >= mutable.value.downloadedBytes)
                        mutable.value = UpdateState(
                            UpdatePhase.DOWNLOADING,
                            release,
                            downloadedBytes = bytes,
                        )
                    }
                }
            }
            // Stays true unless publish succeeds, so the finally block discards the file after any
            // failure, cancellation or stale generation.
            var ownsFile = true
            try {
                coroutineContext.ensureActive()
                backend.verify(file, release, before)
                check(!isCallActive())
                require(backend.identity() == before)
                coroutineContext.ensureActive()
                val ready = UpdateReady(file, release)
                // Publish returns true only when the READY state was stored, and from then on the
                // state owns the file.
                ownsFile = !publish(
                    owner,
                    UpdateState(
                        UpdatePhase.READY,
                        release,
                        ready,
                        release.bytes,
                    ),
                )
            } finally {
                if (ownsFile) backend.discard(file)
            }
        }
    }

    @Synchronized fun cancel() {
        if (closed) return
        // Advancing the generation makes every later publish from the running job fail.
        generation += 1
        val old = job
        job = null
        old?.cancel()
        mutable.value.ready?.let { backend.discard(it.file) }
        mutable.value = UpdateState(
            UpdatePhase.CANCELLED,
            mutable.value.release,
            message = "Update cancelled",
        )
    }

    @Synchronized fun retry() {
        // A retry downloads only when the last action was a download and a release is still known;
        // otherwise it checks again.
        if (retryDownload && mutable.value.release != null) download() else check()
    }

    @Synchronized fun close() {
        cancel()
        // Set after cancel, because cancel returns early once closed.
        closed = true
    }

    private fun start(
        phase: UpdatePhase,
        release: UpdateRelease?,
        body: suspend (Long) -> Unit,
    ) {
        generation += 1
        val owner = generation
        mutable.value = UpdateState(phase, release)
        // A lazy start lets job be assigned before the body runs, so a job that finishes at once
        // cannot have its cleared job slot overwritten afterwards.
        val started = scope.launch(start = CoroutineStart.LAZY) {
            try {
                body(owner)
            } catch (failure: UpdateFailure) {
                publish(
                    owner,
                    UpdateState(
                        UpdatePhase.ERROR,
                        release,
                        null,
                        mutable.value.downloadedBytes,
                        failure.userMessage,
                    ),
                )
            } catch (_: IllegalArgumentException) {
                publish(
                    owner,
                    UpdateState(
                        UpdatePhase.ERROR,
                        release,
                        null,
                        mutable.value.downloadedBytes,
                        "Update is invalid. Check for updates again.",
                    ),
                )
            } catch (failure: IOException) {
                publish(
                    owner,
                    UpdateState(
                        UpdatePhase.ERROR,
                        release,
                        null,
                        mutable.value.downloadedBytes,
                        if (failure is SocketTimeoutException) {
                            "Update timed out"
                        } else {
                            "Update network failed"
                        },
                    ),
                )
            } catch (cancelled: CancellationException) {
                // Rethrown so the Throwable handler below does not report a cancellation as an
                // error.
                throw cancelled
            } catch (failure: Throwable) {
                publish(
                    owner,
                    UpdateState(
                        UpdatePhase.ERROR,
                        release,
                        null,
                        mutable.value.downloadedBytes,
                        "Update failed",
                    ),
                )
            } finally {
                synchronized(this@UpdateController) {
                    // Only the current generation clears job; after cancel the slot is already
                    // empty or holds a newer job.
                    if (owner == generation) job = null
                }
            }
        }
        job = started
        started.start()
    }

    // Only the job of the current generation may change the state.
    @Synchronized private fun publish(owner: Long, value: UpdateState): Boolean {
        // Returning whether the value was stored tells download whether the file now belongs to
        // the state.
        if (!closed && owner == generation) {
            mutable.value = value
            return true
        }
        return false
    }
}
