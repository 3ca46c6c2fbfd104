/*
 * Round-trips Note through JSON and AVRO with SerializationUtil, including non-ASCII text encoded
 * as UTF-8. A JSON object missing the text field, text that is not JSON and empty AVRO bytes each
 * give a Failure.
 */
package br.com.bb.horus.core

import br.com.bb.horus.core.model.operation.{AVRO, JSON}
import br.com.bb.horus.core.util.SerializationUtil._
import org.junit.Assert._
import org.junit.Test

class SerializationUtilTest {

  @Test def payloadsGoToAndFromJsonAndAvro(): Unit = {
    assertEquals("""{"text":"ação"}""", toJSON(Note("ação")).get)
    assertEquals(Note("ação"), serializePayload[Note](toJSON(Note("ação")).get.getBytes("UTF-8"), JSON).get)
    assertEquals(Note("avro"), serializePayload[Note](toAVRO(Note("avro")).get, AVRO).get)

    assertTrue(fromJSON[Note]("""{"other":1}""".getBytes).isFailure)
    assertTrue(fromJSON[Note]("not json".getBytes).isFailure)
    assertTrue(fromAVRO[Note](Array[Byte]()).isFailure)
  }
}
