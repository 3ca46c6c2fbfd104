/*
 * Drives HorusCore end to end through one core, started once in the companion object and shared by
 * all tests. Operations are added to it, then messages are sent with Producer and Consumer, or by
 * a separate gateway client as an external caller, and the tests check what reaches the executors
 * or comes back. Recorder queues each executor call so a test can wait for it; Lookup answers
 * pulls with a push or a fail. lookupAdded is lazy, so the two lookup operations are added once
 * however many tests ask for them, and the refusal test depends on their already being there.
 */
package br.com.bb.horus.core

import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import akka.actor.{ActorSystem, Props}
import akka.pattern.ask
import akka.util.Timeout
import br.com.bb.horus.StandInDaemon
import br.com.bb.horus.component._
import br.com.bb.horus.core.actors.flow.{ManagerStarter, ManagersUp, Start, Started}
import br.com.bb.horus.core.functions.{Consumer, Producer}
import br.com.bb.horus.core.model.operation.Type._
import br.com.bb.horus.core.model.operation._
import br.com.bb.horus.core.model.payload.{FailPayload, InputPayload}
import br.com.bb.horus.core.model.{InvalidTopicException, ListenerReceivedException, Wire}
import br.com.bb.horus.core.util.SerializationUtil
import com.sksamuel.avro4s.{FromRecord, SchemaFor, ToRecord}
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.reflect.ClassTag
import scala.util.Failure

case class Note(text: String) extends InputPayload

/** Keeps each call, so that a test sees which wire and payload reached the operation. */
class Recorder[T <: InputPayload : ClassTag : SchemaFor : ToRecord : FromRecord] extends Executor[T] {
  /**
   * Filled from the executor's thread and drained by the test thread.
   */
  val calls = new LinkedBlockingQueue[(Wire, T)]()

  override def run(wire: Wire, payload: T): Future[ExecutorResult] = {
    calls.add(wire -> payload)
    // Always reports success, so recording never makes a delivery fail.
    Future.successful(ExecutorResult(success = true, None))
  }

  /**
   * Gives null after five seconds without a call, so a test that destructures the result then
   * fails with a MatchError.
   */
  def next(): (Wire, T) = calls.poll(5, TimeUnit.SECONDS)
}

/** Answers a pull with its text in capitals, or fails it when the text is "fail". */
class Lookup(internal: Boolean) extends Executor[Note] {
  override def run(wire: Wire, payload: Note): Future[ExecutorResult] = {
    // Built before the branch, so even a "fail" text is serialized first.
    val reply = SerializationUtil.toJSON(Note(payload.text.toUpperCase)).get.getBytes
    (if (payload.text == "fail") Producer.doFail(wire, FailPayload("no " + payload.text))
    else if (internal) Producer.doPushInternalToInstance(wire, reply)
    else Producer.doPushExternalToSession(wire, reply)).map(ack => ExecutorResult(ack.ack, ack.message))
  }
}

object HorusCoreTest {
  // Starts the daemon before core or gateway can be created.
  StandInDaemon.daemon
  /**
   * get throws if the start failed, failing every test that touches core.
   */
  lazy val core: HorusCore = HorusCore.start().get
  lazy val gateway: TransportClient = Await.result(RendezvousTransportClient(RendezvousConnectionProperties(
    username = "gateway", service = "9000", daemon = "localhost:7500", network = ";239.1.1.1")), 5.seconds)

  def add[T <: InputPayload : ClassTag : SchemaFor : ToRecord : FromRecord : scala.reflect.runtime.universe.TypeTag](
      operation: OperationType[T]): AddOperationResult =
    Await.result(core.addOperation(operation), 30.seconds)

  lazy val lookupAdded: Boolean =
    // && adds the external operation only after the internal one was accepted.
    add(new PullInternalOperationType[Note]("lookup", None, None, JSON, new Lookup(true))).ack &&
      add(new PullExternalOperationType[Note]("lookup", Some(List("app")), None, None, JSON, new Lookup(false))).ack

