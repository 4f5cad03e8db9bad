/*
 * Drains a shared list of deferred launched-workflow results, awaits them all and folds their
 * outcomes into the incoming result, keeping its state. Successful runs add their events and
 * context. Each failure becomes a LaunchedFailureEvent and a message under LAUNCHED_FAILURES. If
 * awaiting throws, every pending deferred is cancelled and one message is recorded instead.
 */
package io.melleza.workflow

import arrow.core.Either
import arrow.core.right
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.awaitAll

/**
 * Collects all launched workflow executions and awaits their completion.
 * The awaited results (or failures) are merged into the current workflow result.
 */
internal class AwaitLaunchedStep(
    private val launched: MutableList<Deferred<Either<WorkflowError, WorkflowResult<WorkflowState>>>>,
) : WorkflowStep {

    override suspend fun execute(
        result: WorkflowResult<WorkflowState>
    ): Either<WorkflowError, WorkflowResult<WorkflowState>> {
        if (launched.isEmpty()) {
            return result.right()
        }

        // Copying before clearing means a later await sees only launches added after this point,
        // and these deferreds are never awaited twice.
        val pending = launched.toList()
        launched.clear()

        val outcomes =
            try {
                // awaitAll throws as soon as any deferred fails, so the remaining ones may still
                // be running.
                pending.awaitAll()
            } catch (e: Throwable) {
                // Cancelling the rest stops them from running on; the result keeps its original
                // events and gains only this one message.
                pending.forEach { it.cancel() }
                return result
                    .copy(
                        context =
                        result.context.addData(
                            WorkflowContext.LAUNCHED_FAILURES,
                            listOf("awaitLaunched failure: ${e.message}"),
                        ),
                    ).right()
            }

        val successes =
            outcomes.mapNotNull { (it as? Either.Right)?.value }
        val failures =
            outcomes.mapNotNull { (it as? Either.Left)?.value }

        // The index is the launch position. If launches 0 and 2 fail, their labels are
        // launched-0 and launched-2.
        val failureEvents =
            outcomes.mapIndexedNotNull { idx, outcome ->
                val failure = (outcome as? Either.Left)?.value ?: return@mapIndexedNotNull null
                LaunchedFailureEvent(
                    id = UUID.randomUUID(),
                    timestamp = Instant.now(),
                    workflowId = "launched-$idx",
                    message = when (failure) {
                        is WorkflowError.ExecutionError -> failure.message
                        is WorkflowError.ExceptionError -> failure.message
                        else -> failure.toString()
                    },
                )
            }

        // Order is input events, then success events in launch order, then failure events.
        val mergedEvents =
            result.events + successes.flatMap { it.events } + failureEvents
        // Contexts combine left to right from the input context, so two launches give
        // input.combine(first).combine(second).
        val mergedContext =
            successes.fold(result.context) { acc, next -> acc.combine(next.context) }
        val contextWithFailures =
            if (failures.isEmpty()) {
                mergedContext
            } else {
                val failureMessages =
                    failures.map {
                        when (it) {
                            is WorkflowError.ExecutionError -> "thenLaunch failure (${it.message})"
                            is WorkflowError.ExceptionError -> "thenLaunch exception (${it.message})"
                            else -> "thenLaunch failure ($it)"
                        }
                    }

                mergedContext.addData(
                    WorkflowContext.LAUNCHED_FAILURES,
                    failureMessages,
                )
            }

        // The state of each launched workflow is discarded; only the incoming state is kept.
        return WorkflowResult(
            state = result.state,
            events = mergedEvents,
            context = contextWithFailures,
        ).right()
    }
}
