package io.melleza.workflow

/**
 * Immutable typed data, keyed by [Key]. Every change returns a new context.
 */
data class WorkflowContext(private val data: Map<Key<*>, Any> = emptyMap()) {
    fun <T : Any> addData(key: Key<T>, value: T): WorkflowContext = WorkflowContext(data + (key to value))

    /** The other context's value wins on the same key. */
    fun combine(other: WorkflowContext): WorkflowContext = WorkflowContext(data + other.data)

    // addData only stores a T under a Key<T>, so the cast holds.
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getData(key: Key<T>): T? = data[key] as T?

    companion object {
        /** Lines describing the launched workflows that failed or timed out. */
        val LAUNCHED_FAILURES: Key<List<String>> = Key.of("launchedFailures")
    }
}
