package io.melleza.workflow

/**
 * Marker interface for the states that workflows take and return.
 */
interface WorkflowState
