/*
 * Keeps an in-memory registry of schema entries per operation name and builds schema pull
 * operations that answer requests from it. Callers register entries through addOperationSchema.
 * The two builders return operations whose executors serialize the registry to JSON when they run
 * and push it back, either to an internal instance or to an external session. Because the registry
 * is read at run time, entries added after an operation is built still appear in its replies.
 */
package br.com.bb.horus.core.util

import br.com.bb.horus.core.functions.Producer
import br.com.bb.horus.core.model.operation.Type.{PullExternalOperationType, PullInternalOperationType}
import br.com.bb.horus.core.model.operation.{DataType, Executor, ExecutorResult, HorusTopic, JSON}
import br.com.bb.horus.core.model._

import scala.collection.mutable
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

private[core] object SchemaUtil {

  /**
   * Maps an operation name to its schema entries, newest first, because each add prepends.
   */
  private val moduleSchema = mutable.Map.empty[String,List[SchemaData]]

  def addOperationSchema(operationName:String,topics:List[HorusTopic],fields:List[SchemaField],dataType:DataType): Unit ={
    // Only the first topic is used, and an empty topics list makes head throw
    // NoSuchElementException.
    val wire = TopicUtil.getWireByTopicAndToken(topics.head.topic, topics.head.template, "")
    val exists = moduleSchema.get(operationName)
    // A wire with username "broadcast" is labelled "broadcast" whatever its direction, so it is
    // never matched by the external filter.
    val direction = if(wire.username.equals("broadcast")) "broadcast" else wire.direction
    // Repeated calls accumulate entries and never replace them; for example, direction "external"
    // and restriction "r" store schemaFor "external/r".
    moduleSchema.put(operationName, SchemaData(s"$direction/${wire.restriction}", dataType, fields) :: exists.getOrElse(List.empty))
  }

  def getInternalSchemaOperation(operationName: String): PullInternalOperationType[SchemaInputPayload] =
    new PullInternalOperationType[SchemaInputPayload](
      operationName = operationName,
      serviceName = None,
      typeDirection = Some("schema"),
      dataType = JSON,
      executor = new Executor[SchemaInputPayload] {
        override def run(wire: Wire, payload: SchemaInputPayload): Future[ExecutorResult] = {

          val responsePayload = SerializationUtil.toJSON(getSchemaToInternal(operationName)).get.getBytes()

          // The ack becomes success, and a failed push is recovered into an unsuccessful result
          // that carries the exception message.
          Producer.doPushInternalToInstance(wire, responsePayload) map {r => ExecutorResult(success = r.ack, taskDescription = r.message)} recover {case e => ExecutorResult(success = false, taskDescription = Some(e.getMessage))}
        }
      }
    )

  def getExternalSchemaOperation(operationName: String): PullExternalOperationType[SchemaInputPayload] =
    new PullExternalOperationType[SchemaInputPayload](
      operationName = operationName,
      channels = Some(List("+")),
      serviceName = None,
      typeDirection = Some("schema"),
      dataType = JSON,
      executor = new Executor[SchemaInputPayload] {
        override def run(wire: Wire, payload: SchemaInputPayload): Future[ExecutorResult] = {

          val responsePayload = SerializationUtil.toJSON(getSchemaToExternal(operationName)).get.getBytes()

          Producer.doPushExternalToSession(wire, responsePayload) map {r => ExecutorResult(success = r.ack, taskDescription = r.message)} recover {case e => ExecutorResult(success = false, taskDescription = Some(e.getMessage))}
        }
      }
    )

  /**
   * An operation name that was never registered yields a schema with an empty operations list.
   */
  private def getSchemaToInternal(operationName: String): Schema = {
    Schema(
      operationName = operationName,
      operations = moduleSchema.getOrElse(operationName,List.empty)
    )
  }

  private def getSchemaToExternal(operationName: String): Schema = {
    Schema(
      operationName = operationName,
      operations = moduleSchema.getOrElse(operationName,List.empty).filter(_.schemaFor.toLowerCase().contains("external"))
    )
  }

}
