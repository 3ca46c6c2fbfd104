/*
 * Builds and parses slash-separated topic strings from placeholder templates read from system
 * configuration. getWireByTopicAndToken reads a received topic back into a Wire by finding where
 * each placeholder sits in a template. The other public builders validate a Wire's names and put
 * its fields into one of five templates, returning HorusTopic pairs of template and resolved
 * topic. The templates are read once, when the object loads. A missing key is held as a Failure
 * and only surfaces when a builder calls .get inside its Try, so the builders return Failure
 * rather than throw.
 */
package br.com.bb.horus.core.util

import br.com.bb.horus.core.model.operation.HorusTopic
import br.com.bb.horus.core.model.{InvalidTopicException, Wire}

import scala.util.{Failure, Success, Try}

private[core] object TopicUtil {

  private val internalTopicTemplate: Try[String] =
    ConfigUtil.getFromSystem("template.internalTopic")

  private val externalTopicTemplate: Try[String] =
    ConfigUtil.getFromSystem("template.externalTopic")

  private val broadcastExternalTopicTemplate: Try[String] =
    ConfigUtil.getFromSystem("template.broadcastExternalTopic")

  private val broadcastInternalTopicTemplate: Try[String] =
    ConfigUtil.getFromSystem("template.broadcastInternalTopic")

  private val broadcastPublicTopicTemplate: Try[String] =
    ConfigUtil.getFromSystem("template.broadcastPublicTopic")

  def getWireByTopicAndToken(topic: String, template: String, token: String): Wire = {

    // Topic and template are split the same way, so a placeholder's position in the template is
    // the position of its value in the topic. For example, template
    // a/{{serviceName}}/{{version}}/b against topic a/svc/v1/r gives serviceName svc, apiVersion
    // v1 and restriction r. The topic needs at least as many segments as each index found, because
    // this indexing is not inside a Try.
    val topicTokenized = topic.split("/")

    val templateTokenized = template.split("/")

    val serviceNameIndex = templateTokenized.indexOf("{{serviceName}}")
    val usernameIndex = templateTokenized.indexOf("{{username}}")
    val wireIDIndex = templateTokenized.indexOf("{{wireID}}")
    val apiVersionIndex = templateTokenized.indexOf("{{version}}")
    val operationNameIndex = templateTokenized.indexOf("{{operationName}}")
    // the restriction segment follows the version segment
    val restrictionIndex = if (apiVersionIndex > 0 ) apiVersionIndex + 1 else -1
    val directionIndex = templateTokenized.indexOf("{{direction}}")
    val typeDirectionIndex = templateTokenized.indexOf("{{type}}")
    val subjectIndex = templateTokenized.indexOf("{{subject}}")
    val subSubjectIndex = templateTokenized.indexOf("{{subSubject}}")
    // This looks up the same placeholder as usernameIndex, so userID is the same segment as
    // username, wrapped in an Option.
    val userIDIndex = templateTokenized.indexOf("{{username}}")
    val channelIndex = templateTokenized.indexOf("{{channel}}")

    // Each check uses > 0, so a placeholder in the first segment is treated like an absent one
    // (-1) and yields an empty string or None.
    Wire(
      serviceName = if(serviceNameIndex > 0) topicTokenized(serviceNameIndex) else "",
      username = if(usernameIndex > 0) topicTokenized(usernameIndex) else "",
      restriction = if(restrictionIndex > 0) topicTokenized(restrictionIndex) else "",
      wireID = if(wireIDIndex > 0) topicTokenized(wireIDIndex) else "",
      operationName = if(operationNameIndex > 0) topicTokenized(operationNameIndex) else "",
      apiVersion = if(apiVersionIndex > 0) topicTokenized(apiVersionIndex) else "",
      direction = if(directionIndex > 0) topicTokenized(directionIndex) else "",
      typeDirection = if(typeDirectionIndex > 0) topicTokenized(typeDirectionIndex) else "",
      subject = if(subjectIndex > 0) Some(topicTokenized(subjectIndex)) else None,
      subSubject = if(subSubjectIndex > 0) Some(topicTokenized(subSubjectIndex)) else None,
      userAccess = Some(SecurityUtil.getUserAccessByToken(token)),
      userID = if(userIDIndex > 0) Some(topicTokenized(userIDIndex)) else None,
      channel = if(channelIndex > 0) Some(topicTokenized(channelIndex)) else None
    )

  }

  def getExternalBroadcastPublicTopic(wire: Wire) = {
    // An absent subject or subSubject becomes "+" both for validation and in the topic.
    validateParams(wire.operationName, wire.serviceName, wire.subject.getOrElse("+"), wire.subSubject.getOrElse("+")) match {
      case Success(_) => Try {
        // Unlike the other builders, this one takes the version from configuration rather than
        // from the Wire, and uses fixed values for identity, channel, direction and type. So every
        // Wire with the same service, operation and subjects maps to the same topic.
        val topic = broadcastPublicTopicTemplate.get
          .replace("{{version}}", ConfigUtil.apiVersion.get)
          .replace("{{username}}", "broadcast")
          .replace("{{channel}}", "broadcast")
          .replace("{{wireID}}", "broadcast")
          .replace("{{serviceName}}", wire.serviceName)
          .replace("{{operationName}}", wire.operationName)
          .replace("{{subject}}", wire.subject.getOrElse("+"))
          .replace("{{subSubject}}", wire.subSubject.getOrElse("+"))
          .replace("{{direction}}", "push")
          .replace("{{type}}", "value")

        HorusTopic(broadcastPublicTopicTemplate.get, topic)
      }
      // Validation failures are passed through unchanged.
      case Failure(e) => Failure(e)
    }
  }

  def getExternalBroadcastTopics(wire: Wire, channels: List[String]): Try[List[HorusTopic]] = {
    validateParams(wire.operationName, wire.serviceName, wire.subject.getOrElse("+"), wire.subSubject.getOrElse("+")) match {
      case Success(_) => Try {
        val topic = broadcastExternalTopicTemplate.get
          .replace("{{version}}", wire.apiVersion)
          .replace("{{username}}", wire.username)
          .replace("{{wireID}}", wire.wireID)
          .replace("{{serviceName}}", wire.serviceName)
          .replace("{{operationName}}", wire.operationName)
          .replace("{{subject}}", wire.subject.getOrElse("+"))
          .replace("{{subSubject}}", wire.subSubject.getOrElse("+"))
          .replace("{{direction}}", wire.direction)
          .replace("{{type}}", wire.typeDirection)

        // {{channel}} is replaced last, once per channel, giving one topic per entry. An empty
        // list gives an empty result.
        channels.map(channel =>
          HorusTopic(broadcastExternalTopicTemplate.get, topic.replace("{{channel}}", channel))
        )
      }
      case Failure(e) => Failure(e)
    }
  }

  def getInternalBroadcastTopic(wire: Wire) = {
    validateParams(wire.operationName, wire.serviceName, wire.subject.getOrElse("+"), wire.subSubject.getOrElse("+")) match {
      case Success(_) => Try {
        val topic = broadcastInternalTopicTemplate.get
          .replace("{{version}}", wire.apiVersion)
          .replace("{{username}}", wire.username)
          .replace("{{wireID}}", wire.wireID)
          .replace("{{serviceName}}", wire.serviceName)
          .replace("{{operationName}}", wire.operationName)
          .replace("{{subject}}", wire.subject.getOrElse("+"))
          .replace("{{subSubject}}", wire.subSubject.getOrElse("+"))
          .replace("{{direction}}", wire.direction)
          .replace("{{type}}", wire.typeDirection)

        HorusTopic(broadcastInternalTopicTemplate.get, topic)
      }
      case Failure(e) => Failure(e)
    }
  }

  def getExternalTopics(wire: Wire, channels: Option[List[String]]): Try[List[HorusTopic]] = {
    validateParams(wire.operationName, wire.serviceName) match {
      case Success(_) => Try {
        val topic = externalTopicTemplate.get
          .replace("{{version}}", wire.apiVersion)
          .replace("{{username}}", wire.username)
          .replace("{{wireID}}", wire.wireID)
          .replace("{{serviceName}}", wire.serviceName)
          .replace("{{operationName}}", wire.operationName)
          .replace("{{direction}}", wire.direction)
          .replace("{{type}}", wire.typeDirection)

        // An explicit channels list wins over wire.channel, and Some(Nil) gives an empty list. The
        // method throws only when both are absent, and the Try turns that into a Failure.
        if (channels.isEmpty && wire.channel.isDefined) {
          List(HorusTopic(externalTopicTemplate.get, topic.replace("{{channel}}", wire.channel.get)))
        } else if (channels.isDefined) {
          channels.get.map(channel =>
            HorusTopic(externalTopicTemplate.get, topic.replace("{{channel}}", channel))
          )
        } else throw InvalidTopicException("The channel was not found on the receive topic. Function [getExternalTopics].")
      }
      case Failure(e) => Failure(e)
    }

  }

  def getInternalTopic(wire: Wire): Try[HorusTopic] = {
    validateParams(wire.operationName, wire.serviceName) match {
      case Success(_) => Try {
        // Subject, subSubject and channel placeholders are not substituted here, so any that
        // appear in the internal template stay literal.
        val topic = internalTopicTemplate.get
          .replace("{{version}}", wire.apiVersion)
          .replace("{{username}}", wire.username)
          .replace("{{wireID}}", wire.wireID)
          .replace("{{serviceName}}", wire.serviceName)
          .replace("{{operationName}}", wire.operationName)
          .replace("{{direction}}", wire.direction)
          .replace("{{type}}", wire.typeDirection)

        HorusTopic(internalTopicTemplate.get, topic)
      }
      case Failure(e) => Failure(e)
    }

  }

  /**
   * Because of the defaults, non-broadcast callers validate subject and subSubject as empty
   * strings. Whatever a ValidationUtil check throws ends up as a Failure. Their return values are
   * discarded, so a check has to throw to reject a value.
   */
  private def validateParams(operationName: String, msName: String, subject: String = "", subSubject: String = ""): Try[Unit] = Try {
    ValidationUtil.microServiceNameIsValid(msName)
    ValidationUtil.operationNameIsValid(operationName)
    ValidationUtil.subjectIsValid(subject)
    ValidationUtil.subSubjectIsValid(subSubject)
  }
}
