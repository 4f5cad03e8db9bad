package io.melleza.workflow

import java.time.Instant
import java.util.UUID

/**
 * Event emitted when a launched workflow fails.
 * 
 * @property workflowId The ID of the failed workflow
 * @property message Error message describing the failure
 */
data class LaunchedFailureEvent(
    override val id: UUID,
    override val timestamp: Instant,
    val workflowId: String,
    val message: String
) : Event
