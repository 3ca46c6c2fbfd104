/*
 * Immutable record pairing an operation name with its schema entries, visible only inside the core
 * package.
 */
package br.com.bb.horus.core.model

private[core] case class Schema(operationName: String, operations: List[SchemaData])
