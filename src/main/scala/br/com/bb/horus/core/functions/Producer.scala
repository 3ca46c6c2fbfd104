/*
 * Publishes payloads through the shared transport client by rewriting a received Wire and asking
 * TopicUtil which topic that rewritten wire maps to. Each method copies the incoming wire with a
 * new direction. Broadcast and fan-out variants also replace wireID, username, subject, subSubject
 * or operationName with the literal "broadcast" or with caller overrides. The bytes then go to
 * asynchronousPublish, which yields a Future of PublishACK, or a list of acks when several
 * external topics match. Topic lookups end in .get or .head, so a lookup that finds nothing throws
 * at call time instead of producing a failed future.
 */
package br.com.bb.horus.core.functions

import br.com.bb.horus.core.model.operation.HorusTopic
import br.com.bb.horus.core.model.payload.FailPayload

import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.{Failure, Success}
import com.typesafe.scalalogging.LazyLogging
import br.com.bb.horus.component.PublishACK
import br.com.bb.horus.core.model.Wire
import br.com.bb.horus.core.util.{SerializationUtil, TopicUtil, TransportUtil}

object Producer extends LazyLogging {

  def doFail(receiverWire: Wire, payload: FailPayload): Future[PublishACK] = {
    val pubWire = receiverWire.copy(direction = "fail")
    // The match is a case-insensitive substring test. A restriction of "Internal-Only" picks the
    // internal topic, while any string without "internal" falls to the first external topic
    // returned.
    val pubTopic  = if (receiverWire.restriction.toLowerCase.contains("internal"))
      TopicUtil.getInternalTopic(pubWire).get.topic else
      TopicUtil.getExternalTopics(pubWire, None).get.head.topic

    // A serialization failure publishes nothing. It is reported as a negative ack carrying the
    // error message, so callers see ack = false rather than a failed future.
    SerializationUtil.toJSON[FailPayload](payload) match {
      case Success(jsonPayload) =>
        if (receiverWire.restriction.toLowerCase.contains("internal"))
        TransportUtil.client.asynchronousPublish(pubTopic, jsonPayload.getBytes())
      else TransportUtil.client.asynchronousPublish(pubTopic, jsonPayload.getBytes())

      // The ack is built asynchronously on the imported global execution context.
      case Failure(error) => Future {
        PublishACK(pubTopic, ack = false, Option.apply(error.getMessage))
      }
    }
  }

  def doPushExternal(receiverWire: Wire, payload: Array[Byte]) :Future[PublishACK] = {
    val pubWire = receiverWire.copy(direction = "push")
    TransportUtil.client
      .asynchronousPublish( TopicUtil.getExternalTopics(pubWire, None).get.head.topic, payload)
  }

  def doPushExternalToSession(receiverWire: Wire, payload: Array[Byte]) :Future[PublishACK] = {
    val pubWire = receiverWire.copy(direction = "push")
    TransportUtil.client
      .asynchronousPublish( TopicUtil.getExternalTopics(pubWire, None).get.head.topic, payload)
  }

  def doPushExternalToUser(receiverWire: Wire, payload: Array[Byte]) :Future[PublishACK] = {
    // Unlike doPushExternalToSession, the wireID becomes "broadcast", so the topic is resolved for
    // the user rather than for the receiver's own wire.
    val pubWire = receiverWire.copy(direction = "push", wireID = "broadcast")
    TransportUtil.client
      .asynchronousPublish( TopicUtil.getExternalTopics(pubWire, None).get.head.topic, payload)
  }

  def doPushInternal(receiverWire: Wire, payload: Array[Byte]) :Future[PublishACK] = {
    val pubWire: Wire = receiverWire.copy(direction = "push")
    TransportUtil.client
      .asynchronousPublish( TopicUtil.getInternalTopic(pubWire).get.topic, payload)
  }

  def doPushInternalToInstance(receiverWire: Wire, payload: Array[Byte]) :Future[PublishACK] = {
    val pubWire = receiverWire.copy(direction = "push")
    TransportUtil.client
      .asynchronousPublish( TopicUtil.getInternalTopic(pubWire).get.topic, payload)
  }

  def doPushInternalToService(receiverWire: Wire, payload: Array[Byte]) :Future[PublishACK] = {
    // Setting wireID to "broadcast" is the only difference from doPushInternalToInstance.
    val pubWire = receiverWire.copy(direction = "push", wireID = "broadcast")
    TransportUtil.client
      .asynchronousPublish( TopicUtil.getInternalTopic(pubWire).get.topic, payload)
  }

