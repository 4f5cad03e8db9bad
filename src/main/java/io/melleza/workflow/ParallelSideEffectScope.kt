/*
 * Collects workflows in call order and builds one step that runs them in parallel.
 */
package io.melleza.workflow

class ParallelSideEffectScope<I : WorkflowState> {
  private val workflows: MutableList<Workflow<I, I>> = mutableListOf()

  fun then(workflow: Workflow<I, I>) {
    workflows.add(workflow)
  }

  internal fun build(): WorkflowStep = ParallelSideEffectStep(workflows.toList())
}
