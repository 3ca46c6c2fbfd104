/*
 * A sealed set of two format tags, so matches on it can be checked for exhaustiveness.
 */
package br.com.bb.horus.core.model.operation

sealed trait DataType
case object JSON extends DataType
case object AVRO extends DataType
