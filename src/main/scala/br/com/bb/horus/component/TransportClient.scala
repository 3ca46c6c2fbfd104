/*
 * Contract for a messaging client: publish, subscribe with a per-message callback, unsubscribe,
 * connection check and disconnect, each answering through a Future.
 */
package br.com.bb.horus.component

import scala.concurrent.Future

abstract class TransportClient {

  def disconnectAsync: Future[Boolean]

  def publish(topic: String, content: Array[Byte]): Future[PublishACK]

  def subscribe(topic: String, wireID: Option[Long], f: HorusMessage => Unit): Future[SubscribeACK]

  def unSubscribe(topic: String, wireID: Option[Long]): Future[UnSubscribeACK]

  def isConnected: Future[Boolean]
}
