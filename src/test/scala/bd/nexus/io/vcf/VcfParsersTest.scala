package bd.nexus.io.vcf

import java.io.ByteArrayInputStream
import java.util.Properties

import scala.collection.JavaConverters._

import bd.dbentities.io.iae.gson.{IAEExclusionStrategy, IAEPosition}
import bd.nexus.io.vcf.custom.{InfoFieldParameter, InfoFieldParserFactory}
import bd.nexus.operations.snv.{NirvanaAnnotVersionChecker, VariantFilterOperation, VcfFilterLabelExclusionOperation}
import legacy.bd.cgh.TestOrganism
import org.junit.Assert._
import org.junit.Test

class VcfParsersTest {
  private val records =
    """chr17	7577550	.	C	T	60	PASS	CSQ=T|missense_variant|TP53|NM_000546.5|0.2|;SCORE=2.5	GT:DP:AD	0/1:40:20,20
      |chr17	7577560	.	C	G,CA	.	.	CSQ=G|missense_variant|TP53|NM_000546.5||0.001,CA|intron_variant|TP53|NM_000546.5||;SCORE=1,2;SOM	GT	1/2
      |chr17	7577700	.	AC	A	30	LowQ	.	GT	0/1
      |chr17	7577710	.	CAG	TAC	30	q10	.	GT	0/1
      |""".stripMargin
  private val vcf =
    """##fileformat=VCFv4.2
      |##INFO=<ID=CSQ,Number=.,Type=String,Description="Consequence annotations from Ensembl VEP. Format: Allele|Consequence|SYMBOL|Feature|AF|gnomADg_AF">
      |##INFO=<ID=SCORE,Number=A,Type=Float,Description="score">
      |##INFO=<ID=SOM,Number=0,Type=Flag,Description="somatic">
      |##FORMAT=<ID=GT,Number=1,Type=String,Description="Genotype">
      |##FORMAT=<ID=DP,Number=1,Type=Integer,Description="Depth">
      |##FORMAT=<ID=AD,Number=R,Type=Integer,Description="Allele depths">
      |#CHROM	POS	ID	REF	ALT	QUAL	FILTER	INFO	FORMAT	S1
      |""".stripMargin + records
  private val excludeLowQ = new VcfFilterLabelExclusionOperation(Set(" LowQ", ""))

  private def read(parser: VcfCoreParser): Seq[IAEPosition] = {
    val in = new ByteArrayInputStream(vcf.getBytes("UTF-8"))
    try parser.beginPositions(in, excludeLowQ, IAEExclusionStrategy.newDefaultExclusionStrategy).asScala.toList
    finally parser.close()
  }

  private def variants(positions: Seq[IAEPosition]) = positions.flatMap(_.getVariants.asScala)
    .map(v => (v.getBegin, v.getEnd, v.getVariantType, v.getDistinctConsequences.asScala.toList))

  @Test def standardParserReadsRecordsWithVepAnnotationsForTheFrequencyFilters(): Unit = {
    val parser = new VcfCoreParserStandard42
    parser.addInfoParser(VcfInfoParser.Type.bestParserFor(new htsjdk.variant.vcf.VCFIteratorBuilder()
      .open(new ByteArrayInputStream(vcf.getBytes("UTF-8"))).getHeader).newParser())
    val positions = read(parser)
    assertEquals(List(7577550, 7577560, 7577710), positions.map(_.getPosition))
    assertEquals(List((7577550, 7577550, "SNV", List("missense_variant")), (7577560, 7577560, "SNV", List("missense_variant")),
      (7577561, 7577560, "insertion", List("intron_variant")), (7577710, 7577712, "MNV", Nil)), variants(positions))
    val first = positions.head
    assertEquals((60.0, 40, List(20, 20), false), (first.getQuality, first.getSample.getTotalDepth,
      first.getSample.getAlleleDepths.asScala.toList, positions(1).hasQuality))

    val filter = VariantFilterOperation(Some(1.0), None, None, Some(false), None,
      Map("1000 Genomes frequency (%)" -> Some(1.0), "gnomAD genome frequency (%)" -> Some(0.05), "EVS frequency (%)" -> None), None)
    assertEquals(List(false, false, true, true), positions.flatMap(_.getVariants.asScala).map(filter.freqFilters))
    assertEquals(Map("gnomAD genome frequency (%)" -> 0.05), filter.gnomadFreqs)
  }

  @Test def nirvanaCommandAnnotatesAndCustomInfoFieldsAreAdded(): Unit = {
    val java = System.getProperty("java.home") + "/bin/java"
    val commands = new Properties
    commands.setProperty("nirvana.command.hg19", s"$java stubs/NirvanaStandIn.java stubs/nirvana/annotations.tsv {input}")
    NirvanaCommandProvider.getInstance.setCommands(commands)
    val parser = VcfCoreParser.Type.NIRVANA_COMMAND.newParser(TestOrganism.organism).asInstanceOf[VcfCmdCoreParser]
    parser.addInfoParser(InfoFieldParserFactory.getInfoParser(InfoFieldParameter("SCORE", "score", "Float")))
    parser.addInfoParser(InfoFieldParserFactory.getInfoParser(InfoFieldParameter("SOM", "somatic", "Flag")))
    val positions = read(parser)
    assertEquals(List((7577550, 7577550, "SNV", List("missense_variant")), (7577560, 7577560, "SNV", List("missense_variant")),
      (7577561, 7577560, "insertion", List("missense_variant")), (7577710, 7577712, "MNV", List("intron_variant"))), variants(positions))
    assertEquals(List(Map("score" -> 2.5, "somatic" -> false), Map("score" -> 1.0, "somatic" -> true),
      Map("score" -> 2.0, "somatic" -> true), Map("somatic" -> false)),
      positions.flatMap(_.getVariants.asScala).map(_.getCustomFields.asScala.toMap))
    assertEquals(List(None, Some("Nirvana data version 91.26.45 does not suit this filter setting, which needs annotation version 46 to 46")),
      List(new NirvanaAnnotVersionChecker(0, 45), new NirvanaAnnotVersionChecker(46, 46)).map(_.checkVersion(parser.getNirvanaHeader)))

    commands.setProperty("nirvana.command", s"$java stubs/NirvanaStandIn.java stubs/nirvana/missing.tsv {input}")
    commands.remove("nirvana.command.hg19")
    NirvanaCommandProvider.getInstance.setCommands(commands)
    try {
      read(new VcfCmdCoreParser(TestOrganism.organism))
      fail()
    } catch {
      case e: VcfCmdCoreParser.SubprocessException =>
        assertEquals(1, e.getExitCode)
        assertTrue(e.getMessage, e.getMessage.contains("missing.tsv"))
    }
  }
}
