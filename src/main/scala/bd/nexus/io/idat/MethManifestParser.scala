package bd.nexus.io.idat

import java.io.{BufferedReader, InputStream, InputStreamReader}
import java.nio.charset.StandardCharsets.UTF_8

import scala.collection.JavaConverters._

/**
 * The platform's IdatManifest.tsv: tab-separated, a header line naming the columns Name, CHR,
 * MAPINFO, AddressA_ID, AddressB_ID (empty or 0 for Infinium II) and Color_Channel ("Red" or
 * "Grn", Infinium I only), then one line per locus; loci without a chromosome or position are
 * left out.
 */
class MethManifestParser {
  def parse(in: InputStream): java.util.List[MethLocus] = {
    val reader = new BufferedReader(new InputStreamReader(in, UTF_8))
    val lines = Iterator.continually(reader.readLine).takeWhile(_ != null).map(_.split("\t", -1))
    val header = lines.next()
    val Seq(name, chr, pos, a, b, color) =
      Seq("Name", "CHR", "MAPINFO", "AddressA_ID", "AddressB_ID", "Color_Channel").map(header.indexOf(_))
    def int(s: String) = if (s.trim.isEmpty) 0 else s.trim.toInt
    lines.filter(f => f(chr).nonEmpty && f(pos).nonEmpty)
      .map(f => MethLocus(f(name), f(chr), int(f(pos)), int(f(a)), int(f(b)), f(color) == "Red")).toList.asJava
  }
}
