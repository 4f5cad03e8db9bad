/*
 * Runs the wrapped workflows on one input through runParallel under the given policy, then merges
 * their results: the merge function builds the state, and events are concatenated in result order.
 */
package io.melleza.workflow

import arrow.core.Either
import arrow.core.raise.either
import kotlin.reflect.KClass

internal class ParallelJoinWorkflow<I : WorkflowState, R : WorkflowState>(
  override val id: String,
  private val workflows: List<Workflow<I, WorkflowState>>,
  private val policy: ParallelErrorPolicy,
  private val merge: (List<WorkflowState>) -> R,
  override val inputClass: KClass<out WorkflowState>?
) : Workflow<I, R>() {
  override suspend fun executeWorkflow(
    input: I,
    context: WorkflowContext
  ): Either<WorkflowError, WorkflowResult<R>> = either {
    val results = runParallel(input, workflows, policy, context).bind()
    val mergedState = merge(results.map { it.state })
    val mergedEvents = results.flatMap { it.events }
    // Each result's context is combined into the incoming context, one by one in result order.
    val mergedContext = results.fold(context) { acc, res -> acc.combine(res.context) }
    WorkflowResult(mergedState, mergedEvents, mergedContext)
  }
}
