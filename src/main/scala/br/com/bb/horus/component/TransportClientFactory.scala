/*
 * Builds a TransportClient asynchronously from connection properties of type T.
 */
package br.com.bb.horus.component

import scala.concurrent.Future

trait TransportClientFactory[T <: ConnectionProperties] {
  def createAsync(connectionProps: T): Future[TransportClient]
}
