/*
 * Names one schema field and records its type as a plain string rather than a typed value.
 */
package br.com.bb.horus.core.model

private[core] case class SchemaField(fieldName: String, fieldType: String)