  def wire(operationName: String, serviceName: String = "calculator", username: String = "calculator",
           wireID: String = "1", typeDirection: String = "value", subject: Option[String] = None,
           subSubject: Option[String] = None, channel: Option[String] = None): Wire =
    // Positional: restriction "internal", apiVersion "100" and direction "pull"; wireID defaults
    // to "1", and userAccess and userID are left empty.
    Wire(serviceName, username, "internal", wireID, operationName, "100", "pull", typeDirection,
      subject, subSubject, None, None, channel)

  def json(note: Note): Array[Byte] = SerializationUtil.toJSON(note).get.getBytes

  /**
   * The result is a Try of an Either: Right holds the push reply, Left the fail message.
   */
  def pull(wire: Wire, payload: Array[Byte]) = Await.result(Consumer.doPull(wire, payload), 10.seconds)

  /** Publishes as an external client would and gives the reply on the push topic. */
  def externalPull(topic: String, payload: Array[Byte]): String = {
    val replies = new LinkedBlockingQueue[HorusMessage]()
    // The push topic is subscribed before publishing so the reply cannot be missed:
    // .../lookup/pull/value becomes .../lookup/push/value. poll gives null after five seconds and
    // the payload access then throws.
    Await.result(gateway.subscribe(topic.replace("/pull/", "/push/"), None, replies.add), 5.seconds)
    Await.result(gateway.publish(topic, payload), 5.seconds)
    new String(replies.poll(5, TimeUnit.SECONDS).payload)
  }
}

class HorusCoreTest {

  import HorusCoreTest._

  @Test def pullGetsTheExecutorsReplyItsFailOrNothing(): Unit = {
    assertTrue(lookupAdded)
    val push = pull(wire("lookup"), json(Note("abc"))).get
    // Lookup upper-cases the text: "abc" comes back as {"text":"ABC"}.
    assertEquals("""{"text":"ABC"}""", new String(push.right.get.payload))

    val failed = pull(wire("lookup"), json(Note("fail"))).get
    assertEquals("""{"message":"no fail"}""", new String(failed.left.get.payload))
    // The fail reply carries the FailPayload on a topic ending in the service, operation, "fail"
    // and the type direction.
    assertTrue(failed.left.get.topic.endsWith("/calculator/lookup/fail/value"))

    // an undecodable payload never reaches the Executor, so no reply comes in time
    pull(wire("lookup"), "not json".getBytes) match {
      // ListenerReceivedException is what the pull fails with when no reply arrives.
      case Failure(_: ListenerReceivedException) =>
      case other => fail("expected a timeout, got " + other)
    }
  }

  @Test def externalPullGetsItsReplyOnTheSessionTopic(): Unit = {
    assertTrue(lookupAdded)
    assertEquals("""{"text":"XYZ"}""",
      externalPull("horus/api/100/external/app/joe/7/calculator/lookup/pull/value", json(Note("xyz"))))
  }

  @Test def schemaQueryListsThePayloadFieldsExternalOnlyOutside(): Unit = {
    assertTrue(lookupAdded)
    val field = """"schema":[{"fieldName":"text","fieldType":"String"}]"""
    // A schema query from inside lists both lookup operations, external first; the external caller
    // below sees only pull/external.
    val internal = new String(pull(wire("lookup", typeDirection = "schema"), "{}".getBytes).get.right.get.payload)
    assertEquals(s"""{"operationName":"lookup","operations":[{"schemaFor":"pull/external","dataType":"JSON",$field},""" +
      s"""{"schemaFor":"pull/internal","dataType":"JSON",$field}]}""", internal)
    assertEquals(s"""{"operationName":"lookup","operations":[{"schemaFor":"pull/external","dataType":"JSON",$field}]}""",
      externalPull("horus/api/100/external/app/joe/8/calculator/lookup/pull/schema", "{}".getBytes))
  }

  @Test def theSameOperationTwiceIsRefused(): Unit = {
    assertTrue(lookupAdded)
    // The same name and type again is answered with ack false.
    assertFalse(add(new PullInternalOperationType[Note]("lookup", None, None, JSON, new Lookup(true))).ack)
  }

