package br.com.bb.horus.core.util

import com.typesafe.config.{Config, ConfigFactory}

import scala.util.Try

/**
 * The settings under horus: reference.conf gives the defaults, a service's application.conf its
 * serviceName and transport. A missing key comes back as a Failure.
 */
private[core] object ConfigUtil {

  private def config: Config = ConfigFactory.load().getConfig("horus")

  def serviceName: Try[String] = Try(config.getString("serviceName"))

  def apiVersion: Try[String] = Try(config.getString("apiVersion"))

  def connectTimeout: Try[Int] = Try(config.getInt("timeout.connect"))

  def subscribeTimeout: Try[Int] = Try(config.getInt("timeout.subscribe"))

  def publishTimeout: Try[Int] = Try(config.getInt("timeout.publish"))

  def listenerTimeout: Try[Int] = Try(config.getInt("timeout.listener"))

  def addOperationTimeout: Try[Int] = Try(config.getInt("timeout.addOperation"))

  def getFromSystem(key: String): Try[String] = Try(config.getString(s"system.$key"))

  def getFromTransport[T](key: String): Try[T] = Try(config.getAnyRef(s"transport.$key").asInstanceOf[T])
}
