/*
 * Pairs a template string with a topic name, visible only inside core.
 */
package br.com.bb.horus.core.model.operation

private[core] case class HorusTopic(template: String, topic: String)
