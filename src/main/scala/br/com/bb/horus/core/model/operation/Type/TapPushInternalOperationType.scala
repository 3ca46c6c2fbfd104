/*
 * Consumes internal pushes that another service's operation sends to a given user. Apart from the
 * origin service, the username and the operation name, every Wire value is fixed here or read from
 * config. getTopics resolves the Wire to a single internal topic. The service name is never read
 * from config, so construction throws only when the API version is missing.
 */
package br.com.bb.horus.core.model.operation.Type

import br.com.bb.horus.core.model._
import br.com.bb.horus.core.model.operation.{DataType, Executor, HorusTopic}
import br.com.bb.horus.core.model.payload.InputPayload
import br.com.bb.horus.core.util.{ConfigUtil, TopicUtil}
import com.sksamuel.avro4s.{FromRecord, SchemaFor, ToRecord}

import scala.reflect.ClassTag
import scala.util.Try

class TapPushInternalOperationType[T <: InputPayload: ClassTag: SchemaFor: ToRecord: FromRecord](private val fromOperationName: String,
                                                               private val fromServiceName: String,
                                                               private val toUsername: String,
                                                               private val dataType: DataType,
                                                               private val executor: Executor[T]) extends OperationType[T] {

  /**
   * The wire ID stays "+" instead of naming one wire.
   */
  private val wireID = "+"
  private val direction = "push"
  private val typeDirection = "value"
  private val restriction = "internal"

  private val apiVersion = if (!ConfigUtil.apiVersion.isSuccess) {
    throw InvalidConfigException("The apiVersion was not found in config file.")
  } else ConfigUtil.apiVersion.get

  /**
   * The subject, sub-subject and the last three optional fields are all None for internal pushes.
   */
  private val listenWire = Wire(fromServiceName, toUsername, restriction, wireID, fromOperationName, apiVersion,
    direction, typeDirection, None, None, None, None, None)

  override def getTopics: Try[List[HorusTopic]] =
    // A Failure from TopicUtil is rethrown by get inside the Try, so it comes back as a Failure.
    Try(List(TopicUtil.getInternalTopic(listenWire).get))

  override def getExecutor: Executor[T] = executor

  /**
   * The reported name is the originating operation's name.
   */
  override def getName: String = fromOperationName

  override def getDataType: DataType = dataType
}
