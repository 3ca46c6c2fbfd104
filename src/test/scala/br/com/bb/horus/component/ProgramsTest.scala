/*
 * Runs the Main, MainSubscriber with MainPublisher, and MainDirectory programs through their own
 * main methods and checks what they did by what they logged. Each test instance attaches an
 * in-memory ListAppender to the br.com.bb.horus logger, so events from every logger below it are
 * collected. logged then polls that list until enough matching messages appear or five seconds
 * pass, which lets the assertions wait for asynchronous deliveries without fixed sleeps.
 */
package br.com.bb.horus.component

import br.com.bb.horus.StandInDaemon
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import org.junit.Assert._
import org.junit.Test
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * The programs, started as their users start them, against the stand-in daemon; what they log is
 * what they did.
 */
class ProgramsTest {

  // Touching the lazy daemon starts it and sets tibrv.daemon before any program builds a
  // transport.
  StandInDaemon.daemon

  /**
   * A ListAppender records nothing until started, so start comes before it is attached.
   */
  private val log = new ListAppender[ILoggingEvent]
  log.start()
  LoggerFactory.getLogger("br.com.bb.horus").asInstanceOf[Logger].addAppender(log)

  /** The messages logged until count of them hold the text, or five seconds pass. */
  private def logged(text: String, count: Int): List[String] = {
    // Copies the list under the appender's monitor, which logback's AppenderBase also holds while
    // appending from the logging threads.
    def matching = log.synchronized(log.list.asScala.toList).map(_.getFormattedMessage).filter(_.contains(text))
    val deadline = System.currentTimeMillis + 5000
    // Returns whatever matched at the deadline even when fewer than count, so the assertion that
    // follows reports the shortfall.
    while (matching.size < count && System.currentTimeMillis < deadline) Thread.sleep(20)
    matching
  }

  /**
   * Group 1 captures the digits of a "messageID" field inside a logged JSON text.
   */
  private val messageIDs = """"messageID":"(\d+)"""".r

  @Test def mainReceivesTheElevenMessagesThatItPublishes(): Unit = {
    Main.main(Array())
    val received = logged("horus.horus.api.100.external.plt.usr0001.12345.service.operation.pull.value\t", 11)
    // A set: every id from 0 to 10 must appear, in any order.
    assertEquals((0 to 10).map(_.toString).toSet, received.flatMap(messageIDs.findFirstMatchIn(_)).map(_.group(1)).toSet)
  }

  @Test def mainSubscriberLogsWhatMainPublisherSends(): Unit = {
    MainSubscriber.main(Array())
    MainPublisher.main(Array())
    val received = logged("horus.horus.api.100.internal.publisher-service.broadcast.subscriber-service.operation.pull.value\t", 2)
    // A sorted list rather than a set, so a duplicated delivery would fail.
    assertEquals(List("0", "1"), received.flatMap(messageIDs.findFirstMatchIn(_)).map(_.group(1)).sorted)
  }

  @Test def mainDirectoryLogsTheInternalThothClients(): Unit = {
    // thoth publishes before MainDirectory starts, so it is already known when the directory is
    // asked.
    val thoth = Await.result(RendezvousTransportClient(RendezvousConnectionProperties(
      username = "thoth", service = "9000", daemon = "localhost:7500", network = ";239.1.1.1")), 5.seconds)
    Await.result(thoth.publish("thoth/hello", Array[Byte]()), 5.seconds)
    MainDirectory.main(Array())
    // the last answer names the asker itself, which no one saw before its request
    logged("horus.broker.directory.response.all.clientids\t\t\t\tinternal/subscriber-service-", 1)
    val answers = logged("broker/directory/response/all/clientids", 1)
    assertEquals(1, answers.size)
    // Exactly one answer, listing thoth's internal client id next to the response topic.
    assertTrue(answers.head, answers.head.matches("internal/thoth-\\d+ \t broker/directory/response/all/clientids"))
  }
}
