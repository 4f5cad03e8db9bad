/*
 * Tests each step kind of the builder: input type checks, ordered then steps, conditional steps,
 * background launches with awaitLaunched, and parallel side effects.
 */
package io.melleza.workflow

import java.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WorkflowBuilderTest {
    @Test
    fun `a step whose inputClass does not match the state gives a Left`() = runBlocking {
        // Text::class does not match the Num state, so the run must end in an ExecutionError that
        // names the step's id.
        val built = workflow<Num, Num>("w") { then(Add("text-only", 1, inputClass = Text::class)) }
        val error = built.execute(Num(0)).leftOrNull()
        assertTrue(error is WorkflowError.ExecutionError && "text-only" in error.message, "$error")
    }

    @Test
    fun `then runs steps in order and the first Left stops the run`() = runBlocking {
        val result = workflow<Num, Num>("seq") { then(Add("a", 1)); then(Add("b", 10)) }.execute(Num(0))
        // Num(0) plus 1 and then 10 gives 11, and the context still holds a's value 1 next to b's.
        assertEquals(Num(11), result.getOrNull()!!.state)
        assertEquals(listOf("a", "b"), names(result))
        assertEquals(1, result.getOrNull()!!.context.getData(Key.int("a")))

        val stopped = workflow<Num, Num>("stop") { then(Fail("first")); then(Fail("second")) }.execute(Num(0))
        // The second Fail never runs, so only first's error comes back.
        assertEquals(WorkflowError.ExecutionError("first"), stopped.leftOrNull())
    }

    @Test
    fun `thenIf runs on true and passes the result through on false`() = runBlocking {
        val result = workflow<Num, Num>("if") {
            then(Add("a", 1))
            thenIf(Add("skipped", 10)) { (it.state as Num).n > 5 }
            thenIf(Add("run", 100)) { (it.state as Num).n < 5 }
        }.execute(Num(0))
        // After a the state is 1, so 1 > 5 skips the first thenIf and 1 < 5 runs the second: 1 +
        // 100 = 101.
        assertEquals(Num(101), result.getOrNull()!!.state)
        assertEquals(listOf("a", "run"), names(result))
    }

    @Test
    fun `thenLaunch runs in the background and awaitLaunched records failures and timeouts by launch position`() = runBlocking {
        val gate = CompletableDeferred<Unit>()
        val result = workflow<Num, Num>("launch") {
            thenLaunch(Add("ok", 1, gate = gate), Duration.ofSeconds(5))
            thenLaunch(Fail("bad"))
            thenLaunch(Add("slow", 1, delayMillis = 5_000), Duration.ofMillis(50))
            // The predicate opens the gate and returns true because complete succeeds on a fresh
            // deferred, so ok can finish only after this point and its event comes after opens.
            thenIf(Add("opens", 1)) { gate.complete(Unit) }
            awaitLaunched()
        }.execute(Num(0))
        val value = result.getOrNull()!!
        // Launches do not change the state, so only opens adds 1.
        assertEquals(Num(1), value.state)
        // Failed and timed-out launches appear as events named by their launch position counted
        // from zero: launched-1 for bad and launched-2 for slow.
        assertEquals(listOf("opens", "ok", "launched-1", "launched-2"), names(result))
        assertEquals(1, value.context.getData(Key.int("ok")))
        assertEquals(
            listOf("thenLaunch failure (bad)", "thenLaunch failure (thenLaunch timeout: slow)"),
            value.context.getData(WorkflowContext.LAUNCHED_FAILURES),
        )
    }

    @Test
    fun `parallel keeps the state, merges events and contexts, and returns the first error in list order`() = runBlocking {
        val result = workflow<Num, Num>("par") {
            then(Add("a", 1))
            parallel<Num> { then(Add("x", 10, delayMillis = 50)); then(Add("y", 100)) }
        }.execute(Num(0))
        // The parallel steps leave a's Num(1) as the state, but their events and context data are
        // kept.
        assertEquals(Num(1), result.getOrNull()!!.state)
        assertEquals(listOf("a", "x", "y"), names(result))
        // y starts from Num(1), so it stores 1 + 100 = 101.
        assertEquals(101, result.getOrNull()!!.context.getData(Key.int("y")))

        val failed = workflow<Num, Num>("par-fail") { parallel<Num> { then(Fail("slow", 100)); then(Fail("fast")) } }
        assertEquals(WorkflowError.ExecutionError("slow"), failed.execute(Num(0)).leftOrNull())
    }
}
