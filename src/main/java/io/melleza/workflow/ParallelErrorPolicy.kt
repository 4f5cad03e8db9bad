package io.melleza.workflow

/**
 * Policy for handling errors in parallel workflow execution.
 */
enum class ParallelErrorPolicy {
    /**
     * Wait for all workflows to complete.
     */
    WaitAll,
    
    /**
     * Fail fast on first error.
     */
    FailFast
}
