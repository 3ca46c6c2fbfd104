/*
 * Worker states: ready carries a name, while busy and failed carry the actor reference; sealed, so
 * matches must cover all three.
 */
package br.com.bb.horus.core.model.flow

import akka.actor.ActorRef

private[core] sealed trait WorkerState


private[core] final case class WorkerReady(name: String) extends WorkerState
private[core] final case class WorkerBusy(ref: ActorRef) extends WorkerState
private[core] final case class WorkerFail(ref: ActorRef) extends WorkerState
