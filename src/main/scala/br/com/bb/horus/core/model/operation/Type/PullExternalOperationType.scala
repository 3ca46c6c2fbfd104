package br.com.bb.horus.core.model.operation.Type

import br.com.bb.horus.core.model.{InvalidConfigException, Wire}
import br.com.bb.horus.core.model.payload.InputPayload
import br.com.bb.horus.core.model.operation.{DataType, Executor, HorusTopic}
import br.com.bb.horus.core.util.{ConfigUtil, TopicUtil}
import com.sksamuel.avro4s.{FromRecord, SchemaFor, ToRecord}

import scala.reflect.ClassTag
import scala.util.Try

/**
  * A external Pull operation
  *
  * @param operationName The name of the HorusOperation
  * @param channels      List of channels that the operation will listen
  * @param serviceName   The name of the service, in order to override the one on the config
  * @param typeDirection The expected type of the message, by default is "value"
  * @tparam T An [[InputPayload]] subclass
  */
class PullExternalOperationType[T <: InputPayload : ClassTag : SchemaFor : ToRecord : FromRecord](
                                                                                                  operationName: String,
                                                                                                  channels: Option[List[String]],
                                                                                                  serviceName: Option[String],
                                                                                                  typeDirection: Option[String],
                                                                                                  dataType: DataType,
                                                                                                  executor: Executor[T]
                                                                                                ) extends OperationType[T] {

  private val wireID = "+"
  private val direction = "pull"
  private val username = "+"
  private val restriction = "external"

  /**
   * None and an empty list both become the single channel "+", so TopicUtil never receives None or
   * an empty list. A non-empty list is passed on unchanged.
   */
  private val channelsToTopic = channels match {
    case None => Some(List("+"))
    case Some(list) if list.isEmpty => Some(List("+"))
    case Some(list) => channels
  }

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
   * This is always taken from config, so a missing apiVersion fails construction even when
   * serviceName is given.
   */
  private val apiVersion =
    if (ConfigUtil.apiVersion.isSuccess)
      ConfigUtil.apiVersion.get
    else
      throw InvalidConfigException("The apiVersion was not found in config file.")

  /**
   * This must stay below svcName and apiVersion because vals initialise in declaration order.
   * typeDirection falls back to "value" when None.
   */
  private val listenWire = Wire(svcName, username, restriction, wireID, operationName, apiVersion, direction,
    typeDirection.getOrElse("value"), None, None, None, None, None)

  /**
    * Method for retrieving the List of [[HorusTopic]] described on the operation
    *
    * @return A [[Try]] containing a List of [[HorusTopic]]
    */
  override def getTopics: Try[List[HorusTopic]] =
    // The Try from TopicUtil is returned as is. Unlike the internal types, the result is not
    // wrapped here into a one-element list.
    TopicUtil.getExternalTopics(listenWire, channelsToTopic)

  override def getExecutor: Executor[T] = executor

  override def getName: String = operationName

  override def getDataType: DataType = dataType
}
