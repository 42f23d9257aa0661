/*
 * Writes an OGM structural-variant VCF of four events and sets up the system's OGM sample type
 * with one classification rule, which classifies every event as VUS. It then creates a sample
 * holding the VCF as its SV data. DNASampleProcessor processes the sample, after which the test
 * checks its status, the rule name recorded on the sv data, and the events read back through
 * SvEventsCodec.readOgm, each summarised by describe.
 */
package bd.nexus.settings.sv.bionano

import java.nio.file.Files

import scala.collection.JavaConverters._

import org.junit.Assert._
import org.junit.{After, Before, Test}

import bd.dbentities.core.LPath
import bd.domainentities.core.{DNASampleData, NexusUser, Project, SampleType, StandInHost}
import bd.nexus.{DNASampleProcessor, DNATaskProcessor}
import bd.nexus.io.bionano.SvEventsCodec
import bd.nexus.io.bionano.sv.BnSvInfo
import bd.nexus.io.sv.{SvBreakEnd, SvEvent}
import legacy.bd.cgh.TestOrganism.organism

object BionanoSvProcessingTypeTest {
  /**
   * Each id,number,type triple becomes an INFO header line; for example, SVTYPE,1,String gives
   * ID=SVTYPE,Number=1,Type=String with the id as its description. An entry without exactly three
   * fields would fail the match.
   */
  private val info = Seq("SVTYPE,1,String", "END,1,Integer", "SVLEN,.,Integer", "CIPOS,2,Integer", "CIEND,2,Integer",
    "MATEID,.,String", "Type,1,String", "Present_in_%_of_BNG_control_samples,1,Float", "Self_molecule_count,1,Integer",
    "VAF,1,Float").map(_.split(",")).map { case Array(id, n, t) => s"""##INFO=<ID=$id,Number=$n,Type=$t,Description="$id">""" }

  /** A deletion, a duplication, a translocation (mate record first, numbered contig) and a filtered deletion. */
  val vcf: String = (Seq("##fileformat=VCFv4.2") ++ info ++ Seq(
    """##FILTER=<ID=LowConfidence,Description="low">""", """##FORMAT=<ID=GT,Number=1,Type=String,Description="GT">""",
    "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1",
    "chr1\t1000\t1\tN\t<DEL>\t30\tPASS\tSVTYPE=DEL;END=5000;SVLEN=-4000;CIPOS=-10,10;CIEND=-20,20;Type=deletion;" +
      "Present_in_%_of_BNG_control_samples=2.5;Self_molecule_count=12;VAF=0.5\tGT\t0/1",
    "chr2\t2000\t2\tN\t<DUP>\t.\tPASS\tSVTYPE=DUP;END=8000;SVLEN=6000;Type=duplication\tGT\t1/1",
    "5\t4000\t3_2\tN\t]chr3:3000]N\t20\tPASS\tSVTYPE=BND;MATEID=3_1;Type=translocation_interchr\tGT\t0/1",
    "chr3\t3000\t3_1\tN\tN[chr5:4000[\t20\tPASS\tSVTYPE=BND;MATEID=3_2;CIPOS=-5,5;Type=translocation_interchr\tGT\t0/1",
    "chr4\t100\t4\tN\t<DEL>\t5\tLowConfidence\tSVTYPE=DEL;END=900;SVLEN=-800;Type=deletion\tGT\t0/1"))
    .mkString("", "\n", "\n")

  /**
   * Summarises one event on one line: type, vendor type, length, quality, filters, VAF, control
   * share, molecule count, ALT and its fusions. The vendor info is cast to BnSvInfo, a null break
   * end prints as -, and an empty direction prints as null.
   */
  def describe(e: SvEvent): String = {
    val bn = e.getVendorSvInfo.asInstanceOf[BnSvInfo]
    def end(b: SvBreakEnd) = Option(b).fold("-")(b => s"${b.getChr}:${b.getPos}(${b.getStart}-${b.getEnd})${b.getDirection.orElse(null)}")
    val fusions = e.getSvFusions.asScala.map(f => end(f.getBreakEnd1) + "/" + end(f.getBreakEnd2)).mkString(" ")
    s"${e.getSvType} ${bn.getBngType} ${e.getSvLen} ${e.getQuality} ${e.getFilters.asScala.mkString(",")} ${e.getVaf} " +
      s"${bn.getPcntBng} ${bn.getMolCount} ${e.getAltAllele} $fusions"
  }
}

