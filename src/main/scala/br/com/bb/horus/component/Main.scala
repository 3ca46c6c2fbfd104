/*
 * Opens two Rendezvous transport clients, a publisher and a subscriber, that differ only in
 * username. It then subscribes through the subscriber with a discarding handler and publishes JSON
 * messages on a matching topic through the publisher. Each future is awaited in turn, so
 * publishing starts only after both connections and the subscription have completed.
 */
package br.com.bb.horus.component

import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.Await
import scala.concurrent.duration._

object Main extends App with LazyLogging {
  val connectPublisherFuture = RendezvousTransportClientFactory.createAsync(
    RendezvousConnectionProperties(
      username = "publisher-service",
      service = "9000",
      network = "eth0;239.111.1.1",
      daemon = "172.17.209.222:17500",
      standalone = true
    )
  )

  /**
   * Await.result throws if the connection takes longer than two seconds.
   */
  val clientPublisher = Await.result(connectPublisherFuture, 2 seconds)

  val connectSubscriberFuture = RendezvousTransportClientFactory.createAsync(
    RendezvousConnectionProperties(
      username = "subscriber-service",
      service = "9000",
      network = "eth0;239.111.1.1",
      daemon = "172.17.209.222:17500",
      standalone = true
    )
  )

  val clientSubscriber = Await.result(connectSubscriberFuture, 2 seconds)

  logger.info("connect ok")

  val subscribe = clientSubscriber.subscribe("horus/api/100/external/+/+/+/service/operation/pull/value",
    None, msg => {})
  Await.result(subscribe, 2 second)

  logger.info("subscribe ok")

    // The range 0 to 10 is inclusive, so eleven messages go out, with messageID "0" through "10".
    for (i <- 0 to 10) {
      clientPublisher.publish("horus/api/100/external/plt/usr0001/12345/service/operation/pull/value",
        s"""{"messageID":"$i"}""".getBytes)
    }

}
