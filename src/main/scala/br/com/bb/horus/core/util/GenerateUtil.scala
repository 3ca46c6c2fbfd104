package br.com.bb.horus.core.util

import java.util.concurrent.ThreadLocalRandom

private[core] object GenerateUtil {

  /**
   * A new positive id for each request, to tag its subscriptions and its pull.
   */
  def createWireID: Long = ThreadLocalRandom.current().nextLong(1, Long.MaxValue)
}
