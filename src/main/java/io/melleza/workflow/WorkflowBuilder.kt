package io.melleza.workflow

import arrow.core.Either
import arrow.core.flatMap
import arrow.core.right
import java.time.Duration
import kotlin.reflect.KClass
import kotlinx.coroutines.Deferred

/**
 * Collects the steps of a built workflow; each method adds one step.
 */
class WorkflowBuilder {
    private val steps: MutableList<WorkflowStep> = mutableListOf()

    // Shared by every thenLaunch and awaitLaunched of this workflow.
    private val launched: MutableList<Deferred<Either<WorkflowError, WorkflowResult<WorkflowState>>>> = mutableListOf()

    fun <I : WorkflowState, O : WorkflowState> then(workflow: Workflow<I, O>) {
        steps.add(ConditionalStep(workflow) { true })
    }

    fun <I : WorkflowState, O : WorkflowState> thenIf(
        workflow: Workflow<I, O>,
        predicate: (WorkflowResult<WorkflowState>) -> Boolean,
    ) {
        steps.add(ConditionalStep(workflow, predicate))
    }

    fun <I : WorkflowState> thenLaunch(workflow: Workflow<I, I>, timeout: Duration? = null) {
        steps.add(LaunchStep(workflow, timeout, launched))
    }

    fun awaitLaunched() {
        steps.add(AwaitLaunchedStep(launched))
    }

    fun <I : WorkflowState> parallel(block: ParallelSideEffectScope<I>.() -> Unit) {
        steps.add(ParallelSideEffectScope<I>().apply(block).build())
    }

    /** Runs the steps in order; the first Left stops the run. */
    internal suspend fun run(start: WorkflowResult<WorkflowState>): Either<WorkflowError, WorkflowResult<WorkflowState>> =
        steps.fold(start.right() as Either<WorkflowError, WorkflowResult<WorkflowState>>) { result, step ->
            result.flatMap { step.execute(it) }
        }
}

private class BuiltWorkflow<I : WorkflowState, O : WorkflowState>(
    override val id: String,
    override val inputClass: KClass<out WorkflowState>?,
    private val builder: WorkflowBuilder,
) : Workflow<I, O>() {
    // The last step's state is taken to be the declared output type O.
    @Suppress("UNCHECKED_CAST")
    override suspend fun executeWorkflow(input: I, context: WorkflowContext): Either<WorkflowError, WorkflowResult<O>> =
        builder.run(WorkflowResult(input, emptyList(), context)).map { it as WorkflowResult<O> }
}

/**
 * Builds a workflow from the steps that [build] adds, run in order on the input.
 */
fun <I : WorkflowState, O : WorkflowState> workflow(
    id: String,
    inputClass: KClass<out WorkflowState>? = null,
    build: WorkflowBuilder.() -> Unit,
): Workflow<I, O> = BuiltWorkflow(id, inputClass, WorkflowBuilder().apply(build))
