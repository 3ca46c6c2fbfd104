/*
 * Runs as an application that connects a Rendezvous transport client using the dev connection
 * properties, waits for the connection, then subscribes to a topic containing two wildcard levels
 * and waits for that subscription to complete. Each step uses the result of the one before it, so
 * the order of the two awaits matters.
 */
package br.com.bb.horus.component

import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.{Await, Future}
import scala.concurrent.duration._

object MainSubscriber extends App with LazyLogging {

  val standalone = true
  val prefix = "horus"

  val connectionPropertiesDev = RendezvousConnectionProperties(
    username = "subscriber-service",
    service = "9000",
    daemon = "172.17.209.222:17500",
    network = "eth0;239.111.1.1",
    standalone = standalone
  )

  val connectionPropertiesPrd = RendezvousConnectionProperties(
    username = "subscriber-service",
    service = "9000",
    daemon = "172.17.214.110:17500",
    network = "eth0;239.241.1.1",
    standalone = standalone,
    prefix = prefix
  )

  val connectionPropertiesCluster = RendezvousConnectionProperties(
    username = "subscriber-service",
    service = "9000",
    daemon = "messaging-daemon.example:17500",
    network = "eth0;239.241.1.1",
    standalone = standalone,
    prefix = prefix
  )

  val connectSubscriberFuture: Future[RendezvousTransportClient] = RendezvousTransportClient(connectionPropertiesDev)

  /**
   * Waits up to 2000 seconds for the connection, and throws a TimeoutException if it is still not
   * ready.
   */
  val clientSubscriber: TransportClient = Await.result(connectSubscriberFuture, 2000 seconds)

  logger.info("connect ok")

  val topic = "horus/api/100/internal/+/+/subscriber-service/operation/pull/value"

  /**
   * The handler ignores every message it receives, so nothing is logged or handled for each
   * message.
   */
  val subscribe = clientSubscriber.subscribe(topic, None, _ => Unit)

  // Throws if the subscription is not complete within two seconds, so "subscribe ok" is logged
  // only after it succeeds.
  Await.result(subscribe, 2 second)

  logger.info("subscribe ok")

}