  def doPullInternal(receiverWire: Wire, payload: Array[Byte]) :Future[PublishACK] = {
    // "$username" has no s prefix, so it is the literal text $username, not an interpolated value.
    val pubWire = receiverWire.copy(direction = "pull", username = "$username")
    TransportUtil.client
      .asynchronousPublish( TopicUtil.getInternalTopic(pubWire).get.topic, payload)
  }

  def doBroadcastInternal(receiverWire: Wire, payload: Array[Byte], operation: Option[String], subject: Option[String], subSubject: Option[String]): Future[PublishACK] = {
    // A defined override replaces the wire's value, and None keeps it. For example, subject = None
    // with a wire subject of Some("orders") stays Some("orders"). operationName is a plain String,
    // hence getOrElse below.
    val subjectValue = if(subject.isDefined) subject else receiverWire.subject
    val subSubjectValue = if(subSubject.isDefined) subSubject else receiverWire.subSubject
    val operationValue = operation.getOrElse(receiverWire.operationName)
    val pubWire = receiverWire.copy(
      direction = "push",
      username = "broadcast",
      wireID = "broadcast",
      subject = subjectValue,
      subSubject = subSubjectValue,
      operationName = operationValue)
    TransportUtil.client
      .asynchronousPublish(TopicUtil.getInternalBroadcastTopic(pubWire).get.topic, payload)
  }

  /**
   * Unlike doBroadcastInternal, the receiver's username and operationName are kept, and only
   * wireID is set to "broadcast".
   */
  def doBroadcastInternalToService(receiverWire: Wire, payload: Array[Byte], subject: Option[String], subSubject: Option[String]): Future[PublishACK] = {
    val subjectValue = if(subject.isDefined) subject else receiverWire.subject
    val subSubjectValue = if(subSubject.isDefined) subSubject else receiverWire.subSubject
    val pubWire = receiverWire.copy(
      direction = "push",
      wireID = "broadcast",
      subject = subjectValue,
      subSubject = subSubjectValue)
    TransportUtil.client
      .asynchronousPublish(TopicUtil.getInternalBroadcastTopic(pubWire).get.topic, payload)
  }

  def doBroadcastExternalToUser(receiverWire: Wire, payload: Array[Byte], subject: Option[String], subSubject: Option[String]): Future[List[PublishACK]] = {
    val subjectValue = if(subject.isDefined) subject else receiverWire.subject
    val subSubjectValue = if(subSubject.isDefined) subSubject else receiverWire.subSubject
    val pubWire = receiverWire.copy(
      direction = "push",
      wireID = "broadcast",
      subject = subjectValue,
      subSubject = subSubjectValue)
    // channel.get throws when the receiver wire carries no channel. Future.sequence starts a
    // publish per matching topic and completes with the acks in topic order, or fails if any
    // single publish fails.
    Future.sequence{TopicUtil.getExternalBroadcastTopics(pubWire, List(receiverWire.channel.get)).get.map {
      horusTopic: HorusTopic => {
        logger.debug(s"[${this.getClass.getSimpleName}] -> Publishing on topic [${horusTopic.topic}].")
        TransportUtil.client.asynchronousPublish(horusTopic.topic, payload)
      }
    }}
  }

  /**
   * This differs from doBroadcastExternalToUser only in also replacing username with "broadcast"
   * and in skipping the per-topic debug log.
   */
  def doBroadcastExternalToChannel(receiverWire: Wire, payload: Array[Byte], subject: Option[String], subSubject: Option[String]): Future[List[PublishACK]] = {
    val subjectValue = if(subject.isDefined) subject else receiverWire.subject
    val subSubjectValue = if(subSubject.isDefined) subSubject else receiverWire.subSubject
    val pubWire = receiverWire.copy(
      direction = "push",
      username = "broadcast",
      wireID = "broadcast",
      subject = subjectValue,
      subSubject = subSubjectValue)
    Future.sequence{TopicUtil.getExternalBroadcastTopics(pubWire, List(receiverWire.channel.get)).get.map {
      horusTopic: HorusTopic =>
        TransportUtil.client.asynchronousPublish(horusTopic.topic, payload)
    }}
  }

  def doBroadcastExternalToPublic(receiverWire: Wire, payload: Array[Byte], subject: Option[String], subSubject: Option[String]): Future[PublishACK] = {
    val subjectValue = if(subject.isDefined) subject else receiverWire.subject
    val subSubjectValue = if(subSubject.isDefined) subSubject else receiverWire.subSubject
    // The receiver's username and wireID are left unchanged here. A single public topic is
    // resolved instead of a list.
    val pubWire = receiverWire.copy(
      direction = "push",
      subject = subjectValue,
      subSubject = subSubjectValue)
    TransportUtil.client
      .asynchronousPublish(TopicUtil.getExternalBroadcastPublicTopic(pubWire).get.topic, payload)
  }

}
