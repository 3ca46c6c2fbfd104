/*
 * Wraps TIBCO Rendezvous as a TransportClient. Building an instance opens Tibrv, tries to create
 * the daemon transport, and starts a one-thread scheduler that dispatches the default queue, so
 * listener callbacks run on that thread. Topics get their $username and $wireID placeholders
 * filled in and are mapped to prefixed subjects. Subscriptions with a wireID, or any subscription
 * in standalone mode, use a plain listener on the daemon transport; other subscriptions use a
 * distributed queue listener. Listeners are kept by rewritten topic so unSubscribe and
 * disconnectAsync can destroy them, and disconnectAsync closes Tibrv, so it must be the last call.
 */
package br.com.bb.horus.component

import java.util.UUID
import java.util.concurrent.{Executors, TimeUnit}

import br.com.bb.horus.component.TransportClientUtils._
import com.tibco.tibrv._
import com.typesafe.scalalogging.LazyLogging

import scala.collection.mutable
import scala.concurrent.Future
import scala.util.{Failure, Random, Success, Try}

object RendezvousTransportClient {

  import scala.concurrent.ExecutionContext.Implicits.global

  /**
   * Construction runs on the global pool, so an exception thrown while building the client fails
   * the returned Future.
   */
  def apply(connectionProperties: RendezvousConnectionProperties): Future[RendezvousTransportClient] = Future(new RendezvousTransportClient(connectionProperties))
}

class RendezvousTransportClient(connectionProperties: RendezvousConnectionProperties) extends TransportClient with LazyLogging {

  import scala.concurrent.ExecutionContext.Implicits.global

  private val username = connectionProperties.username
  private val service = connectionProperties.service
  private val network = connectionProperties.network
  private val daemon = connectionProperties.daemon
  private val standalone = connectionProperties.standalone
  /**
   * An empty prefix stays empty; otherwise it is trimmed and a dot is appended, so " horus "
   * becomes "horus.".
   */
  private val prefix = if (connectionProperties.prefix.isEmpty) connectionProperties.prefix else connectionProperties.prefix.trim + "."

  private val listenerMap: mutable.Map[String, TibrvListener] = mutable.Map.empty

  private val scheduler = Executors.newScheduledThreadPool(1)

  /**
   * Username, a dash and a random number from 0 to 99998, such as "joe-4821"; it is sent as the
   * clientID field of every published message.
   */
  private val clientID = username.concat("-").concat(Random.nextInt(99999).toString)
  logger.debug("transport clientID = {}", clientID)

  // Tibrv must be open before any transport or queue below is created.
  Tibrv.open(Tibrv.IMPL_NATIVE)

  logger.debug("Service: {} - Network: {} - Daemon: {} - Standalone: {}", service, network, daemon, standalone)

  /**
   * None when the daemon cannot be reached; publish and isConnected then report failure instead of
   * throwing.
   */
  val rvdTransport = Try(new TibrvRvdTransport(service, network, daemon)) match {
    case Success(transport) => Some(transport)
    case Failure(exception) => logger.debug("failed to create rendezvous transport: {}", exception.getMessage)
      None
  }

  logger.debug("connection {}", if (rvdTransport.isDefined) "succesful" else "failed")

  // Dispatches pending events of the Tibrv default queue
  val dispatcherTask = new Runnable() {
    def run() = {
      Tibrv.defaultQueue().dispatch()
    }
  }

  logger.debug("Schedule Tibrv Default Queue Dispatcher Task.")

  // Runs at once and then every millisecond on the single scheduler thread, which is where every
  // subscription callback runs.
  scheduler.scheduleAtFixedRate(dispatcherTask, 0, 1, TimeUnit.MILLISECONDS)

  /**
   * Lazy, so it is built on the first distributed subscription, with the username as the queue
   * name. It is None in standalone mode or when there is no daemon transport.
   */
  lazy val cmqTransport =
    if (standalone || rvdTransport.isEmpty) None
    else
      Try(new TibrvCmQueueTransport(rvdTransport.get, username)) match {
        case Success(transport) => Some(transport)
        case Failure(exception) => logger.debug("failed to create rendezvous distributed queue transport: {}", exception.getMessage)
          None
      }

  /**
   * A missing transport makes .get throw inside the Try, so the caller receives a Failure rather
   * than an exception.
   */
  def createListener(callback: TibrvMsgCallback, subject: String, toInstance: Boolean = false): Try[TibrvListener] = {
    if (standalone || toInstance)
      Try(new TibrvListener(Tibrv.defaultQueue(), callback, rvdTransport.get, subject, null))
    else
      Try(new TibrvCmListener(Tibrv.defaultQueue(), callback, cmqTransport.get, subject, null))
  }

