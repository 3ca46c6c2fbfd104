/*
 * Ties a target name and a DataType to the list of field definitions that make up its schema.
 */
package br.com.bb.horus.core.model

import br.com.bb.horus.core.model.operation.DataType

private[core] case class SchemaData(schemaFor: String, dataType: DataType, schema: List[SchemaField])
