package bd.nexus.acmg

import scala.beans.BeanProperty

/** An ACMG CNV interpretation: points per criterion (e.g. "2A" -> 1.0), their total and the class. */
class AcmgInterpretation {
  @BeanProperty var classification: String = ""
  @BeanProperty var totalScore: Double = 0
  @BeanProperty var criteria: java.util.Map[String, java.lang.Double] = new java.util.TreeMap()
  @BeanProperty var notes: String = ""
}