  /**
   * Destroys the listeners and transports, stops the dispatcher and closes Tibrv, opened above.
   */
  override def disconnectAsync: Future[Boolean] = Future {
    // Listeners are destroyed before their transports, and the dispatcher is stopped before
    // Tibrv.close.
    listenerMap.values.foreach(_.destroy())
    listenerMap.clear()
    cmqTransport.foreach(_.destroy())
    rvdTransport.foreach(_.destroy())
    scheduler.shutdownNow()
    Tibrv.close()
    true
  }

  override def publish(topic: String, content: Array[Byte]): Future[PublishACK] = {

    val msg = new TibrvMsg()
    // f"$$username" is the literal "$username". For example, "users/$username/inbox" with username
    // "joe" becomes "users/joe/inbox", which maps to subject "horus.users.joe.inbox" under prefix
    // "horus.".
    val topicToPublish = topic replaceAllLiterally(f"$$username", username)
    val subjectToPublish = horusTopicToRendezvousSubject(prefix, topicToPublish)
    val qos = 0
    val senderID = UUID.randomUUID().toString

    msg setSendSubject subjectToPublish
    msg.add("clientID", clientID)
    msg.add("topic", topicToPublish)
    msg.add("qos", qos)
    msg.add("payload", content)
    msg.add("senderID", senderID)

    // An ack of true only means that send returned.
    if (rvdTransport.isDefined) {
      logger.debug("publishing -> horus topic: {}, rvd subject: {}", topicToPublish, subjectToPublish)
      rvdTransport.get.send(msg)
      Future(PublishACK(subjectToPublish, ack = true, Option("PUB Successful.")))
    }
    else {
      Future(PublishACK(subjectToPublish, ack = false, Option("PUB Failure: rvd transport not defined")))
    }
  }

  override def subscribe(topic: String, wireID: Option[Long], onMessage: HorusMessage => Unit): Future[SubscribeACK] = {

    // Without a wireID, the placeholder becomes "broadcast": "chat/$wireID" gives
    // "chat/broadcast", and Some(7) gives "chat/7".
    val topicToSubscribe = topic replaceAllLiterally(f"$$username", username) replaceAllLiterally(f"$$wireID",
      if (wireID.isDefined) wireID.get.toString
      else "broadcast")

    val subjectToSubscribe = horusTopicToRendezvousSubject(prefix, topicToSubscribe)

    val callback = new TibrvMsgCallback() {
      @Override
      def onMsg(tibrvListener: TibrvListener, tibrvMsg: TibrvMsg) {
        val topic = rendezvousSubjectToHorusTopic(prefix, tibrvMsg.getSendSubject)
        val payload = tibrvMsg.get("payload").asInstanceOf[Array[Byte]]
        val token = tibrvMsg.get("token").asInstanceOf[String]
        val senderClientID = tibrvMsg.get("clientID").asInstanceOf[String]
        logger.debug("{}\t\t\t\t{}\t\t\t\t{}", tibrvMsg.getSendSubject, new String(payload), tibrvMsg.toString)
        onMessage(HorusMessage(topic, payload, token))
      }
    }

    // A wireID asks for a per-instance listener, so this client gets every message. Without one,
    // in distributed mode, delivery is shared among members of the queue named by the username.
    createListener(callback, subjectToSubscribe, wireID.isDefined) match {
      case Success(listener) =>
        // The key is the rewritten topic, so unSubscribe must be given the same topic and wireID
        // to find this listener.
        listenerMap.put(topicToSubscribe, listener)
        logger.debug("SUBSCRIBE successful, topic: {}, subject: {}", topicToSubscribe, subjectToSubscribe)
        Future(SubscribeACK(topicToSubscribe, ack = true, Option("SUB Successful.")))
      case Failure(exception) =>
        logger.debug("SUBSCRIBE fail, topic: {}, subject: {}, message: {}", topicToSubscribe, subjectToSubscribe, exception.getMessage)
        Future(SubscribeACK(topicToSubscribe, ack = false, Option("SUB Failure.")))
    }
  }

  override def unSubscribe(topic: String, wireID: Option[Long]): Future[UnSubscribeACK] = {

    val topicToUnsubscribe = topic replaceAllLiterally(f"$$username", username) replaceAllLiterally(f"$$wireID",
      if (wireID.isDefined) wireID.get.toString
      else "broadcast")

    // Nothing subscribed under the key gives a false ack.
    listenerMap.remove(topicToUnsubscribe) match {
      case Some(listener) =>
        listener.destroy()
        logger.debug("UNSUB successful, topic: " + topic)
        Future(UnSubscribeACK(topicToUnsubscribe, ack = true, Option("UNSUB Successful.")))
      case None =>
        logger.debug("UNSUB fail, topic: " + topic)
        Future(UnSubscribeACK(topicToUnsubscribe, ack = false, Option("UNSUB Failure.")))
    }
  }

  override def isConnected: Future[Boolean] =
    rvdTransport match {
      case Some(transport) =>
        logger.debug("transport client is {}", if (rvdTransport.get.isValid) "connected" else "disconnected")
        Future(rvdTransport.get.isValid)
      case None =>
        logger.debug("transport client is invalid")
        Future(false)
    }
}