  @Test def aStartAfterAFailedOneIsAnsweredOnceItsManagersAreUp(): Unit = {
    val system = ActorSystem("starter-test")
    // One ManagerStarter for one operation; the test itself sends the Started report a Manager
    // would send.
    val starter = system.actorOf(Props(new ManagerStarter[Note](system, "calculator",
      new PullInternalOperationType[Note]("lookup", None, None, JSON, new Recorder[Note]))))
    implicit val timeout: Timeout = 5.seconds
    def start(reported: Started) = {
      // The ask goes out before the report so its reply is the one awaited.
      val answer = starter ? Start(Nil, None)
      starter ! reported
      Await.result(answer, 5.seconds)
    }
    try {
      // A report with ack false answers the Start with the error message.
      assertEquals(ManagersUp(ack = false, "An error occurred when it tried up the Manager."),
        start(Started(ack = false, system.deadLetters)))
      // A later report with ack true answers the next Start with success and an empty message.
      assertEquals(ManagersUp(ack = true, ""), start(Started(ack = true, starter)))
    } finally system.terminate()
  }

  @Test def internalPushesAndPullsReachTheirOperations(): Unit = {
    val pulled, pushed, tapped = new Recorder[Note]
    assertTrue(add(new PullInternalOperationType[Note]("enqueue", None, None, JSON, pulled)).ack)
    // Declared AVRO, so its payload is sent through toAVRO below.
    assertTrue(add(new PushOperationType[Note]("notify", None, AVRO, pushed)).ack)
    assertTrue(add(new TapPushInternalOperationType[Note]("orders", "shop", "calculator", JSON, tapped)).ack)

    Producer.doPullInternal(wire("enqueue", wireID = "5"), json(Note("pull")))
    val (pullWire, pullNote) = pulled.next()
    // The executor sees the caller's username, the wire id it was sent with and direction "pull".
    assertEquals((Note("pull"), "calculator", "5", "pull"), (pullNote, pullWire.username, pullWire.wireID, pullWire.direction))

    Producer.doPushInternalToService(wire("notify"), SerializationUtil.toAVRO(Note("avro")).get)
    val (pushWire, pushNote) = pushed.next()
    // A push to the service arrives with wireID "broadcast" and direction "push".
    assertEquals((Note("avro"), "broadcast", "push"), (pushNote, pushWire.wireID, pushWire.direction))

    Producer.doPushInternal(wire("orders", serviceName = "shop", wireID = "3"), json(Note("tap")))
    val (tapWire, tapNote) = tapped.next()
    // The tap receives the shop service's orders operation with its serviceName and wire id kept.
    assertEquals((Note("tap"), "shop", "orders", "3"), (tapNote, tapWire.serviceName, tapWire.operationName, tapWire.wireID))
  }

  @Test def externalPushesReachTheTapOfTheUsersChannel(): Unit = {
    val tapped = new Recorder[Note]
    // Taps pushes to one user on channel "app".
    assertTrue(add(new TapPushToUserExternalOperationType[Note]("alerts", "app", None, "joe", JSON, tapped)).ack)

    val toJoe = wire("alerts", username = "joe", wireID = "4", channel = Some("app"))
    Producer.doPushExternal(toJoe, json(Note("session")))
    // Same user on channel "web": not delivered to this tap.
    Producer.doPushExternal(toJoe.copy(channel = Some("web")), json(Note("other channel")))
    Producer.doPushExternalToUser(toJoe, json(Note("user")))
    val wires = Seq(tapped.next(), tapped.next()).map { case (w, note) => note.text -> (w.channel, w.username, w.wireID) }.toMap
    // A push to the session keeps its wire id; a push to the user arrives with wireID "broadcast".
    assertEquals(Map("session" -> (Some("app"), "joe", "4"), "user" -> (Some("app"), "joe", "broadcast")), wires)
    // Only two of the three pushes arrive.
    assertNull(tapped.calls.poll(300, TimeUnit.MILLISECONDS))
  }

