/*
 * Holds pulled bytes with an ack flag; case-class equality compares the array by reference.
 */
package br.com.bb.horus.core.model.operation

private[core] case class PullResult(ack: Boolean, data: Array[Byte], message: Option[String])
