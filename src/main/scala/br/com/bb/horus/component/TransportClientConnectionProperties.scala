/*
 * Holds connection settings for two transports; the sealed trait requires a username from each, so
 * matches over both cases can be checked exhaustively.
 */
package br.com.bb.horus.component

/**
 * Only standalone and prefix have defaults, so callers may leave them out.
 */
final case class RendezvousConnectionProperties(username: String, service: String,
                                                daemon: String, network: String,
                                                standalone: Boolean = true, prefix: String = "horus")
  extends ConnectionProperties

final case class MQTTConnectionProperties(username: String, password: String, broker: String)
  extends ConnectionProperties

sealed trait ConnectionProperties {
  def username: String
}
