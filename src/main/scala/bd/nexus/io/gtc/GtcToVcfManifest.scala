package bd.nexus.io.gtc

import java.io.{BufferedReader, InputStream, InputStreamReader}
import java.nio.charset.StandardCharsets.UTF_8

/** A <PLATFORM>_VCFManifest.tsv: tab-separated, a header line, columns Name, Chr, MapInfo, Ref, AlleleA, AlleleB, a row per GTC locus in GTC order. */
class GtcToVcfManifest(in: InputStream) {
  val loci: IndexedSeq[GtcToVcfManifest.Locus] = {
    val reader = new BufferedReader(new InputStreamReader(in, UTF_8))
    val lines = Iterator.continually(reader.readLine).takeWhile(_ != null).map(_.split("\t", -1))
    val header = lines.next()
    val Seq(name, chr, pos, ref, a, b) = Seq("Name", "Chr", "MapInfo", "Ref", "AlleleA", "AlleleB").map(header.indexOf(_))
    lines.map(f => GtcToVcfManifest.Locus(f(name), f(chr), f(pos).trim.toInt, f(ref), f(a), f(b))).toIndexedSeq
  }
}

object GtcToVcfManifest {
  case class Locus(name: String, chr: String, pos: Int, ref: String, alleleA: String, alleleB: String)
}
