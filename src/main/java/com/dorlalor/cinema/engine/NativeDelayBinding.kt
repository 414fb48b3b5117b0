/*
 * Provides a JS-callable async timer. It waits for the requested delay and stores its coroutine
 * Job in the shared map under the timer id, so other code that holds the map can cancel the wait.
 * Once the closed flag is set, it skips the wait.
 */
package com.dorlalor.cinema.engine

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.AsyncFunctionBinding

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.coroutineContext
import kotlin.ranges.coerceIn

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

internal class NativeDelayBinding(private val quickJs: QuickJs, private val isClosed: AtomicBoolean, private val timerJobs: ConcurrentHashMap<Int, Job>) : AsyncFunctionBinding<Any?> {
    override suspend fun invoke(args: Array<Any?>): Any? {
        if (!isClosed.get()) {
            // A missing or non-numeric id becomes -1, and then the job is not stored in the map.
            val timerId: Int = args.getOrNull(0)?.toString()?.toIntOrNull() ?: -1
            // A missing or non-numeric delay becomes 0. Values are clamped to 0..12000 ms, so
            // 30000 waits 12000 and -5 does not wait.
            val delayMs: Long = (args.getOrNull(1)?.toString()?.toLongOrNull() ?: 0L).coerceIn(0L, 12000L)
            val job: Job? = coroutineContext[Job]
            // Remember the running job under its timer id so it can be cancelled
            if (timerId >= 0 && job != null) {
                timerJobs[timerId] = job
            }
            try {
                if (delayMs > 0L) {
                    delay(delayMs)
                }
            } finally {
                // This runs in finally, so a timer that finishes or is cancelled does not leave
                // its job in the map.
                if (timerId >= 0) {
                    timerJobs.remove(timerId)
                }
            }
        }
        return ""
    }
}
