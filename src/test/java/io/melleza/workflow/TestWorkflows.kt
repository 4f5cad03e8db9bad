/*
 * Test fixtures: two state types, a named event, and two workflows on Num, one that adds and
 * records its result and one that always fails, plus a helper that lists event names.
 */
package io.melleza.workflow

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import kotlin.reflect.KClass
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay

data class Num(val n: Int) : WorkflowState

data class Text(val s: String) : WorkflowState

class Named(val name: String) : BaseEvent()

/** A caller's workflow: waits for [gate], adds [k], emits an event named [id] and stores the new value under Key.int(id). */
class Add(
    override val id: String,
    private val k: Int,
    private val delayMillis: Long = 0,
    override val inputClass: KClass<out WorkflowState>? = Num::class,
    private val gate: Deferred<Unit>? = null,
) : Workflow<Num, Num>() {
    override suspend fun executeWorkflow(input: Num, context: WorkflowContext): Either<WorkflowError, WorkflowResult<Num>> {
        // Lets a test hold this workflow back until another step completes the gate.
        gate?.await()
        delay(delayMillis)
        val n = input.n + k
        // The id is both the event name and the context key that the tests read.
        return WorkflowResult(Num(n), listOf(Named(id)), context.addData(Key.int(id), n)).right()
    }
}

/** Fails with ExecutionError([id]) after [delayMillis]. */
class Fail(override val id: String, private val delayMillis: Long = 0) : Workflow<Num, Num>() {
    override suspend fun executeWorkflow(input: Num, context: WorkflowContext): Either<WorkflowError, WorkflowResult<Num>> {
        delay(delayMillis)
        return WorkflowError.ExecutionError(id).left()
    }
}

/**
 * Maps each event to its name, or to the workflow id of a LaunchedFailureEvent; any other event
 * type throws, and so does a Left result.
 */
fun names(result: Either<WorkflowError, WorkflowResult<WorkflowState>>): List<String> =
    result.getOrNull()!!.events.map { (it as? Named)?.name ?: (it as LaunchedFailureEvent).workflowId }
