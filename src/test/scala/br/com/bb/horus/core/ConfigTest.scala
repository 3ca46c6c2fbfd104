/*
 * Points the settings at unnamed.conf and checks that building an operation type throws
 * InvalidConfigException naming the missing setting. refused runs the block and passes only if
 * that exception is thrown with exactly the given message.
 */
package br.com.bb.horus.core

import br.com.bb.horus.core.model.InvalidConfigException
import br.com.bb.horus.core.model.operation.JSON
import br.com.bb.horus.core.model.operation.Type.PullInternalOperationType
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

class ConfigTest {

  private def refused(message: String)(operation: => Any): Unit =
    try {
      operation
      fail("expected " + message)
    } catch {
      case e: InvalidConfigException => assertEquals(message, e.getMessage)
    }

  @Test def operationsNeedAServiceNameAndAnApiVersion(): Unit = {
    // ConfigFactory.load caches its result, so the cache is invalidated after switching the
    // resource and again after restoring it for other tests.
    System.setProperty("config.resource", "unnamed.conf")
    ConfigFactory.invalidateCaches()
    try {
      refused("The serviceName was not found in config file.") {
        new PullInternalOperationType[Note]("lookup", None, None, JSON, new Recorder[Note])
      }
      refused("The apiVersion was not found in config file.") {
        // With a serviceName given, the apiVersion check is the one reached.
        new PullInternalOperationType[Note]("lookup", Some("calculator"), None, JSON, new Recorder[Note])
      }
    } finally {
      System.clearProperty("config.resource")
      ConfigFactory.invalidateCaches()
    }
  }
}
