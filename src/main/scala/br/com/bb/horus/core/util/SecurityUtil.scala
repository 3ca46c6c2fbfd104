package br.com.bb.horus.core.util

private[core] object SecurityUtil {

  /**
   * The access that a message's token carries: the token itself. Internal messages carry no token
   * (null), which gives "".
   */
  def getUserAccessByToken(token: String): String = Option(token).getOrElse("")
}
