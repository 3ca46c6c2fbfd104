/*
 * Listens for external pushes sent to one user on one channel by an operation of the given
 * service, or of the configured service when none is given. The Wire is built once at
 * construction, with the user ID in the username slot and "+" as the wire ID. getTopics hands the
 * Wire and that single channel to TopicUtil, and missing config values make construction throw
 * InvalidConfigException.
 */
package br.com.bb.horus.core.model.operation.Type

import br.com.bb.horus.core.model._
import br.com.bb.horus.core.model.operation.{DataType, Executor, HorusTopic}
import br.com.bb.horus.core.model.payload.InputPayload
import br.com.bb.horus.core.util.{ConfigUtil, TopicUtil}
import com.sksamuel.avro4s.{FromRecord, SchemaFor, ToRecord}

import scala.reflect.ClassTag
import scala.util.Try

class TapPushToUserExternalOperationType[T <: InputPayload: ClassTag: SchemaFor: ToRecord: FromRecord](private val fromOperationName: String,
                                                             private val toChannel: String,
                                                             private val fromServiceName: Option[String],
                                                             private val toUserID: String,
                                                             private val dataType: DataType,
                                                             private val executor: Executor[T]) extends OperationType[T] {

  private val wireID = "+"
  private val direction = "push"
  private val typeDirection = "value"
  private val restriction = "external"

  /**
   * ConfigUtil is read only when fromServiceName is None.
   */
  private val svcName = if (fromServiceName.isDefined) fromServiceName.get else {
    if (!ConfigUtil.serviceName.isSuccess) {
      throw InvalidConfigException("The serviceName was not found in config file.")
    }
    ConfigUtil.serviceName.get
  }

  private val apiVersion = if (!ConfigUtil.apiVersion.isSuccess) {
    throw InvalidConfigException("The apiVersion was not found in config file.")
  } else ConfigUtil.apiVersion.get

  /**
   * toUserID takes the place other variants give to a username, and no subject or sub-subject is
   * set.
   */
  private val listenWire = Wire(svcName, toUserID, restriction, wireID, fromOperationName, apiVersion,
    direction, typeDirection, None, None, None, None, None)

  /**
   * Wrapping toChannel as Some(List(toChannel)) requests exactly one channel, with no "+"
   * substitution. A Failure is rethrown by get and captured by the outer Try.
   */
  override def getTopics: Try[List[HorusTopic]] = Try(TopicUtil.getExternalTopics(listenWire, Some(List(toChannel))).get)

  override def getExecutor: Executor[T] = executor

  override def getName: String = fromOperationName

  override def getDataType: DataType = dataType
}
