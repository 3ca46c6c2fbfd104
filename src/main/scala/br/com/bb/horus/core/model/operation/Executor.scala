/*
 * Declares an asynchronous step that handles a typed payload together with a Wire and yields an
 * ExecutorResult.
 */
package br.com.bb.horus.core.model.operation

import com.sksamuel.avro4s.{FromRecord, SchemaFor, ToRecord}

import scala.concurrent.Future
import scala.reflect.ClassTag
import br.com.bb.horus.core.model.Wire
import br.com.bb.horus.core.model.payload.InputPayload

/**
 * Each subclass needs implicit Avro schema and record conversions for T in scope.
 */
abstract class Executor[T <: InputPayload : ClassTag : SchemaFor : ToRecord : FromRecord] {
  def run(wire: Wire, payload: T): Future[ExecutorResult]
}
