package io.melleza.workflow

import java.time.Instant
import java.util.UUID

/**
 * Event interface for workflow events.
 */
interface Event {
    /** Unique identifier for the event */
    val id: UUID
    
    /** Timestamp when the event occurred */
    val timestamp: Instant
}
