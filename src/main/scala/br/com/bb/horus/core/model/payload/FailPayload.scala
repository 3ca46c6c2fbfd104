package br.com.bb.horus.core.model.payload

/**
 * Sent as JSON on the fail topic by Producer.doFail.
 */
case class FailPayload(message: String)
