package io.melleza.workflow

/**
 * The typed errors a workflow returns as a Left.
 */
sealed class WorkflowError {
    data class ExecutionError(val message: String) : WorkflowError()

    data class ExceptionError(val message: String, val throwable: Throwable) : WorkflowError()
}