  @Test def broadcastsReachTheirOperationsAndTaps(): Unit = {
    val internal, channel, public = new Recorder[Note]
    assertTrue(add(new BroadcastOperationType[Note]("news", None, subject = "sport", dataType = JSON, executor = internal)).ack)
    assertTrue(add(new TapBroadcastToChannelExternalOperationType[Note]("bulletin", None, executor = channel,
      dataType = JSON, channels = Some(List("app")))).ack)
    assertTrue(add(new TapBroadcastPublicOperationType[Note]("headline", None, dataType = JSON, executor = public)).ack)

    Producer.doBroadcastInternal(wire("news"), json(Note("all")), None, Some("sport"), Some("match"))
    // Subject "music" does not match the operation's "sport", so this one is never delivered.
    Producer.doBroadcastInternal(wire("news"), json(Note("not sport")), None, Some("music"), Some("match"))
    Producer.doBroadcastInternalToService(wire("news", username = "broadcast"), json(Note("service")), Some("sport"), None)
    val news = Seq(internal.next(), internal.next()).map { case (w, note) => note.text -> (w.subject, w.subSubject) }.toMap
    // A broadcast to the service without a subSubject arrives with "+" in its place.
    assertEquals(Map("all" -> (Some("sport"), Some("match")), "service" -> (Some("sport"), Some("+"))), news)

    val toApp = wire("bulletin", username = "broadcast", subject = Some("weather"), subSubject = Some("today"), channel = Some("app"))
    Producer.doBroadcastExternalToChannel(toApp.copy(username = "joe"), json(Note("channel")), None, None)
    Producer.doBroadcastExternalToUser(toApp, json(Note("user")), None, None)
    val bulletins = Seq(channel.next(), channel.next()).map { case (w, note) => note.text -> (w.channel, w.username) }.toMap
    // Both channel and user broadcasts arrive with username "broadcast".
    assertEquals(Map("channel" -> (Some("app"), "broadcast"), "user" -> (Some("app"), "broadcast")), bulletins)

    Producer.doBroadcastExternalToPublic(wire("headline", subject = Some("weather")), json(Note("public")), None, None)
    val (publicWire, publicNote) = public.next()
    // A public broadcast arrives with channel "broadcast".
    assertEquals((Note("public"), Some("weather"), Some("broadcast")), (publicNote, publicWire.subject, publicWire.channel))
    // Proves the "not sport" broadcast never arrived.
    assertNull(internal.calls.poll(300, TimeUnit.MILLISECONDS))
  }

  @Test def namesAndSubjectsOutsideTheRulesGiveNoTopic(): Unit = {
    val executor = new Recorder[Note]
    def refused(topics: scala.util.Try[List[HorusTopic]], message: String): Unit = topics match {
      case Failure(e: InvalidTopicException) => assertEquals(message, e.getMessage)
      case other => fail("expected " + message + ", got " + other)
    }
    // getTopics gives a Failure instead of throwing, and addOperation reports the same message as
    // ack false.
    refused(new PullInternalOperationType[Note]("op", None, None, JSON, executor).getTopics, "The operationName is wrong")
    assertEquals(AddOperationResult(ack = false, Some("The operationName is wrong")),
      add(new PullInternalOperationType[Note]("op", None, None, JSON, executor)))
    // A 31-character service name is refused, as are subject "ab", a blank subSubject and a
    // 31-character subSubject below.
    refused(new PullInternalOperationType[Note]("lookup", Some("s" * 31), None, JSON, executor).getTopics,
      "The microServiceName is wrong")
    refused(new BroadcastOperationType[Note]("news", None, subject = "ab", dataType = JSON, executor = executor).getTopics,
      "The subject is wrong.")
    refused(new BroadcastOperationType[Note]("news", None, subSubject = "  ", dataType = JSON, executor = executor).getTopics,
      "The subSubject is wrong.")
    refused(new TapBroadcastPublicOperationType[Note]("news", None, subSubject = "x" * 31, dataType = JSON,
      executor = executor).getTopics, "The subSubject is wrong.")
  }
}
