/*
 * Singleton WorkflowState with no properties; every reference shares one instance.
 */
package io.melleza.workflow

data object EventOnlyState : WorkflowState
