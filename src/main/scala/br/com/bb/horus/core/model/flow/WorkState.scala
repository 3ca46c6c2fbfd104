/*
 * Outcome of one work item: an executor result or a failure message; sealed, so matches must cover
 * both.
 */
package br.com.bb.horus.core.model.flow

import br.com.bb.horus.core.model.operation.ExecutorResult

private[core] sealed trait WorkState

private[core] final case class WorkProcessed(result: ExecutorResult) extends WorkState
private[core] final case class WorkFailed(errorMessage: String) extends WorkState