class BionanoSvProcessingTypeTest {
  import BionanoSvProcessingTypeTest._

  private var host: StandInHost = _

  @Before def start(): Unit = host = new StandInHost

  @After def stop(): Unit = host.stop()

  /** Processed behind the licence check, its type's rule classifies the events, though most lack the control share. */
  @Test def svFileOfTheSampleGivesStoredEventsInBreakEndOrder(): Unit = {
    val user = NexusUser.user
    val system = user.systemStore.systemData
    val typePath = LPath("sampleTypes", "OGM")
    // Organism, build and the selected rule name are set on the OGM type, alongside a VUS model
    // and a rule file under rules/all that classifies as VUS.
    system.updateAttributes(typePath, Map("organism" -> "Human", "build" -> "hg19", "selectedClassificationRule" -> "all"))
    system.updateAttributes(typePath ++ Seq("models", "VUS"), Map("name" -> "VUS"))
    system.putFile(typePath ++ Seq("rules", "all"), Files.writeString(Files.createTempFile("rule", ".txt"), "CLASSIFY(\"VUS\")\n").toFile)
    val sample = new Project(user.dataStore.subDataStore(LPath("user", "bob")), "p1").sample("s1")
    sample.create("OGM")
    val vcfFile = Files.writeString(Files.createTempFile("sv", ".vcf"), vcf)
    sample.dnaData().svData.create(vcfFile.toFile, "OGM")
    Files.delete(vcfFile)
    assertTrue(new DNASampleProcessor(sample, organism, new SampleType(system, "OGM"), user.queryClient, user.resourceStore, system,
      DNATaskProcessor.loadHPOData(user.resourceStore), null, user.remoteKb).processSingleSample())
    // The sv data's DT_NAME records the name of the rule that was applied, all.
    assertEquals((DNASampleData.PROCESSED, "all"), (sample.dnaData.getAttributeVal(DNASampleData.STATUS),
      sample.dnaData.dataStore.attributes(LPath("sv"))("DT_NAME")))
    val read = SvEventsCodec.readOgm(organism, sample.dnaData().svData.eventsStream).asScala.toList

    // Confidence intervals widen the break ends: CIPOS -10,10 around 1000 gives 990-1010, and
    // CIEND -20,20 around 5000 gives 4980-5020. Missing fields come back as NaN or null, and a
    // missing QUAL comes back as -10.0. The translocation is reported from its chr3 record
    // although its mate on contig 5 comes first, and the filtered deletion is kept.
    assertEquals(List(
      "DEL DELETION -4000 30.0 PASS 0.5 2.5 12 <DEL> chr1:1000(990-1010)RIGHT/chr1:5000(4980-5020)LEFT",
      "DUP TANDEM_DUPLICATION 6000 -10.0 PASS NaN NaN null <DUP> chr2:2000(2000-2000)LEFT/chr2:8000(8000-8000)RIGHT",
      "BND INTERCHR_TRANSLOCATION 0 20.0 PASS NaN NaN null ]chr3:3000]N chr3:3000(2995-3005)RIGHT/chr5:4000(4000-4000)LEFT",
      "DEL DELETION -800 5.0 LowConfidence NaN NaN null <DEL> chr4:100(100-100)RIGHT/chr4:900(900-900)LEFT"),
      read.map(describe))
    // The duplication's QUAL was '.', so its -10.0 is not a real quality, and hasQuality reports
    // false.
    assertFalse(read(1).hasQuality)
  }
}
