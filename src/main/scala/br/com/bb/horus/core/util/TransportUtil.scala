package br.com.bb.horus.core.util

import java.util.concurrent.TimeoutException

import akka.actor.{ActorRef, ActorSystem}
import br.com.bb.horus.component._
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.{Try, Failure, Success}

private[core] object TransportUtil extends LazyLogging {

  import DevUtil._

  /**
   * Built when the object is first touched, so that first access blocks until the connection
   * attempt finishes or the process exits.
   */
  val client: TransportUtil = connect()

  private def connect(): TransportUtil = {

    // Every setting must be present; a missing key makes its get throw, and futureSync then yields
    // a Failure.
    lazy val conn =
      RendezvousTransportClient(
        RendezvousConnectionProperties(
          username = ConfigUtil.getFromTransport[String]("user").get,
          service = ConfigUtil.getFromTransport[String]("service").get,
          daemon = ConfigUtil.getFromTransport[String]("daemon").get,
          network = ConfigUtil.getFromTransport[String]("network").get,
          standalone = ConfigUtil.getFromTransport[Boolean]("standalone").get)
      )

    futureSync(conn)(timeout = ConfigUtil.connectTimeout.get) match {
      case Success(rdvClient) =>
        logger.info(s"${this.getClass.getSimpleName} -> The connection with Rendezvous was " +
          s"established with success.")
        new TransportUtil(rdvClient)
      case Failure(error) =>
        logger.error(s"${this.getClass.getSimpleName} -> An error occurred when it " +
          s"tried to connect in Rendezvous. Message: ${error.getMessage}")
        // The null only satisfies the return type; exit does not return normally.
        System.exit(1)
        null
    }
  }

}

private[core] class TransportUtil(transportClient: TransportClient) extends LazyLogging {

  /**
   * Each instance owns its own ActorSystem, whose scheduler drives the subscription timeouts.
   */
  private val system = ActorSystem("TransportUtilSystem")

  import DevUtil._

  /**
   * Verifica na camada de {{{TransportClient}}} se este client está conectado
   * no Rendezvous.
   */
  def isConnected: Boolean = {

    // Connected only when the client answers true in time.
    futureSync(transportClient.isConnected)(timeout = ConfigUtil.connectTimeout.get) match {
      case Success(connected) => connected
      case Failure(error) =>
        logger.error(s"[${this.getClass.getSimpleName}] -> The connection with the server failed. Message: ${error.getMessage}")
        false
    }

  }

  /**
   * Registra as subscrições em lote em um determinado listener.
   *
   * @param topics coleção de subscrições a serem feitas.
   * @param listenRef a referência do Actor que deve ouvir estas subscrições.
   */
  def subscribeAll(topics: Map[String, Option[Long]], listenRef: ActorRef): Future[Either[String, Boolean]] = {

    // Fail-Fast
    ConfigUtil.subscribeTimeout match {
      // The timeout is read before any subscription starts, so a bad setting subscribes nothing.
      case Success(subTimeout) =>
        // Método que tentará registrar de forma assíncrona as subscrições.
        val execSubscriptions = Future.sequence(topics.keys.map {
          key => subscribeWithTimeout(key, topics(key), Some(subTimeout), listenRef)
        })

        // An empty topics map gives an empty sequence and therefore Right(true).
        execSubscriptions.map {
          subResponse =>
            // Método que irá verificar a lista de responses das subscrições. Havendo uma falha
            // significa que ao menos uma subscrição não funcionou.
            if (subResponse.exists(!_.ack))
              // For failed topics "a" and "b" this reads "The topics [a , b] were not subscribed
              // with success."
              Left[String, Boolean](s"The topics [${subResponse.filter(
                !_.ack).map(_.topic).mkString(" , ")
              }] were not subscribed with success.")
            else
              Right[String, Boolean](true)
        }.recover {
          case executionError: Exception =>
            Left[String, Boolean](s"[${this.getClass.getName}] -> An error occurred " +
              s"when it tried to subscribe on its own topics. Message: ${executionError.getMessage}")
        }
      case Failure(e) =>
        Future(Left[String, Boolean](e.getMessage))
    }

  }

  /**
   * Cancela a subscrição em um tópico.
   *
   * @param topic tópico no qual deseja-se cancelar a subscrição.
   * @param wireID identificador da subscrição (quando houver).
   */
  def unsubscribe(topic: String, wireID: Option[Long]): Unit = {

    transportClient.unSubscribe(topic, wireID)

  }

  // Subscribes on the topic, failing if no answer arrives within the timeout (in milliseconds).
  def subscribeWithTimeout(topic: String, wireID: Option[Long], timeout: Option[Int], listenRef: ActorRef): Future[SubscribeACK] = {

    import akka.pattern.after

    lazy val subscribe = transportClient.subscribe(
      topic = topic,
      wireID = wireID,
      message => listenRef ! message
    )

    // Both the given timeout and the connectTimeout fallback are taken as milliseconds. When the
    // timer wins, the subscribe future is not cancelled.
    lazy val concurrent = after(timeout.getOrElse(ConfigUtil.connectTimeout.get).milliseconds, system.scheduler)(
      Future.failed(new TimeoutException(s"Subscription on topic [$topic] timed out.")))

    Future.firstCompletedOf(Seq(subscribe, concurrent)).recover { case error: Exception =>
      SubscribeACK(topic = topic, ack = false, message = Some(error.getMessage))
    }

  }

  def synchronousPublish(topic: String, payload: Array[Byte], timeout: Int): PublishACK = {

    // Blocks the caller. Here the timeout is in seconds, unlike subscribeWithTimeout.
    Try(concurrent.Await.result(
      transportClient.publish(topic, payload), timeout.seconds)) match {
      case Success(ack) => ack
      case Failure(fail) => PublishACK(topic = topic,
        ack = false, message = Some(fail.getMessage))
    }
  }

  def asynchronousPublish(topic: String, payload: Array[Byte]): Future[PublishACK] = {

    transportClient.publish(topic, payload)

  }

}
