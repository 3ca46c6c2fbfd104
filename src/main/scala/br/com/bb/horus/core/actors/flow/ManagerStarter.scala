/*
 * Starts one Manager actor per topic and tells whoever sent Start whether all of them came up.
 * Each new manager is recorded as unconfirmed in a shared map, then the actor waits for Started
 * replies. It answers once no entry is still unconfirmed, or at once on any failure, then accepts
 * Start again.
 */
package br.com.bb.horus.core.actors.flow

import scala.collection.concurrent.TrieMap
import scala.reflect.ClassTag
import akka.actor.Actor
import akka.actor.ActorRef
import akka.actor.Props
import br.com.bb.horus.core.model.operation.HorusTopic
import com.typesafe.scalalogging.LazyLogging
import com.sksamuel.avro4s.SchemaFor
import com.sksamuel.avro4s.ToRecord
import com.sksamuel.avro4s.FromRecord
import akka.actor.ActorSystem
import br.com.bb.horus.core.model.payload.InputPayload
import br.com.bb.horus.core.model.operation.Type.OperationType

case class Start(topics: List[HorusTopic], workersQuantity: Option[Int])

case class Started(ack: Boolean, manager: ActorRef)

case class ManagersUp(ack: Boolean, message: String)

private[core] class ManagerStarter[T <: InputPayload: ClassTag: SchemaFor: ToRecord: FromRecord]
(akkaSystem: ActorSystem, serviceName: String, operation: OperationType[T]) extends Actor with LazyLogging {

  private val managers = TrieMap[ActorRef, Boolean]()
  private val random: scala.util.Random = scala.util.Random

  override def receive: Receive = {
    case Start(topics, workersQuantity) =>
      logger.debug("[{}] -> Received the topics: [{}].", getClass.getName, topics.mkString(","))
      for (i <- topics.indices) {
        // The topic index keeps names distinct within one Start, and the random suffix (0 to
        // 99998) makes clashes between repeated Starts unlikely.
        val managerName = s"$serviceName-MANAGER-actor-$i-${operation.getName}-" + random.nextInt(99999)
        // Passing self lets each Manager send its Started reply back here.
        val manager = akkaSystem.actorOf(Props(new Manager(operation, akkaSystem,
          topics(i), operation.getExecutor, self, workersQuantity)), managerName)
        managers.put(manager, false)
      }
      context.become(starting(sender))
  }

  // Waits for every manager to report back before answering the requester
  def starting(requester: ActorRef): Receive = {
    case Started(ack, manager) =>
      managers.put(manager, ack)
      if (ack) {
        // With three topics, success is sent only after the third true ack leaves zero false
        // entries.
        if (managers.count(x => !x._2) == 0) {
          requester ! ManagersUp(ack = true, "")
          context.become(receive)
        }
      }else{
        requester ! ManagersUp(ack = false, "An error occurred when it tried up the Manager.")
        // Clearing the map means the next Start does not count these managers.
        managers.clear()
        context.become(receive)
      }
  }
}
