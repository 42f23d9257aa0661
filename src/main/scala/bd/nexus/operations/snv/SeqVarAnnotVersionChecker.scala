package bd.nexus.operations.snv

import scala.util.Try

import bd.domainentities.core.NirvanaHeader

/** Checks that an annotation output suits a filter setting. */
trait SeqVarAnnotVersionChecker {
  /** Some(error message) when it does not. */
  def checkVersion(header: NirvanaHeader): Option[String]
}

/** Accepts Nirvana outputs whose supplementary-annotation version (the last part of dataVersion) is in [min, max]. */
class NirvanaAnnotVersionChecker(minVersion: Int, maxVersion: Int) extends SeqVarAnnotVersionChecker {
  def checkVersion(header: NirvanaHeader): Option[String] = {
    val dataVersion = Option(header).flatMap(h => Option(h.dataVersion))
    val version = dataVersion.flatMap(v => Try(v.split('.').last.toInt).toOption)
    if (version.exists(v => v >= minVersion && v <= maxVersion)) None
    else Some(s"Nirvana data version ${dataVersion.getOrElse("(none)")} does not suit this filter setting," +
      s" which needs annotation version $minVersion to $maxVersion")
  }
}
