/*
 * Builds three connection property sets and connects with the cluster one, allowing a long wait.
 * It then subscribes to every directory topic, logging only matching payloads, and publishes a
 * request for all client ids once the subscription is in place.
 */
package br.com.bb.horus.component

import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.Await
import scala.concurrent.duration._

object MainDirectory extends App with LazyLogging {

  val standalone = true
  val prefix = "horus"
  val connectionPropertiesDev = RendezvousConnectionProperties(
    username = "subscriber-service",
    service = "9000",
    network = "eth0;239.111.1.1",
    daemon = "172.17.209.222:17500",
    standalone = standalone
  )

  /**
   * Differs from the dev settings in network and daemon, and adds the prefix.
   */
  val connectionPropertiesPrd = RendezvousConnectionProperties(
    username = "subscriber-service",
    service = "9000",
    network = "eth0;239.241.1.1",
    daemon = "172.17.214.110:17500",
    standalone = standalone,
    prefix = prefix
  )
  val connectionPropertiesCluster = RendezvousConnectionProperties(
    username = "subscriber-service",
    service = "9000",
    network = "eth0;239.241.1.1",
    daemon = "rvd-node.example:17500",
    standalone = standalone,
    prefix = prefix
  )

  val connectFuture = RendezvousTransportClient(connectionPropertiesCluster)
  /**
   * The connection may take up to 2000 seconds, whereas the subscription below gets only two.
   */
  val client: TransportClient = Await.result(connectFuture, 2000 seconds)

  logger.info("connect ok")

  val topic = "broker/directory/#"
  val subscribe = client.subscribe(topic, None,
    msg => {
      new String(msg.payload) match {
        // String.matches must match the whole payload, so both .* ends are needed; "x internal y
        // thoth z" is logged.
        case payload if payload.matches(".*internal.*thoth.*")=> {
          logger.debug("{} \t {}", payload, msg.topic)
        }
        // Payloads that do not match are dropped silently.
        case _ =>
      }
    }
  )

  Await.result(subscribe, 2 second)

  logger.info("subscribe ok")

  // The request carries an empty payload and is sent only after the subscribe await above.
  client.publish("broker/directory/request/all/clientids", "".getBytes())

}
