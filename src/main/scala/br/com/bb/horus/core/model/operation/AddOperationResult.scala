/*
 * Pairs an acknowledgement flag with an optional message describing the outcome.
 */
package br.com.bb.horus.core.model.operation

case class AddOperationResult(ack: Boolean, message: Option[String])
