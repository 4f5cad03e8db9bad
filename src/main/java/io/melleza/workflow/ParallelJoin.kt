package io.melleza.workflow

import arrow.core.Either
import arrow.core.left
import arrow.core.raise.either
import kotlin.reflect.KClass
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select

/**
 * Runs [workflows] side by side on the same input and merges their states into one with [merge].
 * Events follow in list order and contexts combine in list order.
 */
fun <I : WorkflowState, R : WorkflowState> parallelJoin(
  id: String,
  workflows: List<Workflow<I, WorkflowState>>,
  policy: ParallelErrorPolicy = ParallelErrorPolicy.WaitAll,
  inputClass: KClass<out WorkflowState>? = null,
  merge: (List<WorkflowState>) -> R,
): Workflow<I, R> = ParallelJoinWorkflow(id, workflows, policy, merge, inputClass)

/**
 * Runs the workflows side by side on the same input and context. WaitAll waits for all, then
 * returns the first Left in list order; FailFast returns the first Left to occur and cancels the rest.
 */
internal suspend fun <I : WorkflowState> runParallel(
  input: I,
  workflows: List<Workflow<I, WorkflowState>>,
  policy: ParallelErrorPolicy,
  context: WorkflowContext,
): Either<WorkflowError, List<WorkflowResult<WorkflowState>>> = coroutineScope {
  val running = workflows.map { async { it.execute(input, context) } }
  if (policy == ParallelErrorPolicy.FailFast) {
    val pending = running.toMutableList()
    while (pending.isNotEmpty()) {
      val finished = select { pending.forEach { deferred -> deferred.onAwait { deferred } } }
      pending.remove(finished)
      finished.await().onLeft { error ->
        running.forEach { it.cancel() }
        return@coroutineScope error.left()
      }
    }
  }
  either { running.awaitAll().bindAll() }
}
