package net.quatavik.android.sendsmsapi

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Safe to call from several threads, because the count and the error are both atomic.
 */
class MultipartTracker(
	val totalParts: Int,
) {
	private val receivedCount = AtomicInteger(0)
	private val firstError = AtomicReference<String?>(null)

	/** Wall-clock time when this tracker was created. */
	val createdAt = System.currentTimeMillis()

	/**
	 * Records the result of one part.
	 * [errorMessage] is non-null on failure, null on success.
	 *
	 * Returns the final status when ALL parts have reported:
	 * - "SENT" if every part succeeded
	 * - The first error string otherwise
	 * Returns null while parts are still in flight.
	 */
	fun recordPart(errorMessage: String?): String? {
		if (errorMessage != null) {
			// Only the first error is kept. Later errors are dropped.
			firstError.compareAndSet(null, errorMessage)
		}
		// This uses >= rather than ==. With totalParts = 3, the third call returns the status, and
		// any fourth call returns it again.
		if (receivedCount.incrementAndGet() >= totalParts) {
			return firstError.get() ?: "SENT"
		}
		return null
	}
}
