/*
 * Defines an empty input payload type visible only within the core package.
 */
package br.com.bb.horus.core.model

import br.com.bb.horus.core.model.payload.InputPayload

/**
 * Having no fields, all instances compare equal.
 */
private[core] case class SchemaInputPayload() extends InputPayload
