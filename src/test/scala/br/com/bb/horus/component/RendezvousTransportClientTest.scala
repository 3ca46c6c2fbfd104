/*
 * Exercises the Rendezvous transport client: connecting, topic patterns with $username and $wireID
 * filled in, prefixes, unsubscribing, distributed sharing and disconnect. Every client here
 * reaches the daemon named by the tibrv.daemon property, whatever the properties' daemon field
 * holds, as the first test shows by moving that property. Deliveries are collected in blocking
 * queues and polled with timeouts; a short final poll that must come back empty proves that
 * nothing else arrived.
 */
package br.com.bb.horus.component

import java.net.ServerSocket
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import br.com.bb.horus.StandInDaemon
import com.tibco.tibrv.{TibrvCmQueueTransport, TibrvRvdTransport}
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

class RendezvousTransportClientTest {

  StandInDaemon.daemon

  /**
   * Every future in these tests is given five seconds.
   */
  private def await[T](future: Future[T]): T = Await.result(future, 5.seconds)

  private def properties(username: String) =
    RendezvousConnectionProperties(username = username, service = "9000", daemon = "rvd.invalid:7500",
      network = ";239.1.1.1")

  /**
   * standalone defaults to true; only the distributed test passes false.
   */
  private def client(username: String, standalone: Boolean = true): TransportClient =
    await(RendezvousTransportClientFactory.createAsync(properties(username).copy(standalone = standalone)))

  @Test def connectsOnlyWhenTheDaemonAnswers(): Unit = {
    assertTrue(await(client("t1").isConnected))
    assertTrue(await(await(RendezvousTransportClient(properties("t1"))).isConnected))

    // Binding to port 0 picks a free port; closing it at once leaves nothing listening there, so a
    // client built against it must report not connected.
    val socket = new ServerSocket(0)
    socket.close()
    System.setProperty("tibrv.daemon", s"localhost:${socket.getLocalPort}")
    try assertFalse(await(client("t1").isConnected))
    finally System.setProperty("tibrv.daemon", s"localhost:${StandInDaemon.daemon.getPort}")
  }

  @Test def deliversWhatMatchesTheTopicWithItsPlaceholdersFilledIn(): Unit = {
    val received = new LinkedBlockingQueue[HorusMessage]()
    val subscriber = client("reader")
    val publisher = client("reader")
    // $username is filled from the properties ("reader") and $wireID from Some(42L), as the
    // acknowledged topic shows.
    val ack = await(subscriber.subscribe("svc/+/$username/$wireID/#", Some(42L), received.add))
    assertEquals(SubscribeACK("svc/+/reader/42/#", ack = true, Some("SUB Successful.")), ack)

    // Wire id 43 does not match 42.
    assertTrue(await(publisher.publish("svc/other/reader/43/x", "wrong wire".getBytes)).ack)
    // Nothing follows 42, and # needs at least one more level, so this one is not delivered.
    assertTrue(await(publisher.publish("svc/other/reader/42", "nothing under #".getBytes)).ack)
    // * and > inside a level arrive unchanged in the topic.
    assertTrue(await(publisher.publish("svc/v1.2*/reader/42/a>/b", "first".getBytes)).ack)
    // $username in a published topic is filled in as well, so this arrives as svc/x/reader/42/c.
    assertTrue(await(publisher.publish("svc/x/$username/42/c", "second".getBytes)).ack)

    // every client of this JVM dispatches the shared default queue, so the order may vary
    val arrived = Seq(received.poll(5, TimeUnit.SECONDS), received.poll(5, TimeUnit.SECONDS))
      .map(message => message.topic -> (new String(message.payload), message.token)).toMap
    // The token is null because the publishing client sets none.
    assertEquals(Map("svc/v1.2*/reader/42/a>/b" -> ("first", null), "svc/x/reader/42/c" -> ("second", null)), arrived)
    assertEquals(null, received.poll(300, TimeUnit.MILLISECONDS))
  }

