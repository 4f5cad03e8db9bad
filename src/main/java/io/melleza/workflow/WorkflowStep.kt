package io.melleza.workflow

import arrow.core.Either

/**
 * One step of a built workflow: takes the result so far and returns the next one.
 */
internal interface WorkflowStep {
    suspend fun execute(result: WorkflowResult<WorkflowState>): Either<WorkflowError, WorkflowResult<WorkflowState>>
}
