/*
 * Starts HorusCore, adds a "square" pull operation whose executor pushes the result back to the
 * calling instance, then pulls that operation itself and prints the reply. addOperation is awaited
 * before the pull is sent, so the operation's subscriber exists when the request is published.
 */
package example

import br.com.bb.horus.core.HorusCore
import br.com.bb.horus.core.functions.{Consumer, Producer}
import br.com.bb.horus.core.model.Wire
import br.com.bb.horus.core.model.operation.Type.PullInternalOperationType
import br.com.bb.horus.core.model.operation.{Executor, ExecutorResult, JSON}
import br.com.bb.horus.core.model.payload.InputPayload
import br.com.bb.horus.core.util.SerializationUtil

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

case class Number(value: Int) extends InputPayload

/**
 * A service with one operation, "square", that answers a pull with the square of its number; then
 * it pulls that operation itself and prints the reply.
 */
object ExampleService extends App {

  /**
   * get throws if the core cannot start, ending the program.
   */
  val core = HorusCore.start().get

  /**
   * serviceName None means the configured serviceName is used.
   */
  val square = new PullInternalOperationType[Number](
    operationName = "square",
    serviceName = None,
    typeDirection = None,
    dataType = JSON,
    executor = new Executor[Number] {
      override def run(wire: Wire, payload: Number) =
        // 7 gives {"value":49}; the push's ack becomes the executor's result.
        Producer.doPushInternalToInstance(wire, SerializationUtil.toJSON(Number(payload.value * payload.value)).get.getBytes)
          .map(ack => ExecutorResult(ack.ack, ack.message))
    })

  println("addOperation: " + Await.result(core.addOperation(square), 30.seconds))

  val wire = Wire(serviceName = "calculator", username = "", restriction = "internal", wireID = "",
    operationName = "square", apiVersion = "100", direction = "pull", typeDirection = "value",
    subject = None, subSubject = None, userAccess = None, userID = None, channel = None)
  /**
   * The first argument or 7; a non-numeric argument throws NumberFormatException.
   */
  val input = args.headOption.getOrElse("7").toInt
  val reply = Await.result(Consumer.doPull(wire, SerializationUtil.toJSON(Number(input)).get.getBytes), 10.seconds)

  // Left prints the fail message, Right the pushed payload, all inside the Try.
  println(s"square of $input: " + reply.map(_.fold(fail => "fail " + fail, push => new String(push.payload))))
  // Exits explicitly so that the core's running threads do not keep the process alive.
  System.exit(0)
}
