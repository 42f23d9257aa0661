package bd.nexus.io.gtc

import java.io.{IOException, InputStream}

/**
 * A GTC file with its genotype calls: entry 102 is a count (int32), then a byte per locus,
 * 0 no call, 1 AA, 2 AB, 3 BB. With checkCounts, it must hold one genotype per SNP.
 */
class GtcToVcfStreamParser(in: InputStream, checkCounts: Boolean) extends GTCStreamParser(in, checkCounts) {
  val genotypes: Array[Byte] = {
    val at = entry(GtcToVcfStreamParser.Genotypes)
    val n = buf.getInt(at)
    if (checkCounts && n != entry(GTCStreamParser.NumSnps)) throw new IOException("The GTC file holds " + n + " genotypes, not one per SNP")
    Array.tabulate(n)(i => buf.get(at + 4 + i))
  }
}

object GtcToVcfStreamParser {
  val Genotypes = 102
  val NoCall = 0
  val AA = 1
  val AB = 2
  val BB = 3
}
