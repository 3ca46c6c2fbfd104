/*
 * Encodes and decodes values with avro4s, either as Avro binary or as Avro's JSON encoding, and
 * wraps each step in Try so that codec errors come back as Failure. serializePayload picks the
 * decoder from a DataType.
 */
package br.com.bb.horus.core.util

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}

import br.com.bb.horus.core.model.operation.{AVRO, DataType, JSON}
import br.com.bb.horus.core.model.payload.InputPayload
import br.com.bb.horus.core.model.SerializationException
import com.sksamuel.avro4s.{AvroInputStream, AvroOutputStream, FromRecord, SchemaFor, ToRecord}

import scala.reflect.ClassTag
import scala.util.{Failure, Try}

object SerializationUtil {

  def toAVRO[P : SchemaFor : ToRecord](payload: P) : Try[Array[Byte]] =
    Try {
      val stream = new ByteArrayOutputStream()
      val output = AvroOutputStream.binary[P](stream)
      output.write(payload)
      // Closing flushes the writer, so it must come before toByteArray or the bytes may be
      // incomplete.
      output.close()
      stream.toByteArray
    }

  def fromAVRO[P: SchemaFor : FromRecord](payload: Array[Byte]): Try[P] =
    // Only the first record is returned. Empty input makes head throw, and the Try turns that into
    // a Failure.
    Try (AvroInputStream.binary[P](new ByteArrayInputStream(payload)).iterator.toSeq.head)

  def toJSON[T : SchemaFor : ToRecord](payload: T): Try[String] =
    Try {
      val json = new ByteArrayOutputStream()
      val output = AvroOutputStream.json[T](json)
      output.write(payload)
      output.close()
      json.toString("UTF-8")
    }

  def fromJSON[P: SchemaFor : FromRecord](payload: Array[Byte]): Try[P] =
    // singleEntity already returns a Try, so flatten merges it with the outer Try.
    Try(AvroInputStream.json[P](new ByteArrayInputStream(payload)).singleEntity).flatten

  def serializePayload[T <: InputPayload : ClassTag : SchemaFor :ToRecord : FromRecord ](payload: Array[Byte], dataType: DataType): Try[T] = {
    dataType match {
      case JSON => fromJSON[T](payload)
      case AVRO => fromAVRO[T](payload)
      // Any DataType other than JSON or AVRO is rejected without reading the bytes.
      case _ => Failure(new SerializationException(s"The DataType [$dataType] is not supported."))
    }
  }

}
