/*
 * Describes an operation that listens for external broadcasts on one or more channels. Its Wire is
 * fixed to a broadcast user and wire ID, the push direction and the external restriction. The
 * service name and API version are resolved when the object is built and throw
 * InvalidConfigException if config lacks them. getTopics passes that Wire and the resolved channel
 * list to TopicUtil.
 */
package br.com.bb.horus.core.model.operation.Type

import br.com.bb.horus.core.model._
import br.com.bb.horus.core.model.operation.{DataType, Executor, HorusTopic}
import br.com.bb.horus.core.model.payload.InputPayload
import br.com.bb.horus.core.util.{ConfigUtil, TopicUtil}
import com.sksamuel.avro4s.{FromRecord, SchemaFor, ToRecord}

import scala.reflect.ClassTag
import scala.util.Try

/**
 * executor comes before dataType here, the reverse of the public broadcast variant, which matters
 * for positional callers.
 */
class TapBroadcastToChannelExternalOperationType[T <: InputPayload: ClassTag: SchemaFor: ToRecord: FromRecord](private val operationName: String,
                                                                private val serviceName: Option[String],
                                                                private val subject: String = "+",
                                                                private val subSubject: String = "+",
                                                                private val executor: Executor[T],
                                                                private val dataType: DataType,
                                                                private val channels: Option[List[String]]) extends OperationType[T] {

  private val wireID = "broadcast"
  private val direction = "push"
  private val typeDirection = "value"
  private val username = "broadcast"
  private val restriction = "external"

  /**
   * None and Some(Nil) both become List("+"), so TopicUtil always gets at least one channel;
   * Some(List("app", "web")) is passed through unchanged.
   */
  private val channelsToTopic =
    if (channels.isEmpty || (channels.isDefined && channels.get.isEmpty)) List("+") else channels.get

  /**
   * The given service name is used when present; otherwise a failed config lookup aborts
   * construction.
   */
  private val svcName = if (serviceName.isDefined) serviceName.get else {
    if (!ConfigUtil.serviceName.isSuccess) {
      throw InvalidConfigException("The serviceName was not found in config file.")
    }
    ConfigUtil.serviceName.get
  }

  private val apiVersion = if (!ConfigUtil.apiVersion.isSuccess) {
    throw InvalidConfigException("The apiVersion was not found in config file.")
  } else ConfigUtil.apiVersion.get

  private val listenWire = Wire(svcName, username, restriction, wireID, operationName, apiVersion,
    direction, typeDirection, Some(subject), Some(subSubject), None, None, None)

  override def getTopics: Try[List[HorusTopic]] =
    // Here TopicUtil returns the whole topic list. Any Failure is rethrown by get and captured by
    // the outer Try.
    Try(TopicUtil.getExternalBroadcastTopics(listenWire, channelsToTopic).get)

  override def getExecutor: Executor[T] = executor

  override def getName: String = operationName

  override def getDataType: DataType = dataType
}
