/*
 * Runs each workflow concurrently on the same state and returns the first error in list order;
 * otherwise it keeps the incoming state and appends all events and combined contexts.
 */
package io.melleza.workflow

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal class ParallelSideEffectStep<I : WorkflowState>(
  private val workflows: List<Workflow<I, I>>
) : WorkflowStep {
  override suspend fun execute(
    result: WorkflowResult<WorkflowState>
  ): Either<WorkflowError, WorkflowResult<WorkflowState>> = coroutineScope {
    // An empty list passes the result through untouched and keeps first() below from throwing.
    if (workflows.isEmpty()) return@coroutineScope result.right()
    val inputState = castState(result.state, workflows.first()).fold(
      { error -> return@coroutineScope error.left() },
      { state -> state }
    )

    // Every workflow starts before any is awaited, and awaitAll waits for all of them, including
    // those returning Left.
    val results = workflows.map { workflow ->
      async { workflow.execute(inputState, result.context) }
    }.awaitAll()

    val error = results.filterIsInstance<Either.Left<WorkflowError>>().firstOrNull()
    if (error != null) {
      return@coroutineScope error.value.left()
    }

    // Every element is a Right here, since any Left was returned above.
    val rightResults = results.map { (it as Either.Right<WorkflowResult<WorkflowState>>).value }
    val mergedEvents = rightResults.flatMap { it.events }
    val mergedContext = rightResults.fold(result.context) { acc, res -> acc.combine(res.context) }

    // Side-effect only: discard produced states, keep original
    WorkflowResult(
      result.state,
      result.events + mergedEvents,
      mergedContext
    ).right()
  }
}
