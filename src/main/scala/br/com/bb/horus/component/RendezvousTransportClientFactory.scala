/*
 * Logs whether the properties select standalone or distributed mode, then returns the asynchronous
 * construction of a RendezvousTransportClient.
 */
package br.com.bb.horus.component

import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.Future

object RendezvousTransportClientFactory extends TransportClientFactory[RendezvousConnectionProperties] with LazyLogging {
  override def createAsync(connectionProps: RendezvousConnectionProperties): Future[TransportClient] = {

    logger.debug("creating transport in {} mode", if (connectionProps.standalone) "standalone" else "distributed")

    RendezvousTransportClient(connectionProps)
  }
}
