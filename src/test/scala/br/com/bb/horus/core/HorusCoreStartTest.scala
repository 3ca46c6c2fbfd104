/*
 * Checks that HorusCore.start succeeds while the daemon runs and, once it is closed, fails with a
 * ConnectionException within five seconds.
 */
package br.com.bb.horus.core

import br.com.bb.horus.StandInDaemon
import br.com.bb.horus.core.model.ConnectionException
import org.junit.Assert._
import org.junit.Test

import scala.util.Failure

class HorusCoreStartTest {

  @Test def startsOnlyWhileTheTransportIsConnected(): Unit = {
    StandInDaemon.daemon
    assertTrue(HorusCore.start().isSuccess)

    StandInDaemon.daemon.close()
    val deadline = System.currentTimeMillis + 5000
    var started = HorusCore.start()
    // Retries every 50 ms, since a start right after the close may still succeed.
    while (started.isSuccess && System.currentTimeMillis < deadline) {
      Thread.sleep(50)
      started = HorusCore.start()
    }
    started match {
      case Failure(_: ConnectionException) =>
      case other => fail("expected a ConnectionException, got " + other)
    }
  }
}
