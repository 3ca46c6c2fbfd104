package br.com.bb.horus.core.model.operation.Type

import br.com.bb.horus.core.model.{InvalidConfigException, Wire}
import br.com.bb.horus.core.model.payload.InputPayload
import br.com.bb.horus.core.model.operation.{DataType, Executor, HorusTopic}
import br.com.bb.horus.core.util.{ConfigUtil, TopicUtil}
import com.sksamuel.avro4s.{FromRecord, SchemaFor, ToRecord}

import scala.reflect.ClassTag
import scala.util.Try

/**
  * A internal Pull operation
  *
  * @param operationName The name of the HorusOperation
  * @param serviceName   The name of the service, in order to override the one on the config
  * @param typeDirection The expected type of the message, by default is "value"
  * @tparam T An [[InputPayload]] subclass
  */
class PullInternalOperationType[T <: InputPayload : ClassTag : SchemaFor : ToRecord : FromRecord](
                                                                                                 operationName: String,
                                                                                                 serviceName: Option[String],
                                                                                                 typeDirection: Option[String],
                                                                                                 dataType: DataType,
                                                                                                 executor: Executor[T]
                                                                                               ) extends OperationType[T] {

  private val wireID = "+"
  private val direction = "pull"
  private val username = "+"
  private val restriction = "internal"

  /**
   * An explicit serviceName wins over the config. With None and no config value, construction
   * throws InvalidConfigException.
   */
  private val svcName = serviceName match {
    case Some(name) => name
    case None =>
      if (ConfigUtil.serviceName.isSuccess)
        ConfigUtil.serviceName.get
      else
        throw InvalidConfigException("The serviceName was not found in config file.")
  }

  /**
   * A missing apiVersion in config fails construction even when serviceName is given.
   */
  private val apiVersion =
    if (ConfigUtil.apiVersion.isSuccess)
      ConfigUtil.apiVersion.get
    else
      throw InvalidConfigException("The apiVersion was not found in config file.")

  /**
   * This must stay below svcName and apiVersion, since vals initialise in declaration order. No
   * channels are involved, and typeDirection defaults to "value".
   */
  private val listenWire = Wire(svcName, username, restriction, wireID, operationName, apiVersion, direction,
    typeDirection.getOrElse("value"), None, None, None, None, None)

  /**
    * Method for retrieving the List of [[HorusTopic]] described on the operation
    *
    * @return A [[Try]] containing a List of [[HorusTopic]]
    */
  override def getTopics: Try[List[HorusTopic]] =
    // If the lookup fails, .get throws inside the Try and the caller gets a Failure. On success
    // the list has exactly one topic.
    Try(List(TopicUtil.getInternalTopic(listenWire).get))

  override def getExecutor: Executor[T] = executor

  override def getName: String = operationName

  override def getDataType: DataType = dataType
}
