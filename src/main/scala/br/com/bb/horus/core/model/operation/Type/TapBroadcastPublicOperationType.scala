/*
 * Describes an operation that listens on one public broadcast topic, built from the given or
 * configured service name and the configured API version. All Wire data is fixed when the object
 * is built, and a config value that cannot be read makes the constructor throw
 * InvalidConfigException. The executor, name and data type are returned exactly as passed in.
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
 * subject and subSubject have defaults but come before parameters without defaults, so callers
 * that skip them must pass dataType and executor by name.
 */
class TapBroadcastPublicOperationType[T <: InputPayload: ClassTag: SchemaFor: ToRecord: FromRecord](
                                  private val operationName: String,
                                  private val serviceName: Option[String],
                                  private val subject: String = "+",
                                  private val subSubject: String = "+",
                                  private val dataType: DataType,
                                  private val executor: Executor[T]) extends OperationType[T] {

  /**
   * An explicit serviceName wins, and ConfigUtil is read only when it is None.
   */
  private val svcName = if (serviceName.isDefined) serviceName.get  else {
    if (!ConfigUtil.serviceName.isSuccess) {
      throw InvalidConfigException("The serviceName was not found in config file.")
    }
    ConfigUtil.serviceName.get
  }

  private val apiVersion = if (!ConfigUtil.apiVersion.isSuccess) {
    throw InvalidConfigException("The apiVersion was not found in config file.")
  } else ConfigUtil.apiVersion.get

  /**
   * Only the service, operation, API version, subject and sub-subject are set here; every other
   * string field is empty.
   */
  private val listenWire = Wire(svcName, "", "", "", operationName, apiVersion,
    "", "", Some(subject), Some(subSubject), None, None, None)

  override def getTopics: Try[List[HorusTopic]] =
    // A Failure from TopicUtil is rethrown by get and caught again by the outer Try, so callers
    // receive a Failure rather than an exception.
    Try(List(TopicUtil.getExternalBroadcastPublicTopic(listenWire).get))

  override def getExecutor: Executor[T] = executor

  override def getName: String = operationName

  override def getDataType: DataType = dataType
}
