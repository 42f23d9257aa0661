/*
 * Small string parsing helpers over trimmed values.
 */
package bd.common.util

object StringUtil {
  def toInt(s: String): Int = s.trim.toInt

  /** NaN for an empty or unparsable value. */
  def toDouble(s: String): Double =
    // A null input fails on trim and also yields NaN.
    try s.trim.toDouble catch { case _: NumberFormatException | _: NullPointerException => Double.NaN }

  def emptyOrNull(s: String): Boolean = s == null || s.isEmpty

  def stripQuotes(ss: Array[String]): Array[String] =
    // Quotes are removed only when both ends have one: "ab" in quotes becomes ab, and a lone quote
    // stays as is.
    ss.map(s => if (s.length >= 2 && s.startsWith("\"") && s.endsWith("\"")) s.substring(1, s.length - 1) else s)
}
