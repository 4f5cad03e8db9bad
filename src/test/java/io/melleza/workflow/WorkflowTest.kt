/*
 * Tests a single workflow run and the typed context: values are looked up by name and type
 * together, adding a value leaves the original context unchanged, and combine lets the other
 * context win.
 */
package io.melleza.workflow

import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class WorkflowTest {
    @Test
    fun `a workflow returns its state, events and context`() = runBlocking {
        val start = WorkflowContext().addData(Key.string("user"), "ana")
        val result = Add("add", 2).execute(Num(1), start).getOrNull()!!
        assertEquals(Num(3), result.state)
        assertEquals(listOf("add"), result.events.map { (it as Named).name })
        assertEquals(3, result.context.getData(Key.int("add")))
        assertEquals("ana", result.context.getData(Key.string("user")))
    }

    @Test
    fun `context data is typed by key and immutable`() {
        val id = UUID.randomUUID()
        val empty = WorkflowContext()
        // The same name under an int key and a uuid key makes two separate entries, so keys are
        // told apart by type as well as by name.
        val ctx = empty.addData(Key.int("x"), 1).addData(Key.uuid("x"), id).addData(Key.of<List<String>>("l"), listOf("a"))
        assertNull(empty.getData(Key.int("x")))
        assertEquals(1, ctx.getData(Key.int("x")))
        assertEquals(id, ctx.getData(Key.uuid("x")))
        assertEquals(listOf("a"), ctx.getData(Key.of<List<String>>("l")))
        // A long key with the same name finds nothing.
        assertNull(ctx.getData(Key.long("x")))

        val combined = ctx.combine(WorkflowContext().addData(Key.int("x"), 2).addData(Key.boolean("b"), true))
        // combine lets the argument's x = 2 replace 1, while the uuid entry, which is a different
        // key, is kept.
        assertEquals(2, combined.getData(Key.int("x")))
        assertEquals(true, combined.getData(Key.boolean("b")))
        assertEquals(id, combined.getData(Key.uuid("x")))
    }
}
