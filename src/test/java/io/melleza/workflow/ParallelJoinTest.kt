/*
 * Tests parallelJoin: every branch runs on the same input, the merge function combines their
 * states, and the error policy decides which Left comes back.
 */
package io.melleza.workflow

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ParallelJoinTest {
    /**
     * Merge function for the joins: it sums n over all branch states, so every state must be a
     * Num.
     */
    private fun sum(states: List<WorkflowState>) = Num(states.sumOf { (it as Num).n })

    @Test
    fun `parallelJoin merges states, events and contexts`() = runBlocking {
        val join = parallelJoin<Num, Num>("join", listOf(Add("a", 1, delayMillis = 50), Add("b", 10)), merge = ::sum)
        val result = join.execute(Num(1), WorkflowContext().addData(Key.string("in"), "x"))
        // Branch a gives Num(2) and b gives Num(11), so sum makes 13; events stay in list order
        // even though a finishes later.
        assertEquals(Num(13), result.getOrNull()!!.state)
        assertEquals(listOf("a", "b"), names(result))
        val context = result.getOrNull()!!.context
        assertEquals(listOf(2, 11, "x"), listOf(context.getData(Key.int("a")), context.getData(Key.int("b")), context.getData(Key.string("in"))))
    }

    @Test
    fun `WaitAll returns the first error in list order`() = runBlocking {
        val join = parallelJoin<Num, Num>("join", listOf(Add("a", 1), Fail("slow", 100), Fail("fast")), merge = ::sum)
        // The slow failure is listed first, so the default policy returns it even though fast
        // fails sooner.
        assertEquals(WorkflowError.ExecutionError("slow"), join.execute(Num(0)).leftOrNull())
    }

    @Test
    fun `FailFast returns the first error to occur and cancels the rest`() = runBlocking {
        val slow = Add("slow", 1, delayMillis = 10_000)
        val join = parallelJoin<Num, Num>("join", listOf(slow, Fail("later", 200), Fail("fast", 20)), ParallelErrorPolicy.FailFast, merge = ::sum)
        val started = System.nanoTime()
        assertEquals(WorkflowError.ExecutionError("fast"), join.execute(Num(0)).leftOrNull())
        // Finishing within two seconds shows the 10-second branch was not awaited.
        assertTrue(System.nanoTime() - started < 2_000_000_000L)
    }
}
