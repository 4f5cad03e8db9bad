package io.melleza.workflow

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withTimeout

/**
 * A workflow step that launches a workflow asynchronously.
 * 
 * This step:
 * 1. Launches a workflow in the background (using async)
 * 2. Collects the launched workflows as Deferred values
 * 3. Passes through the current result unchanged
 */
internal class LaunchStep<I : WorkflowState>(
    private val workflow: Workflow<I, I>,
    private val timeout: Duration?,
    private val launched: MutableList<Deferred<Either<WorkflowError, WorkflowResult<WorkflowState>>>>
) : WorkflowStep {
    
    override suspend fun execute(
        result: WorkflowResult<WorkflowState>
    ): Either<WorkflowError, WorkflowResult<WorkflowState>> = with(CoroutineScope(currentCoroutineContext())) {
        
        // Cast the state to the workflow's input type
        castState(result.state, workflow).fold(
            { error -> error.left() },
            { inputState ->
                // Launch workflow asynchronously; the step does not wait for it
                val deferred = async {
                    try {
                        if (timeout != null) {
                            // A zero or negative timeout expires at once and yields the timeout
                            // error.
                            withTimeout(timeout.toMillis()) {
                                workflow.execute(inputState, result.context)
                            }
                        } else {
                            workflow.execute(inputState, result.context)
                        }
                    } catch (e: CancellationException) {
                        // Every CancellationException lands here, including the
                        // TimeoutCancellationException that withTimeout throws, so the failure
                        // comes back as a Left instead of propagating.
                        WorkflowError.ExecutionError("thenLaunch timeout: ${workflow.id}").left()
                    } catch (t: Throwable) {
                        // This must stay after the CancellationException catch, since Throwable
                        // would otherwise take timeouts too.
                        WorkflowError.ExceptionError("thenLaunch failed: ${workflow.id}", t).left()
                    }
                }
                
                // The caller owns this list and collects the launched results from it.
                launched += deferred  // Add to tracking list
                // The launched workflow's output never replaces the current result.
                result.right()        // Pass through current result unchanged
            }
        )
    }
}
