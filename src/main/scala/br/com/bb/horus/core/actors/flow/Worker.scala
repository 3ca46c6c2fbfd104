/*
 * Turns each Work message into a blocking round trip to a WorkProcessor actor and logs the
 * outcome. The Worker creates one processor in the given actor system when it is built, asks it to
 * handle each Work, waits up to workerTaskTimeout milliseconds for a WorkState, and logs success,
 * error or failure; nothing is replied to the sender.
 */
package br.com.bb.horus.core.actors.flow

import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import akka.pattern.ask
import akka.util.Timeout
import br.com.bb.horus.core.model.flow._
import br.com.bb.horus.core.model.operation.DataType
import br.com.bb.horus.core.model.payload.InputPayload
import br.com.bb.horus.core.util.DevUtil
import com.sksamuel.avro4s.{FromRecord, SchemaFor, ToRecord}
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.duration._
import scala.reflect.ClassTag
import scala.util.{Failure, Success}

private[core] class Worker[T <: InputPayload : ClassTag : SchemaFor : ToRecord : FromRecord](name: String,
                                              akkaSystem: ActorSystem,
                                              topicTemplate: String,
                                              manager: ActorRef,
                                              dataType: DataType,
                                              workerTaskTimeout: Long)
  extends Actor with LazyLogging{

  /**
   * Created once per Worker under the name name + "-Processor", so two Workers with the same name
   * in one actor system make actorOf throw.
   */
  private val processor = akkaSystem.actorOf(Props(new WorkProcessor[T](name, topicTemplate, dataType,  workerTaskTimeout)), name + "-Processor")

  override def receive: Receive = {

    case work: Work[_] =>
      logger.debug("[{}] -> [{}] Received a work.", this.getClass.getSimpleName, name)

      // The ask timeout is 10 ms above the wait given to futureSync, e.g. a workerTaskTimeout of
      // 5000 gives 5010 ms.
      implicit val timeout: Timeout = Timeout((workerTaskTimeout + 10).milliseconds)
      lazy val goToWork = processor ? work

      DevUtil.futureSync( goToWork.mapTo[WorkState] , workerTaskTimeout ) match {
        case Success(state) => state match {
          case WorkProcessed(data) =>
            logger.debug("[{}] -> The worker [{}] processed the work. " + "The result was {}. {}",
              this.getClass.getSimpleName,
              name,
              if (data.success) "SUCCESS" else "ERROR",
              if (data.taskDescription.isDefined) "Message: " + data.taskDescription.get)

          case WorkFailed(errorMessage) =>

            logger.error(errorMessage)
        }

        // Any Failure from futureSync is only logged, and the worker goes on handling later Work.
        case Failure(error) =>
          logger.error(error.getMessage)
      }
  }
}
