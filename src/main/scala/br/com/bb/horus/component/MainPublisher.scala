/*
 * Runs as an application that connects a Rendezvous transport client using the dev connection
 * properties, blocks until the connection completes, and then publishes two small JSON messages.
 * Publishing is called on the awaited client, so nothing is sent until the connection has
 * finished. The prd and cluster property sets differ from dev in daemon, multicast network and
 * prefix.
 */
package br.com.bb.horus.component

import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.{Await, Future}
import scala.concurrent.duration._

object MainPublisher extends App with LazyLogging {

  /**
   * Shared by all three property sets, so changing it switches standalone mode for each of them at
   * once.
   */
  val standalone = true
  val prefix = "horus"

  val connectionPropertiesDev = RendezvousConnectionProperties(
    username = "publisher-service",
    service = "9000",
    daemon = "172.17.209.222:17500",
    network = "eth0;239.111.1.1",
    standalone = standalone
  )

  val connectionPropertiesPrd = RendezvousConnectionProperties(
    username = "publisher-service",
    service = "9000",
    daemon = "172.17.214.110:17500",
    network = "eth0;239.241.1.1",
    standalone = standalone,
    prefix = prefix
  )

  val connectionPropertiesCluster = RendezvousConnectionProperties(
    username = "publisher-service",
    service = "9000",
    daemon = "messaging-daemon.example:17500",
    network = "eth0;239.241.1.1",
    standalone = standalone,
    prefix = prefix
  )

  /**
   * Only the dev properties are passed here, so they decide which daemon and multicast network the
   * client uses.
   */
  val connectPublisherFuture: Future[RendezvousTransportClient] = RendezvousTransportClient(connectionPropertiesDev)

  /**
   * Waits at most two seconds, and Await.result throws a TimeoutException if the connection is not
   * ready by then, which ends the app before "connect ok" is logged.
   */
  val clientPublisher: TransportClient = Await.result(connectPublisherFuture, 2 seconds)

  logger.info("connect ok")

  val topic = "horus/api/100/external/APF/123456789/123456/chat-mediator/chat-message/pull/value"

  val payload =
    """{
  "protocol": "123456",
  "messageText": "Bom dia",
  "senderMessageID": "456A",
  "senderTimestamp": "25/09/2018 14:35:50"
}"""

  (0 to 1).foreach(i => clientPublisher.publish("horus/api/100/internal/$username/broadcast/subscriber-service/operation/pull/value",s"""{"messageID":"${i}"}""".getBytes))

}
