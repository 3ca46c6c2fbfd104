package br.com.bb.horus.core.model.payload

/**
 * Extended by each operation's payload case class.
 */
trait InputPayload
