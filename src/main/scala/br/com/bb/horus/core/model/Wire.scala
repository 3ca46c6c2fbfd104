/*
 * Holds one wire's description as an immutable value with eight required strings (service, user,
 * restriction, ID, operation, API version, direction and direction type) and five optional fields
 * that may be None. Unlike the schema models, it is public outside core, and case-class equality
 * compares all thirteen fields.
 */
package br.com.bb.horus.core.model

case class Wire(serviceName: String,
                username: String,
                restriction: String,
                wireID: String,
                operationName: String,
                apiVersion: String,
                direction: String,
                typeDirection: String,
                subject: Option[String],
                subSubject: Option[String],
                userAccess: Option[String],
                userID: Option[String],
                channel: Option[String])
