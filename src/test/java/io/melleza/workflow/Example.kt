/*
 * Shows the builder on a small order: a checkout workflow adds items, launches notifications,
 * waits for them and runs side effects in parallel. A parallel join then runs its branches and
 * reduces their states into one order, and show prints each result.
 */
package io.melleza.workflow

import arrow.core.Either
import arrow.core.right
import java.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

// A short tour: run it with the command in the README.

data class Order(val items: Int, val total: Double) : WorkflowState

data class Note(val text: String) : BaseEvent()

val TOTAL = Key.double("total")

/** Adds one item at [price]. */
class AddItem(private val price: Double) : Workflow<Order, Order>() {
    override val id = "add-item"
    override val inputClass = Order::class

    override suspend fun executeWorkflow(input: Order, context: WorkflowContext) =
        Order(input.items + 1, input.total + price).let {
            // Stores the new total under TOTAL so that show can read it back from the context.
            WorkflowResult(it, listOf(Note("added $price")), context.addData(TOTAL, it.total)).right()
        }
}

/** Emits one event and keeps the state: good for a launch or a parallel side effect. */
class Notify(override val id: String, private val millis: Long = 0) : Workflow<Order, Order>() {
    override suspend fun executeWorkflow(input: Order, context: WorkflowContext): Either<WorkflowError, WorkflowResult<Order>> {
        delay(millis)
        return WorkflowResult(input, listOf(Note("$id: ${input.items} items")), context).right()
    }
}

fun show(name: String, result: Either<WorkflowError, WorkflowResult<WorkflowState>>) = println(
    "$name: " + result.fold({ "error $it" }, {
        "${it.state} ${it.events} total=${it.context.getData(TOTAL)} failures=${it.context.getData(WorkflowContext.LAUNCHED_FAILURES)}"
    }),
)

fun main() = runBlocking {
    val checkout = workflow<Order, Order>("checkout", inputClass = Order::class) {
        then(AddItem(30.0))
        // Runs because the state after the first step is Order(1, 30.0) and 30 < 50, which gives
        // Order(2, 55.0).
        thenIf(AddItem(25.0)) { (it.state as Order).total < 50 }
        thenLaunch(Notify("email"))
        // The sms workflow sleeps 1 000 ms against a 100 ms timeout, so it outlasts the timeout,
        // and awaitLaunched records such launches under LAUNCHED_FAILURES.
        thenLaunch(Notify("sms", millis = 1_000), Duration.ofMillis(100))
        awaitLaunched()
        parallel<Order> { then(Notify("audit")); then(Notify("stock")) }
    }
    show("checkout", checkout.execute(Order(0, 0.0)))

    // Each branch starts from Order(0, 0.0) and gives Order(1, 10.0) or Order(1, 12.5); the reduce
    // sums them to Order(2, 22.5).
    val quotes = parallelJoin<Order, Order>("quotes", listOf(AddItem(10.0), AddItem(12.5))) { states ->
        states.map { it as Order }.reduce { a, b -> Order(a.items + b.items, a.total + b.total) }
    }
    show("quotes", quotes.execute(Order(0, 0.0)))
}
