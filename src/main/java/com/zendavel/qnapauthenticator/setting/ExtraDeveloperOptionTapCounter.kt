package com.zendavel.qnapauthenticator.setting

/**
 * Pure state machine that counts taps for the developer-mode gesture.
 *
 * Holds two pieces of state:
 *  - [count]            — taps in the current sequence
 *  - [previousTapTime]  — timestamp (ms) of the last tap
 *
 * Time-based checks applied in [onTap]:
 *
 *  1. Debounce  ([DEBOUNCE_MS]): the tap is discarded and null is returned.
 *
 *  2. Timeout   ([SEQUENCE_TIMEOUT_MS]): a fresh sequence starts (count = 1).
 *
 *  3. Normal: [count] is incremented.
 *
 * [previousTapTime] is updated on every tap, including discarded ones.
 *
 * Thread safety: not thread-safe — expected to be called only from the main thread.
 */
class ExtraDeveloperOptionTapCounter {

    companion object {
        // Taps closer together than this are treated as duplicates.
        private const val DEBOUNCE_MS = 125

        // A tap that arrives more than this many ms after the previous one starts a fresh
        // sequence.
        private const val SEQUENCE_TIMEOUT_MS = 2000

        const val TAPS_TO_ENTER = 7
    }

    private var count = 0
    /**
     * Starting at 0, a first tap at a real clock time gives count = 1. A first tap at time 50
     * would be discarded.
     */
    private var previousTapTime = 0L

    /**
     * Processes a single tap at [currentTime] (milliseconds) and returns the number of taps
     * in the current sequence, or null if the tap was discarded by the debounce.
     */
    fun onTap(currentTime: Long): Int? {
        val elapsed = currentTime - previousTapTime
        // Updated before the checks, so discarded taps also move the window. Taps 100 ms apart are
        // discarded indefinitely.
        previousTapTime = currentTime

        when {
            // Boundaries: a gap of exactly 125 counts, and a gap of exactly 2000 continues the
            // sequence.
            elapsed < DEBOUNCE_MS -> {
                // Duplicate click — discard without starting or advancing the sequence.
                return null
            }

            elapsed > SEQUENCE_TIMEOUT_MS -> {
                // Gap too large to be the same sequence — treat this as the first tap.
                count = 1
            }

            else -> {
                // Normal continuation of the current sequence.
                count++
            }
        }

        return count
    }

    /**
     * Discards any in-progress sequence and restarts from zero.
     */
    fun reset() {
        // previousTapTime is kept, so a tap within 2000 ms after reset counts as 1 through the
        // increment.
        count = 0
    }
}
