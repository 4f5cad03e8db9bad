package io.melleza.workflow

/**
 * What a workflow returns: its state, the events it emitted and its context data.
 */
data class WorkflowResult<out S : WorkflowState>(
    val state: S,
    val events: List<Event>,
    val context: WorkflowContext,
) {
    /**
     * Puts the previous result's events before this one's and combines the previous context
     * with this one, so this one's values win on the same key.
     */
    fun mergePrevious(previous: WorkflowResult<WorkflowState>): WorkflowResult<S> =
        copy(events = previous.events + events, context = previous.context.combine(context))
}
