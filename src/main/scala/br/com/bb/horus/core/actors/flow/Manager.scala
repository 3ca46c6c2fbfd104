package br.com.bb.horus.core.actors.flow

import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import br.com.bb.horus.component.HorusMessage
import br.com.bb.horus.core.model.flow.Work
import br.com.bb.horus.core.model.operation.{Executor, HorusTopic}
import br.com.bb.horus.core.model.operation.Type.OperationType
import br.com.bb.horus.core.model.payload.InputPayload
import br.com.bb.horus.core.util.{ConfigUtil, TransportUtil}
import com.sksamuel.avro4s.{FromRecord, SchemaFor, ToRecord}
import com.typesafe.scalalogging.LazyLogging

import scala.reflect.ClassTag

/**
 * Subscribes to one topic of an operation, tells the starter whether that succeeded, and hands each
 * message that arrives to its Workers in turn. Without a workersQuantity, the settings give it.
 */
private[core] class Manager[T <: InputPayload : ClassTag : SchemaFor : ToRecord : FromRecord](operation: OperationType[T],
                                                                                            akkaSystem: ActorSystem,
                                                                                            topic: HorusTopic,
                                                                                            executor: Executor[T],
                                                                                            starter: ActorRef,
                                                                                            workersQuantity: Option[Int])
  extends Actor with LazyLogging {

  import context.dispatcher

  private val workerTaskTimeout = ConfigUtil.listenerTimeout.getOrElse(3000).toLong

  // Worker names start with this manager's own name, which is unique in akkaSystem, so the
  // Processor that each Worker creates there is unique too.
  private val workers = (0 until workersQuantity.getOrElse(ConfigUtil.getFromSystem("workersQuantity").get.toInt)).map { i =>
    val name = s"${self.path.name}-WORKER-$i"
    context.actorOf(Props(new Worker[T](name, akkaSystem, topic.template, self, operation.getDataType, workerTaskTimeout)), name)
  }

  private var nextWorker = 0

  TransportUtil.client.subscribeAll(Map(topic.topic -> None), self).foreach { result =>
    result.left.foreach(error => logger.error(s"[${getClass.getSimpleName}] -> $error"))
    starter ! Started(result.isRight, self)
  }

  override def receive: Receive = {
    case message: HorusMessage =>
      workers(nextWorker) ! Work(executor, message.topic, message.token, message.payload)
      nextWorker = (nextWorker + 1) % workers.size
  }
}
