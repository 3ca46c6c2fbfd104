package br.com.bb.horus.core.model.operation.Type

import br.com.bb.horus.core.model.operation.{DataType, Executor, HorusTopic}
import br.com.bb.horus.core.model.payload.InputPayload
import com.sksamuel.avro4s.{FromRecord, SchemaFor, ToRecord}

import scala.reflect.ClassTag
import scala.util.Try

/**
  * Abstraction of a Horus Operation
  *
  * @tparam T An [[InputPayload]] subclass
  */
private[core] abstract class OperationType[T <: InputPayload : ClassTag : SchemaFor : ToRecord : FromRecord] extends Serializable {

  /**
    * Method for retrieving the List of [[HorusTopic]] described on the operation
    *
    * @return A [[Try]] containing a List of [[HorusTopic]]
    */
  def getTopics: Try[List[HorusTopic]]

  /**
    * Getter of the operation Executor
    *
    * @return A instance of an [[Executor]] defined on the operation
    */
  def getExecutor: Executor[T]

  /**
    * Getter of the operation name
    *
    * @return A String that defines the name of the operation
    */
  def getName: String

  /**
    * A Getter of the [[DataType]] of the operation
    *
    * @return a [[DataType]] of the operation
    */
  def getDataType: DataType
}
