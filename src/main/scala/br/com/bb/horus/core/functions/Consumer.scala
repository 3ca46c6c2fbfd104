/*
 * Sends a pulled payload to a fresh Listener actor and returns its answer as a future. doPull
 * derives a success topic and an error topic from the wire, then asks the listener with
 * GetArrivedMessage.
 */
package br.com.bb.horus.core.functions

import akka.actor.{ActorSystem, Props}
import akka.pattern.ask
import akka.util.Timeout
import br.com.bb.horus.component.HorusMessage
import br.com.bb.horus.core.actors.{GetArrivedMessage, Listener}
import br.com.bb.horus.core.model.Wire
import br.com.bb.horus.core.util.{ConfigUtil, TopicUtil}
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.{Random, Try}

object Consumer extends LazyLogging {
    

    private val random: Random.type = scala.util.Random
    /**
     * Without a configured service name a random suffix from 0 to 9999998 is used; the actor
     * system is built once, when Consumer is first used.
     */
    private val serviceName = ConfigUtil.serviceName.getOrElse("Non-Service-Name-" + random.nextInt(9999999))    
    private val akkaConsumerSystem: ActorSystem = ActorSystem(serviceName + "-consumer-system")
    
    def doPull(pullWire: Wire, payload: Array[Byte]): Future[Try[Either[HorusMessage, HorusMessage]]] = {

      val fixedPullWire = pullWire.copy(username = "$username")  
      // Username and wireID become placeholders, and the two topics differ only in direction: push
      // for success, fail for error.
      val successSubscribeTopic = TopicUtil.getInternalTopic(fixedPullWire.copy(restriction = "internal", direction = "push", wireID = "$wireID")).get.topic
      val errorSubscribeTopic = TopicUtil.getInternalTopic(fixedPullWire.copy(restriction = "internal", direction = "fail", wireID = "$wireID")).get.topic

      // A new Listener is created on every call.
      val listener = akkaConsumerSystem.actorOf(Props(new Listener()))
      // The default 3000 ms listener timeout gives 3015 ms.
      implicit val timeout: Timeout = Timeout((ConfigUtil.listenerTimeout.getOrElse(3000) + 15).milliseconds)

        (listener ? GetArrivedMessage(successSubscribeTopic, errorSubscribeTopic, fixedPullWire, payload))
      .mapTo[Try[Either[HorusMessage, HorusMessage]]]

    }
  
}
