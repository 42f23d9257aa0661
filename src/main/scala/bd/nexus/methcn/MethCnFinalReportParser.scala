package bd.nexus.methcn

import bd.common.io.Streamable

/**
 * One sample's methylation Final Report as IlluminaMethylationSplitter writes it: tab-separated,
 * a header line naming the columns TargetID, CHR, MAPINFO, Signal_A and Signal_B, then one line
 * per locus; loci without a chromosome or position are left out, an empty signal is NaN.
 */
class MethCnFinalReportParser {
  def parseRawProbes(s: Streamable): MethCnProbesByChrom = {
    val reader = s.reader()
    try {
      val lines = Iterator.continually(reader.readLine).takeWhile(_ != null).map(_.split("\t", -1))
      val header = lines.next()
      val Seq(name, chr, pos, a, b) = Seq("TargetID", "CHR", "MAPINFO", "Signal_A", "Signal_B").map(header.indexOf(_))
      def signal(s: String) = if (s.trim.isEmpty) Double.NaN else s.trim.toDouble
      val probes = new MethCnProbesByChrom
      lines.filter(f => f(chr).nonEmpty && f(pos).nonEmpty)
        .foreach(f => probes.add(f(chr), f(name), f(pos).trim.toInt, signal(f(a)) + signal(f(b))))
      probes
    } finally reader.close()
  }
}
