package br.com.bb.horus.core.model.operation.Type

import br.com.bb.horus.core.model.{InvalidConfigException, Wire}
import br.com.bb.horus.core.model.payload.InputPayload
import br.com.bb.horus.core.model.operation.{DataType, Executor, HorusTopic}
import br.com.bb.horus.core.util.{ConfigUtil, TopicUtil}
import com.sksamuel.avro4s.{FromRecord, SchemaFor, ToRecord}

import scala.reflect.ClassTag
import scala.util.Try

/**
  * A Push Operation
  *
  * @param operationName The name of the HorusOperation
  * @param serviceName   The name of the service, in order to override the one on the config
  * @tparam T An [[InputPayload]] subclass
  */
class PushOperationType[T <: InputPayload : ClassTag : SchemaFor : ToRecord : FromRecord](
                                                                                          operationName: String,
                                                                                          serviceName: Option[String],
                                                                                          dataType: DataType,
                                                                                          executor: Executor[T]
                                                                                        ) extends OperationType[T] {

  /**
   * The wireID and direction match the broadcast type. The wire differs only by username and by
   * leaving subject and subSubject unset.
   */
  private val wireID = "broadcast"
  private val direction = "push"

  private val typeDirection = "value"

  /**
   * This is a plain literal, not an s-interpolated string, so the dollar sign and name go into the
   * wire verbatim.
   */
  private val username = "$username"
  private val restriction = "internal"

  /**
   * An explicit serviceName wins. With None and no config value, construction throws
   * InvalidConfigException.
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
   * A missing apiVersion in config fails construction whatever serviceName is.
   */
  private val apiVersion =
    if (ConfigUtil.apiVersion.isSuccess)
      ConfigUtil.apiVersion.get
    else
      throw InvalidConfigException("The apiVersion was not found in config file.")

  private val listenWire = Wire(svcName, username, restriction, wireID, operationName, apiVersion, direction, typeDirection,
    None, None, None, None, None)

  /**
    * Method for retrieving the List of [[HorusTopic]] described on the operation
    *
    * @return A [[Try]] containing a List of [[HorusTopic]]
    */
  override def getTopics: Try[List[HorusTopic]] =
    // A failed lookup comes back as a Failure through the outer Try. On success exactly one topic
    // is returned.
    Try(List(TopicUtil.getInternalTopic(listenWire).get))

  override def getExecutor: Executor[T] = executor

  override def getName: String = operationName

  override def getDataType: DataType = dataType
}
