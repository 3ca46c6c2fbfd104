/*
 * Defines eleven exception types, each a final case class that hands an optional message and cause
 * straight to java.lang.Exception. None adds fields or behaviour, so callers tell failures apart
 * only by type.
 */
package br.com.bb.horus.core.model

/**
 * None.orNull yields null, so a default-built exception has no cause and getCause returns null,
 * while getMessage returns an empty string. The parameters are private vals, so read them through
 * getMessage and getCause.
 */
final case class NotFoundException(private val message: String = "",
                                   private val cause: Throwable = None.orNull)
  extends Exception(message, cause)

/**
 * Case-class equality compares message and cause, so two instances with the same message and no
 * cause are equal.
 */
final case class InvalidParamException(private val message: String = "",
                                       private val cause: Throwable = None.orNull)
  extends Exception(message, cause)

final case class InvalidPullException(private val message: String = "",
                                      private val cause: Throwable = None.orNull)
  extends Exception(message, cause)

final case class InvalidPayloadException(private val message: String = "",
                                         private val cause: Throwable = None.orNull)
  extends Exception(message, cause)

final case class SubscribeErrorException(private val message: String = "",
                                         private val cause: Throwable = None.orNull)
  extends Exception(message, cause)

final case class PublishErrorException(private val message: String = "",
                                       private val cause: Throwable = None.orNull)
  extends Exception(message, cause)

final case class InvalidTopicException(private val message: String = "",
                                       private val cause: Throwable = None.orNull)
  extends Exception(message, cause)

final case class InvalidConfigException(private val message: String = "",
                                        private val cause: Throwable = None.orNull)
  extends Exception(message, cause)

final case class ListenerReceivedException(private val message: String = "",
                                           private val cause: Throwable = None.orNull)
  extends Exception(message, cause)

final case class SerializationException(private val message: String = "",
                                        private val cause: Throwable = None.orNull)
  extends Exception(message, cause)

/**
 * Every type here is final and none extends another, so catching one type never catches another.
 */
final case class ConnectionException(private val message: String = "",
                                     private val cause: Throwable = None.orNull)
  extends Exception(message, cause)