  @Test def handsOnThePublishedTopicWhateverThePrefix(): Unit = {
    val received = new LinkedBlockingQueue[String]()
    def prefixed(prefix: String) =
      await(RendezvousTransportClientFactory.createAsync(properties("reader").copy(prefix = prefix)))
    // With a prefix and without one, the message's topic is the published one, with no prefix
    // attached.
    for (prefix <- Seq("app", "")) {
      assertTrue(await(prefixed(prefix).subscribe("pfx/+/1", None, message => received.add(message.topic))).ack)
      await(prefixed(prefix).publish("pfx/a/1", Array[Byte]()))
      assertEquals(s"prefix '$prefix'", "pfx/a/1", received.poll(5, TimeUnit.SECONDS))
    }
    assertNull(received.poll(300, TimeUnit.MILLISECONDS))
  }

  @Test def deliversNothingAfterUnSubscribe(): Unit = {
    val received = new LinkedBlockingQueue[String]()
    val subscriber = client("reader")
    val publisher = client("writer")
    await(subscriber.subscribe("unsub/a", None, message => received.add(message.topic)))
    await(subscriber.subscribe("unsub/b", None, message => received.add(message.topic)))
    await(publisher.publish("unsub/a", Array[Byte]()))
    assertEquals("unsub/a", received.poll(5, TimeUnit.SECONDS))

    assertTrue(await(subscriber.unSubscribe("unsub/a", None)).ack)
    // A second unsubscribe from the same topic is refused, while unsub/b stays subscribed.
    assertFalse(await(subscriber.unSubscribe("unsub/a", None)).ack)
    await(publisher.publish("unsub/a", Array[Byte]()))
    await(publisher.publish("unsub/b", Array[Byte]()))
    assertEquals("unsub/b", received.poll(5, TimeUnit.SECONDS))
    assertTrue(received.isEmpty)
  }

  @Test def distributedInstancesShareWhatHasNoWireID(): Unit = {
    val received = new LinkedBlockingQueue[String]()
    // Two non-standalone clients with the same username: the ten jobs messages are split five and
    // five, while replies/5, which carries a wire id, reaches only the second.
    val (first, second) = (client("worker", standalone = false), client("worker", standalone = false))
    assertTrue(await(first.subscribe("jobs/+", None, _ => received.add("first"))).ack)
    assertTrue(await(second.subscribe("jobs/+", None, _ => received.add("second"))).ack)
    assertTrue(await(second.subscribe("replies/$wireID", Some(5L), _ => received.add("reply"))).ack)

    val publisher = client("boss")
    (1 to 10).foreach(i => await(publisher.publish(s"jobs/$i", Array[Byte]())))
    await(publisher.publish("replies/5", Array[Byte]()))
    val counts = (1 to 11).map(_ => received.poll(5, TimeUnit.SECONDS)).groupBy(identity).mapValues(_.size)
    assertEquals(Map("first" -> 5, "second" -> 5, "reply" -> 1), counts)
    assertNull(received.poll(300, TimeUnit.MILLISECONDS))

    // Checks the constructor's argument order: the third and fourth arguments come back as worker
    // weight 3 and worker tasks 2.
    val queue = new TibrvCmQueueTransport(new TibrvRvdTransport("9000", ";239.1.1.1", "rvd.invalid:7500"), "worker", 3, 2, 1, 1.0, 3.5)
    assertEquals((3, 2), (queue.getWorkerWeight, queue.getWorkerTasks))
  }

  @Test def disconnectAsyncClosesTheClient(): Unit = {
    val received = new LinkedBlockingQueue[String]()
    val (leaving, staying) = (client("reader"), client("reader"))
    await(leaving.subscribe("bye", None, _ => received.add("leaving")))
    await(staying.subscribe("bye", None, _ => received.add("staying")))

    // After disconnecting, the leaving client reports not connected and only the staying one
    // receives bye.
    assertTrue(await(leaving.disconnectAsync))
    assertFalse(await(leaving.isConnected))
    await(client("writer").publish("bye", Array[Byte]()))
    assertEquals("staying", received.poll(5, TimeUnit.SECONDS))
    assertNull(received.poll(300, TimeUnit.MILLISECONDS))
  }
}
