/*
 * Runs the wrapped workflow only when the predicate accepts the current result, otherwise passing
 * it through unchanged.
 */
package io.melleza.workflow

import arrow.core.Either
import arrow.core.right

internal class ConditionalStep<I : WorkflowState, O : WorkflowState>(
    private val workflow: Workflow<I, O>,
    private val predicate: (WorkflowResult<WorkflowState>) -> Boolean,
) : WorkflowStep {
    override suspend fun execute(
        result: WorkflowResult<WorkflowState>
    ): Either<WorkflowError, WorkflowResult<WorkflowState>> {
        if (predicate(result)) {
            // A failed cast of the state to the workflow's input type returns as a Left, while a
            // successful run is merged with the previous result.
            return when (val castResult = castState(result.state, workflow)) {
                is Either.Left -> castResult
                is Either.Right -> workflow.execute(castResult.value, result.context)
            }.map { it.mergePrevious(result) }
        }
        return result.right()
    }
}
