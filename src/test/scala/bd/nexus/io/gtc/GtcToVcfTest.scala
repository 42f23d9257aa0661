/*
 * Checks GTC-to-VCF conversion: the companion object builds minimal GTC bytes, and the test runs
 * them through the stream parser, a manifest and the transformer, comparing the VCF lines.
 */
package bd.nexus.io.gtc

import java.io.ByteArrayInputStream
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.charset.StandardCharsets.UTF_8

import scala.io.Source

import org.junit.Assert._
import org.junit.Test

/**
 * The bytes are the gtc magic, version 4, a table-of-contents count of 2, and two entries of a
 * short id and an int. Entry 1 holds the SNP count inline. Entry 102 holds offset 20, since 3 + 1
 * + 4 + 6 + 6 bytes come before it; the int count and one byte per genotype start there.
 */
object GtcToVcfTest {
  /**
   * GTC fields are little-endian, and each buffer is sized exactly for what is put into it.
   */
  private def le(n: Int) = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN)

  /** A version 4 GTC with the SNP count (entry 1) and the genotypes (entry 102). */
  def gtc(genotypes: Int*): Array[Byte] =
    "gtc".getBytes ++ Array[Byte](4) ++ le(4).putInt(2).array ++
      le(6).putShort(1.toShort).putInt(genotypes.size).array ++ le(6).putShort(102.toShort).putInt(20).array ++
      le(4).putInt(genotypes.size).array ++ genotypes.map(_.toByte)
}

class GtcToVcfTest {
  import GtcToVcfTest.gtc

  /**
   * rs2's AlleleA differs from Ref, and rs6 lies inside chrX's first pseudoautosomal region while
   * rs5 lies outside it.
   */
  private val manifest = Seq("Name\tChr\tMapInfo\tRef\tAlleleA\tAlleleB",
    "rs1\tchr1\t100\tA\tA\tG", "rs2\tchr1\t200\tC\tT\tC", "rs3\tchr2\t300\tG\tG\tT", "rs4\tchr2\t400\tA\tA\tC",
    "rs5\tchrX\t5000000\tA\tA\tG", "rs6\tchrX\t100000\tA\tA\tG").mkString("\n")

  /**
   * GTC genotype codes are 0 no call, 1 AA, 2 AB and 3 BB. rs1 (AB) gives 0/1. rs2 (AA) is T/T
   * against Ref C, so it gives 1/1 with ALT T. rs3 (AA) equals Ref and rs4 is uncalled, so both
   * are dropped. rs5 (BB) on a male chrX outside the PARs is written haploid as 1, while rs6 gives
   * 1/1. Only manifest chromosomes get contig lines.
   */
  @Test def calledNonReferenceGenotypesBecomeVcfRecordsHaploidOnAMalesChrXOutsideThePars(): Unit = {
    val parsed = new GtcToVcfStreamParser(new ByteArrayInputStream(gtc(2, 1, 1, 0, 3, 3)), true)
    val vcf = new GtcToVcfTransformer(parsed, new GtcToVcfManifest(new ByteArrayInputStream(manifest.getBytes(UTF_8))), true)
    val lines = Source.fromInputStream(vcf.convertToInputStream("S1"), "UTF-8").getLines.toList
    assertEquals(List("##fileformat=VCFv4.2", "##contig=<ID=chr1>", "##contig=<ID=chr2>", "##contig=<ID=chrX>",
      "##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">",
      "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1",
      "chr1\t100\trs1\tA\tG\t.\tPASS\t.\tGT\t0/1",
      "chr1\t200\trs2\tC\tT\t.\tPASS\t.\tGT\t1/1",
      "chrX\t5000000\trs5\tA\tG\t.\tPASS\t.\tGT\t1",
      "chrX\t100000\trs6\tA\tG\t.\tPASS\t.\tGT\t1/1"), lines)
  }
}
