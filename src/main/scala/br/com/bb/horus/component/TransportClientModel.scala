/*
 * Immutable records: a message carrying topic, payload bytes and token, and publish, subscribe and
 * unsubscribe acknowledgements, each with a success flag and optional text.
 */
package br.com.bb.horus.component

case class HorusMessage(topic: String, payload: Array[Byte], token:String) {

  def getTopic: String = topic
  def getPayload: Array[Byte] = payload
  def getToken: String = token

  /**
   * Decodes only the payload using the platform default charset, so topic and token never appear
   * in the text.
   */
  override def toString(): String = new String(payload)
}
case class PublishACK(topic: String, ack: Boolean, message: Option[String])
case class SubscribeACK(topic: String, ack: Boolean, message: Option[String])
case class UnSubscribeACK(topic: String, ack: Boolean, message: Option[String])
