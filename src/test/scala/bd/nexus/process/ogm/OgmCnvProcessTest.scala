/*
 * Stores a small OGM copy-number VCF with a male sample, runs OgmCnvProcess with fixed call
 * thresholds, and checks what it stores: copy-number calls, AOH calls, per-record filter tags and
 * segment values. It also checks that the returned result matches the stored calls. rows renders
 * any GenomeData as sorted text for these comparisons, and a fresh host is made before each test
 * and stopped after it.
 */
package bd.nexus.process.ogm

import java.nio.file.Files

import org.junit.Assert._
import org.junit.{After, Before, Test}

import bd.collections.genome.GenomeData
import bd.dbentities.core.LPath
import bd.domainentities.core.{NexusUser, Project, Sample, StandInHost, StoredTableReader}
import bd.nexus.settings.CnCallThresholds
import legacy.bd.cgh.TestOrganism.organism

object OgmCnvProcessTest {
  /** CN 1, 2 and 5 (filtered, numbered contig) on autosomes, CN 2 on a male chrX outside PAR, one AOH region. */
  val vcf: String = Seq("##fileformat=VCFv4.2",
    """##INFO=<ID=SVTYPE,Number=1,Type=String,Description="type">""", """##INFO=<ID=END,Number=1,Type=Integer,Description="end">""",
    """##INFO=<ID=CN,Number=1,Type=Float,Description="copy number">""", """##FILTER=<ID=LowConfidence,Description="low">""",
    "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO",
    "chr1\t1000\tc1\tN\t<CNV>\t.\tPASS\tSVTYPE=CNV;END=5000;CN=1",
    "chr1\t6000\tc2\tN\t<CNV>\t.\tPASS\tSVTYPE=CNV;END=9000;CN=2",
    "2\t100\tc3\tN\t<CNV>\t.\tLowConfidence\tSVTYPE=CNV;END=900;CN=5",
    "chrX\t5000000\tc4\tN\t<CNV>\t.\tPASS\tSVTYPE=CNV;END=6000000;CN=2",
    "chr3\t100\ta1\tN\t<AOH>\t.\tPASS\tSVTYPE=AOH;END=5000").mkString("", "\n", "\n")

  /**
   * Chromosomes sort by name as plain strings, and each row becomes chrom:start-end=value from its
   * first three columns, e.g. chr1:1000-5000=-1.
   */
  def rows(gd: GenomeData): Seq[String] =
    gd.chroms.toSeq.sortBy(_._1).flatMap { case (c, t) => t.rows.map(r => s"$c:${r(0)}-${r(1)}=${r(2)}") }
}

class OgmCnvProcessTest {
  import OgmCnvProcessTest._

  private var host: StandInHost = _

  @Before def start(): Unit = host = new StandInHost

  @After def stop(): Unit = host.stop()

  @Test def copyNumbersAreCalledWithOgmThresholdsAndStoredBesideAohTagsAndSegments(): Unit = {
    val sample = new Project(NexusUser.user.dataStore.subDataStore(LPath("user", "bob")), "p1").sample("s1")
    sample.create("OGM")
    sample.updateFactors(Map(Sample.GENDER -> Sample.MALE))
    val vcfFile = Files.writeString(Files.createTempFile("cnv", ".vcf"), vcf)
    sample.dnaData().storeFile(vcfFile.toFile, _ => ())
    Files.delete(vcfFile)
    val thresholds = CnCallThresholds(4.5, 2.25, 1.75, 0.5, 1.3, 3.0, 0.2)
    // Both input genome data are empty, so every call comes from the stored VCF.
    val result = new OgmCnvProcess(thresholds).run((GenomeData.empty, GenomeData.empty), sample, organism)
    val dna = sample.dnaData()

    // CN 1 gives -1, and CN 2 on chr1 gives no call. CN 5 on contig 2 gives 2, named chr2, despite
    // its LowConfidence filter. CN 2 on male chrX gives 1.
    assertEquals(Seq("chr1:1000-5000=-1", "chr2:100-900=2", "chrX:5000000-6000000=1"), rows(dna.calls.get))
    assertEquals(Seq("chr3:100-5000=1"), rows(dna.snpCall.get))
    // Every record gets a filter tag, including the AOH record and the chr1 record that produced
    // no call.
    assertEquals(Seq("chr1:1000-5000=PASS", "chr1:6000-9000=PASS", "chr2:100-900=LowConfidence",
      "chr3:100-5000=PASS", "chrX:5000000-6000000=PASS"), rows(StoredTableReader(dna, "FILTER_TAGS").get))
    // Segments hold log2 of CN over the expected copies: log2(1/2) = -1, log2(5/2) ≈ 1.3219281,
    // and for male chrX log2(2/1) = 1.
    assertEquals(Seq("chr1:1000-5000=-1.0", "chr1:6000-9000=0.0", "chr2:100-900=1.3219281", "chrX:5000000-6000000=1.0"),
      rows(StoredTableReader(dna, "SEGMENTS").get))
    // The returned result carries the same calls and AOH calls as those stored on the sample.
    assertEquals((rows(dna.calls.get), rows(dna.snpCall.get)), (rows(result.cnGenomeData.get), rows(result.snpGenomeData.get)))
  }
}
