package io.melleza.workflow

import java.time.Instant
import java.util.UUID

/**
 * A base event class that can be extended to create specific event types.
 * This class ensures proper event metadata handling automatically.
 */
abstract class BaseEvent(
    override val id: UUID = UUID.randomUUID(),
    override val timestamp: Instant = Instant.now()
) : Event
