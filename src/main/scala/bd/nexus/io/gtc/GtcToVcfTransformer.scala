package bd.nexus.io.gtc

import java.io.{ByteArrayInputStream, IOException, InputStream, SequenceInputStream}
import java.nio.charset.StandardCharsets.UTF_8

import scala.collection.JavaConverters._

/**
 * The GTC genotypes as a VCF 4.2 of one sample: a record per called locus whose genotype is not
 * homozygous for the manifest's reference allele; REF and ALT from the manifest. A male's chrX
 * outside the PARs and his chrY have haploid homozygous calls.
 */
class GtcToVcfTransformer(parsed: GtcToVcfStreamParser, manifest: GtcToVcfManifest, isMale: Boolean) {
  import GtcToVcfStreamParser._

  private val loci = manifest.loci
  if (loci.size != parsed.genotypes.length)
    throw new IOException("The VCF manifest has " + loci.size + " loci, the GTC file " + parsed.genotypes.length)

  def convertToInputStream(sampleName: String): InputStream = {
    val header = Iterator("##fileformat=VCFv4.2") ++ loci.map(_.chr).distinct.map("##contig=<ID=" + _ + ">") ++
      Iterator("##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">",
        Seq("#CHROM", "POS", "ID", "REF", "ALT", "QUAL", "FILTER", "INFO", "FORMAT", sampleName).mkString("\t"))
    val records = loci.iterator.zip(parsed.genotypes.iterator).flatMap { case (l, g) => record(l, g) }
    new SequenceInputStream((header ++ records).map(line => new ByteArrayInputStream((line + "\n").getBytes(UTF_8)): InputStream).asJavaEnumeration)
  }

  private def record(l: GtcToVcfManifest.Locus, genotype: Byte): Option[String] = {
    val alleles = genotype match {
      case AA => Seq(l.alleleA, l.alleleA)
      case AB => Seq(l.alleleA, l.alleleB)
      case BB => Seq(l.alleleB, l.alleleB)
      case _ => Nil
    }
    val alts = alleles.filter(_ != l.ref).distinct
    if (alts.isEmpty) None
    else {
      val gt = alleles.map(a => alts.indexOf(a) + 1).sorted
      val ploidy = if (haploid(l) && gt.distinct.size == 1) gt.take(1) else gt
      Some(Seq(l.chr, l.pos, l.name, l.ref, alts.mkString(","), ".", "PASS", ".", "GT", ploidy.mkString("/")).mkString("\t"))
    }
  }

  private def haploid(l: GtcToVcfManifest.Locus): Boolean = isMale && (l.chr.stripPrefix("chr") match {
    case "Y" => true
    // PAR1 and PAR2 of chrX in GRCh37 (hg19)
    case "X" => !(60001 <= l.pos && l.pos <= 2699520 || 154931044 <= l.pos && l.pos <= 155260560)
    case _ => false
  })
}
