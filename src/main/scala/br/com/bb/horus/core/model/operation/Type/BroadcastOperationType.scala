package br.com.bb.horus.core.model.operation.Type

import br.com.bb.horus.core.model.{InvalidConfigException, Wire}
import br.com.bb.horus.core.model.payload.InputPayload
import br.com.bb.horus.core.model.operation.{DataType, Executor, HorusTopic}
import br.com.bb.horus.core.util.{ConfigUtil, TopicUtil}
import com.sksamuel.avro4s.{FromRecord, SchemaFor, ToRecord}

import scala.reflect.ClassTag
import scala.util.Try

/**
  * A broadcast operation
  *
  * @param operationName The name of the HorusOperation
  * @param serviceName   The name of the service, in order to override the one on the config
  * @param subject       Subject of the listen wire
  * @param subSubject    SubSubject of the listen wire
  * @tparam T An [[InputPayload]] subclass
  */
class BroadcastOperationType[T <: InputPayload : ClassTag : SchemaFor : ToRecord : FromRecord](
                                                                                             operationName: String,
                                                                                             serviceName: Option[String],
                                                                                             subject: String = "+",
                                                                                             subSubject: String = "+",
                                                                                             dataType: DataType,
                                                                                             executor: Executor[T]
                                                                                           ) extends OperationType[T] {

  private val wireID = "broadcast"
  private val direction = "push"

  private val typeDirection = "value"

  private val username = "broadcast"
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
   * This is read from config even when serviceName is given, so a missing apiVersion always fails
   * construction.
   */
  private val apiVersion =
    if (ConfigUtil.apiVersion.isSuccess)
      ConfigUtil.apiVersion.get
    else
      throw InvalidConfigException("The apiVersion was not found in config file.")

  /**
   * Vals initialise in declaration order, so this must stay below svcName and apiVersion or it
   * reads them as null. Only this type puts subject and subSubject into the wire.
   */
  private val listenWire = Wire(svcName, username, restriction, wireID, operationName, apiVersion, direction, typeDirection,
    Some(subject), Some(subSubject), None, None, None)

  /**
    * Method for retrieving the List of [[HorusTopic]] described on the operation
    *
    * @return A [[Try]] containing a List of [[HorusTopic]]
    */
  override def getTopics: Try[List[HorusTopic]] =
    // If the topic lookup fails, .get throws inside the Try, so callers get a Failure instead of
    // an exception. On success the list holds exactly one topic.
    Try(List(TopicUtil.getInternalBroadcastTopic(listenWire).get))

  override def getExecutor: Executor[T] = executor

  override def getName: String = operationName

  override def getDataType: DataType = dataType
}
