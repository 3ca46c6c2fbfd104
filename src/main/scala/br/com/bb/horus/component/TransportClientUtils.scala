package br.com.bb.horus.component

object TransportClientUtils {

  def horusTopicToRendezvousSubject(prefix: String, topic: String): String = {
    // Literal '.', '*' and '>' are escaped before the mapping adds new ones. For example,
    // "a.b/+/#" with prefix "app." gives "app.a{dot}b.*.>".
    prefix.concat(topic.replace(".", "{dot}")
      .replace("*", "{ast}")
      .replace(">", "{bgt}")
      .replace("/", ".")
      .replace("+", "*")
      .replace("#", ">"))
  }

  def rendezvousSubjectToHorusTopic(prefix: String, subject: String): String = {
    // The prefix is the one horusTopicToRendezvousSubject adds. Escapes are restored last, so
    // restored dots are not turned into '/'. For example, "horus.a{dot}b.x" with prefix "horus."
    // gives "a.b/x".
    subject.stripPrefix(prefix)
      .replace(".", "/")
      .replace("*", "+")
      .replace(">", "#")
      .replace("{dot}", ".")
      .replace("{ast}", "*")
      .replace("{bgt}", ">")
  }

}
