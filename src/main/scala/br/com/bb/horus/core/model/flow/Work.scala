/*
 * Pairs an executor for payload type T with the topic, token and raw payload bytes it will handle.
 */
package br.com.bb.horus.core.model.flow

import br.com.bb.horus.core.model.operation.Executor
import br.com.bb.horus.core.model.payload.InputPayload

private[core] case class Work[T <: InputPayload](executor: Executor[T], topic: String, token: String, payload: Array[Byte])
