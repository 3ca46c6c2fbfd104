package br.com.bb.horus

import com.tibco.tibrv.RvdStandIn

/**
 * The rvd stand-in that a test JVM's transports reach, started on a free port on first use.
 */
object StandInDaemon {
  lazy val daemon: RvdStandIn = {
    val daemon = new RvdStandIn(0)
    daemon.start()
    System.setProperty("tibrv.daemon", s"localhost:${daemon.getPort}")
    daemon
  }
}
