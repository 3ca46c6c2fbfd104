package br.com.bb.horus.core.actors

import akka.actor.{Actor, ActorRef, Cancellable}
import br.com.bb.horus.component.HorusMessage
import br.com.bb.horus.core.model.{ListenerReceivedException, SubscribeErrorException, Wire}
import br.com.bb.horus.core.util.{ConfigUtil, GenerateUtil, TransportUtil, TopicUtil}
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.duration._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.{Failure, Try}
import scala.concurrent.{Await, Future}

/**
 * Request for one round trip: subscribe to both topics, publish the payload on an internal pull
 * topic built from the wire, then wait for a single reply.
 */
final case class GetArrivedMessage(successTopic: String, errorTopic: String, wire: Wire, payload: Array[Byte])
/**
 * Sent by the listener to itself when no reply comes; the value is the wait in milliseconds and is
 * used only in the warning text.
 */
final case class ListenerTimeout(timeout: Long)

/**
 * Each instance serves one request and then stops itself, whether it got a reply, timed out or
 * failed.
 */
private[core] class Listener extends Actor with LazyLogging {

  override def receive: Receive = {

    case message: GetArrivedMessage =>
      // Falls back to 1000 ms when the subscribe timeout is not configured.
      val subTimeout = ConfigUtil.subscribeTimeout.getOrElse(1000)
      // One ID is shared by both subscriptions and the publish topic, so each later unsubscribe
      // matches the subscribe.
      val wireID = Some(GenerateUtil.createWireID)
      lazy val subscribeList = List(
        TransportUtil.client.subscribeWithTimeout(message.successTopic, wireID, Some(subTimeout), self),
        TransportUtil.client.subscribeWithTimeout(message.errorTopic, wireID, Some(subTimeout), self)
      )
      // Blocks this actor until both subscription futures finish.
      val subscribeResult = Await.result(Future.sequence(subscribeList), Duration.Inf)
      // Every subscription must ack; for example, if success acks but error does not, the count is
      // 1 of 2 and the failure branch runs.
      if (subscribeResult.count(_.ack) == subscribeList.length) {
        logger.debug(s"[${this.getClass.getName}] -> Subscribed in topics [${subscribeResult.map(_.topic).mkString(" ,")}] with success.")
        val timeoutListener = ConfigUtil.listenerTimeout.getOrElse(3000).toLong
        // Sends a ListenerTimeout to itself if no answer arrives in time
        val timeoutSchedule = context.system.scheduler.scheduleOnce(timeoutListener milliseconds,
          self, ListenerTimeout(timeoutListener))
        // The wire is copied as internal, pull and carrying this wire ID; the .get calls throw if
        // no internal topic is resolved.
        val pubTopic = TopicUtil.getInternalTopic(message.wire
          .copy(restriction = "internal", direction = "pull", wireID = wireID.get.toString)).get.topic
        // Switches behaviour before publishing, so a reply that arrives right after the publish is
        // handled, and keeps the current sender as the requester.
        context.become(listenFromTransport(sender(), timeoutSchedule, message.successTopic, message.errorTopic, wireID))
        val publish = TransportUtil.client.synchronousPublish(pubTopic, message.payload, ConfigUtil.publishTimeout.getOrElse(1000))
        // When the publish is not acknowledged, it cancels the timer, drops both subscriptions and
        // reports the failure.
        if (!publish.ack) {
          timeoutSchedule.cancel()
          TransportUtil.client.unsubscribe(message.successTopic, wireID)
          TransportUtil.client.unsubscribe(message.errorTopic, wireID)
          context.system.stop(self)
          sender() ! Failure(SubscribeErrorException(publish.message
            .getOrElse(s"Error when it tried to publish in topic [$pubTopic].")))
        }
      } else {
        // Joins each subscription's message, or the fallback text, with commas.
        sender() ! Failure(SubscribeErrorException(subscribeResult
          .map(sub => sub.message
            .getOrElse(s"Error when it tried to subscribe in topics [${List(message.successTopic, message.errorTopic).mkString(",")}]."))
          .mkString(",")))
        // Drops both subscriptions even if one of them succeeded.
        TransportUtil.client.unsubscribe(message.successTopic, wireID)
        TransportUtil.client.unsubscribe(message.errorTopic, wireID)
        context.stop(self)
      }
  }

  def listenFromTransport(bossActor: ActorRef, timeoutSchedule: Cancellable,
                          successTopic: String, errorTopic: String,
                          wireID: Option[Long]): Receive = {

    case message: HorusMessage =>
      logger.debug(s"[${this.getClass.getName}] -> A message arrived in topic [${message.topic}].")
      // A topic containing "fail/value", in any letter case, is the error reply (Left); anything
      // else is Right; both are sent as a Success.
      if (message.topic.toLowerCase.contains("fail/value")) {
        bossActor ! Try(Left(message))
      } else {
        bossActor ! Try(Right(message))
      }
      // Cancelling stops a later ListenerTimeout from reaching this actor.
      timeoutSchedule.cancel()
      TransportUtil.client.unsubscribe(successTopic, wireID)
      TransportUtil.client.unsubscribe(errorTopic, wireID)
      context.stop(self)

    case timeout: ListenerTimeout =>
      val errorMsg = s"[${this.getClass.getName}] -> Received itself timeout. The request [successTopic: $successTopic | errorTopic: $errorTopic] not arrived in the expected time [${timeout.timeout} milliseconds] ."
      logger.warn(errorMsg)
      bossActor ! Failure(ListenerReceivedException(errorMsg))
      TransportUtil.client.unsubscribe(successTopic, wireID)
      TransportUtil.client.unsubscribe(errorTopic, wireID)
      context.stop(self)
  }
}
