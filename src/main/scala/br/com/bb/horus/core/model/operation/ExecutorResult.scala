/*
 * Reports whether execution succeeded, with an optional task description.
 */
package br.com.bb.horus.core.model.operation

case class ExecutorResult(success: Boolean, taskDescription: Option[String])
