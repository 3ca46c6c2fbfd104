/*
 * Registers operations and starts Akka ManagerStarter actors that subscribe to each operation's
 * topics. For each new operation it derives schema fields from the payload type's case fields,
 * stores them per topic, and records the name and class in a shared map. The first class
 * registered under a name also starts the internal and external schema managers and waits for both
 * to acknowledge before starting its own manager; later classes under that name skip this step.
 * The companion builds an instance only when the transport client reports a connection.
 */
package br.com.bb.horus.core

import akka.actor.{ActorSystem, Props}
import akka.pattern.ask
import akka.util.Timeout
import br.com.bb.horus.core.actors.flow.{ManagerStarter, ManagersUp, Start}
import br.com.bb.horus.core.model.operation.Type.OperationType
import br.com.bb.horus.core.model.operation.{AddOperationResult, HorusTopic}
import br.com.bb.horus.core.model.payload.InputPayload
import br.com.bb.horus.core.model.{ConnectionException, InvalidConfigException, SchemaField, SchemaInputPayload}
import br.com.bb.horus.core.util.DevUtil._
import br.com.bb.horus.core.util.{ConfigUtil, SchemaUtil, TransportUtil}
import com.sksamuel.avro4s.{FromRecord, SchemaFor, ToRecord}
import com.typesafe.scalalogging.LazyLogging

import scala.collection.concurrent.TrieMap
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.{Await, Future}
import scala.concurrent.duration._
import scala.reflect.ClassTag
import scala.reflect.runtime.universe._
import scala.util.{Failure, Random, Success, Try}

class HorusCore extends LazyLogging {

  private val random = Random
  /**
   * Without a configured name, a random suffix from 0 to 9999998 is used, and it also names the
   * actor system.
   */
  private val serviceName = ConfigUtil.serviceName.getOrElse(s"Non-Service-Name-${random.nextInt(9999999)}")
  private val akkaSystem = ActorSystem(s"$serviceName-code-microservice-system")

  /**
   * Maps an operation name to the simple class names registered under it, newest first.
   */
  private val operations = TrieMap.empty[String, List[String]]

  @throws(classOf[InvalidConfigException])
  def addOperation[T <: InputPayload : ClassTag : SchemaFor : ToRecord : FromRecord](operation: OperationType[T])
                                                                                     (implicit payloadType: TypeTag[T]): Future[AddOperationResult] = {
    // A duplicate is the same name together with the same simple class name; the same name with
    // another class goes on to register.
    if (operations.contains(operation.getName) && operations(operation.getName).exists(_ == operation.getClass.getSimpleName))
      Future(AddOperationResult(ack = false, Some(s"The operation [${operation.getName}] + [${operation.getClass.getSimpleName}] " +
        s"already exists for service [$serviceName] ")))
    else {

      // Each case accessor becomes one field, so a payload `case class P(id: Int)` yields
      // SchemaField("id", "Int").
      val schemaFields = payloadType.tpe.decls.collect {
        case m: MethodSymbol if m.isCaseAccessor => SchemaField(m.name.toString, m.returnType.toString)
      }

      // foreach on the Try runs only when getTopics succeeded, storing the schema once per topic;
      // on Failure the match below reports the error.
      operation.getTopics.foreach(SchemaUtil.addOperationSchema(operation.getName, _, schemaFields.toList, operation.getDataType))

      operation.getTopics match {
        case Success(topicsToSubscribe) =>
          if (!operations.contains(operation.getName)) {
            operations.put(operation.getName, List(operation.getClass.getSimpleName))
            addSchemaOperation(operation.getName).map { responseAddedSchema =>
              if (responseAddedSchema.ack) {
                // The operation's own manager starts only after both schema managers acknowledged;
                // createManager blocks on its reply inside this future.
                createManager(topicsToSubscribe, operation)
              } else AddOperationResult(ack = false, responseAddedSchema.message)
            }.recover {
              case x: Throwable =>
                AddOperationResult(ack = false, Some(x.getMessage))
            }
          } else {
            // The schema managers for this operation name were already started
            operations.put(operation.getName, operation.getClass.getSimpleName :: operations(operation.getName))
            // The name is already known, so only this class's manager is started.
            Future(createManager(topicsToSubscribe, operation))
          }
        case Failure(e) =>
          Future(AddOperationResult(ack = false, Some(e.getMessage)))
      }
    }
  }

  private def createManager[T <: InputPayload : ClassTag : SchemaFor : ToRecord : FromRecord](topicsToSubscribe: List[HorusTopic], operation: OperationType[T]): AddOperationResult = {
    val managerStarter = akkaSystem.actorOf(Props(new ManagerStarter[T](akkaSystem, serviceName, operation)))
    // The configured timeout is read as seconds, so the default is 5000 seconds; Await throws if
    // the reply takes longer.
    implicit val timeout: Timeout = ConfigUtil.addOperationTimeout.getOrElse(5000).seconds
    val managerStarted = Await.result(managerStarter ? Start(topicsToSubscribe, None), timeout.duration).asInstanceOf[ManagersUp]

    if (managerStarted.ack) AddOperationResult(ack = true, None)
    else AddOperationResult(ack = false, Some(managerStarted.message))
  }

  @throws(classOf[InvalidConfigException])
  private def addSchemaOperation(operationName: String): Future[AddOperationResult] = {
    implicit val timeout: Timeout = ConfigUtil.addOperationTimeout.getOrElse(5000).seconds

    val operationInternal = SchemaUtil.getInternalSchemaOperation(operationName)
    val operationExternal = SchemaUtil.getExternalSchemaOperation(operationName)

    val managerInternal = akkaSystem.actorOf(Props(new ManagerStarter[SchemaInputPayload](akkaSystem, serviceName, operationInternal)))
    val managerExternal = akkaSystem.actorOf(Props(new ManagerStarter[SchemaInputPayload](akkaSystem, serviceName, operationExternal)))

    // Being lazy, neither ask is sent until the list is used in the next step.
    lazy val startManagers = List(
      managerInternal ? Start(operationInternal.getTopics.get, Some(1)),
      managerExternal ? Start(operationExternal.getTopics.get, Some(1))
    )

    // Sequencing yields one Try per manager, read by isSuccess and get below.
    val result = Future.sequence(startManagers map futureToFutureTry)

    result.map { resultData =>
      // Success needs every entry to be a success whose ManagersUp has ack true, e.g. 2 of 2; 1 of
      // 2 gives the failure message.
      if (resultData.length == resultData.count(a => a.isSuccess && a.get.asInstanceOf[ManagersUp].ack))
        AddOperationResult(ack = true, None)
      else
        AddOperationResult(ack = false, Some("A problem occurred when it tried to start the managers."))
    }.recover {
      case ex: Throwable =>
        AddOperationResult(ack = false, Some("A problem occurred when it tried to start the managers. Message: " + ex.getMessage))
    }
  }
}

object HorusCore {
  def apply(): Try[HorusCore] = {
    // Construction is refused, not deferred, when the client is not connected.
    if (TransportUtil.client.isConnected) {
      Success(new HorusCore())
    } else {
      Failure(ConnectionException(s"[${this.getClass.getSimpleName}] -> The connection with the server failed."))
    }
  }

  /**
   * Same result as apply.
   */
  def start(): Try[HorusCore] = HorusCore.apply()
}
