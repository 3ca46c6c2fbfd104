/*
 * Checks topic name parts by length, returning true when valid and throwing InvalidTopicException
 * otherwise, so no method here ever returns false.
 */
package br.com.bb.horus.core.util

import br.com.bb.horus.core.model.InvalidTopicException

private[core] object ValidationUtil {

  /**
   * The trimmed length must exceed 2 while the raw length stays under 31: "ab" throws, "abc"
   * passes.
   */
  def operationNameIsValid(data: String): Boolean =
    if (data.trim.length > 2 && data.length < 31) true else throw new InvalidTopicException("The operationName is wrong")

  /**
   * Empty input passes, and "+" passes despite its length of 1.
   */
  def subjectIsValid(data: String): Boolean =
    if (data.isEmpty) true else if ((data.trim.length > 2 && data.length < 31) || data.equals("+")) true else throw new InvalidTopicException("The subject is wrong.")

  def subSubjectIsValid(data: String): Boolean =
    if (data.isEmpty) true else if ((data.trim.length > 2 && data.length < 31) || data.equals("+")) true else throw new InvalidTopicException("The subSubject is wrong.")

  /**
   * Only an upper bound applies, so an empty name passes.
   */
  def microServiceNameIsValid(data: String): Boolean =
    if (data.length < 31) true else throw new InvalidTopicException("The microServiceName is wrong")

}
