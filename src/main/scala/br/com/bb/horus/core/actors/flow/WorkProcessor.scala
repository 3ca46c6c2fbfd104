/*
 * Runs one unit of work per message: it builds a wire from the work's topic, the template and the
 * token, serializes the payload to the configured data type, then races the work's executor
 * against a timer. The sender gets WorkProcessed with the executor's result, or WorkFailed when
 * serialization fails, the executor fails or the timer fires first. Other messages are only
 * logged.
 */
package br.com.bb.horus.core.actors.flow

import java.util.concurrent.TimeoutException

import akka.actor.Actor
import akka.pattern.after
import br.com.bb.horus.core.model.flow.{Work, WorkFailed, WorkProcessed}
import br.com.bb.horus.core.model.operation.DataType
import br.com.bb.horus.core.model.payload.InputPayload
import br.com.bb.horus.core.util.TopicUtil
import br.com.bb.horus.core.util.SerializationUtil.serializePayload
import com.sksamuel.avro4s.{FromRecord, SchemaFor, ToRecord}
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.duration._
import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global
import scala.reflect.ClassTag
import scala.util.{Failure, Success}

case object WorkerProcessorTaskTimeout

private[core] class WorkProcessor[T <: InputPayload : ClassTag : SchemaFor : ToRecord : FromRecord](
  private[this] val workerName: String,
  private[this] val topicTemplate: String,
  private[this] val dataType: DataType,
  private[this] val workerTaskTimeout: Long
) extends Actor with LazyLogging {

  def receive: Receive = {
    case work: Work[T] =>
      // Captured now because sender is only valid while this message is handled, and the replies
      // are sent later from future callbacks.
      val worker = sender

      val wire = TopicUtil.getWireByTopicAndToken(work.topic, topicTemplate, work.token)

      serializePayload[T](work.payload, dataType) match {
        case Success(payload) =>
          lazy val executor = work.executor.run(wire, payload)
          // Fails with a TimeoutException after workerTaskTimeout milliseconds, so 5000 gives five
          // seconds; it is still scheduled when the executor finishes first.
          lazy val concurrent = after(workerTaskTimeout.milliseconds, using = context.system.scheduler) {
            Future.failed(
              new TimeoutException(s"The workerProcessor of the " +
                s"work [$workerName] tried to process the work, but occurred a " +
                s"timeout in [$workerTaskTimeout] millis.")
            )
          }

          // Whichever finishes first wins: the executor's result or the timeout failure
          Future.firstCompletedOf(Seq(executor, concurrent)).map( result => worker ! WorkProcessed(result))
            .recover { case e => worker ! WorkFailed(s"[${this.getClass.getSimpleName}] -> ${e.getMessage}") }

        // The executor never runs for a payload that cannot be serialized.
        case Failure(e) => worker ! WorkFailed(s"[${this.getClass.getSimpleName}] -> " +
          s"The received payload is wrong. It cannot serialize. Message: ${e.getMessage}")
      }

    // Anything else gets no reply to its sender.
    case msg@_ => logger.error(s"[${this.getClass.getSimpleName}] -> " +
      s"Received a strange message. Message: $msg")
  }
}
