package io.melleza.workflow

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import kotlin.reflect.KClass

/**
 * A workflow turns an input state into a [WorkflowResult] or a [WorkflowError].
 */
abstract class Workflow<I : WorkflowState, out O : WorkflowState> {
    abstract val id: String

    /** The state type this workflow takes when it runs as a step; null checks nothing. */
    open val inputClass: KClass<out WorkflowState>? = null

    suspend fun execute(
        input: I,
        context: WorkflowContext = WorkflowContext(),
    ): Either<WorkflowError, WorkflowResult<O>> = executeWorkflow(input, context)

    protected abstract suspend fun executeWorkflow(
        input: I,
        context: WorkflowContext,
    ): Either<WorkflowError, WorkflowResult<O>>
}

/**
 * Casts [state] to the workflow's input type, or returns a Left when it is not of its [Workflow.inputClass].
 */
@Suppress("UNCHECKED_CAST")
internal fun <I : WorkflowState> castState(state: WorkflowState, workflow: Workflow<I, *>): Either<WorkflowError, I> {
    val inputClass = workflow.inputClass
    return if (inputClass == null || inputClass.isInstance(state)) {
        (state as I).right()
    } else {
        WorkflowError.ExecutionError(
            "Workflow ${workflow.id} expects ${inputClass.simpleName} but got ${state::class.simpleName}",
        ).left()
    }
}
