/*
 * Each test stores a DNA processing type as the sample's processing settings, lets
 * DNAProcessingTypes resolve it from the sample, runs its defined process on synthetic data and
 * checks the stored and returned calls. The sample helper creates the sample, sets its data type
 * and platform attributes, and copies the serialised settings into its data store. gd builds
 * float-valued GenomeData from tuples, probes makes seeded, noisy log ratios with known gains, and
 * rows flattens results to tuples in the organism's chromosome order. The last test instead saves,
 * describes and reads back named settings through SNVProcessingTypes.
 */
package bd.nexus.settings.io

import java.nio.file.Files

import scala.util.Random

import org.junit.Assert._
import org.junit.{After, Before, Test}

import bd.collections.genome.{GenomeData, GenomeDataBuilder}
import bd.collections.tbl.Tuple
import bd.dbentities.core.LPath
import bd.domainentities.core._
import bd.nexus.datatype.ArrayFileProcessingTest
import bd.nexus.process.affycychp.AffyCYCHPDNAProcessType
import bd.nexus.operations.snv.VariantFilterOperation
import bd.nexus.settings.{AffyCytoScanXONProcessingType, AffyOncoScanV3ProcessingType, SNVProcessingTypes, StepAdapterBuilder, VCFProcessingType}
import bd.nexus.settings.seqvar.variantfilter.optype.VcfFilterLabelOperationType
import bd.nexus.settings.bam.OgmBamMsrDNAProcessingType
import bd.nexus.settings.custom.CustomCNSegmentProcessingType
import bd.nexus.settings.illumina.IlluminaProcessingType
import legacy.bd.cgh.ChromosomeRegion
import legacy.bd.cgh.model.Gender
import legacy.bd.nexcommon.settings.ProcessingType
import legacy.bd.util.CompletionException

/** Each job runs the type that the sample's stored DNA processing settings name, on made-up data. */
class DNAProcessingTypesTest {
  private var host: StandInHost = _

  @Before def start(): Unit = host = new StandInHost

  @After def stop(): Unit = host.stop()

  private def organism = SimpleOrganismInfo.getOrganismInfo("Human", "hg19", false)

  /** A new sample of that file type holding the settings. */
  private def sample(name: String, dataType: String, settings: ProcessingType): Sample = {
    val s = new Project(NexusUser.user.dataStore.subDataStore(LPath("user", "bob")), "p1").sample(name)
    s.create("Blood")
    s.dnaData.updateAttributes(Map(DNASampleData.DATATYPE -> dataType, DNASampleData.ORG -> "Human",
      DNASampleData.BUILD -> "hg19", DNASampleData.MANUFACTURER -> "M", DNASampleData.PLATFORM -> "P"))
    // The settings are serialised to a temporary file, copied into the sample's store under
    // PROCESSING_SETTINGS, and the temporary file is then removed.
    val file = ProcTypesStore.storeToTempFile(settings)
    s.dnaData.dataStore.putFile(LPath(DNASampleData.PROCESSING_SETTINGS), file)
    file.delete()
    s
  }

  private def gd(rows: (String, Int, Int, Double)*): GenomeData = {
    val b = GenomeDataBuilder.floatValuesBuilder
    rows.foreach { case (c, s, e, v) => b.add(c, Tuple(s, e, v)) }
    b.extract()
  }

  /**
   * Chromosomes sort by the organism's index, so chr2 comes before chr10, and the value column is
   * read as an integer call state.
   */
  private def rows(g: GenomeData) = g.chroms.toSeq.sortBy(c => organism.getChromosomeIndex(c._1))
    .flatMap { case (c, t) => t.rows.map(r => (c, r.i(0), r.i(1), r.i(2))) }

  /** n probes step bp apart on chr1-22 and chrX (200 over 50 Mb): chr1 gains at probes 80-119, chr3 as a whole, chr2's probe i at 80-119 is chr2(i) (bounds fall midway between probes). */
  private def probes(n: Int = 200, step: Int = 250000, chr2: Int => Double = _ => 0): GenomeData = {
    // A fixed seed keeps the 0.05-scaled Gaussian noise, and so the calls, the same on every run.
    val random = new Random(5)
    // chrY is left out. Probe i spans i*step+1 to i*step+60, so at the default step probe 80
    // covers 20000001-20000060.
    gd((for (c <- organism.chromosomeNames.filter(_ != "chrY"); i <- 0 until n) yield {
      val level = if (c == "chr3" || (c == "chr1" && i >= 80 && i < 120)) 0.35 else if (c == "chr2" && i >= 80 && i < 120) chr2(i) else 0
      (c, i * step + 1, i * step + 60, level + 0.05 * random.nextGaussian)
    }): _*)
  }

  @Test def d1SegmentAndCallDetectsTheGenderAndCallsTheAneusomy(): Unit = {
    val settings = new IlluminaProcessingType(Nil)
    settings.getStepAdapter("Analysis").setOperationType("FASST3 Segmentation")
    settings.getStepAdapter("Aneusomy").setOperationType("ANEUSOMY_WHOLE_CHR_ONLY")
    val s = sample("d1", "Illumina Final Report", settings)

    val pt = DNAProcessingTypes.getDNAProcessingType(s).get
    assertEquals(("Illumina", "FASST3 Segmentation", "ANEUSOMY_WHOLE_CHR_ONLY"), (pt.getName,
      pt.getStepAdapter("Analysis").getSelectedOperationType.getName, pt.getStepAdapter("Aneusomy").getSelectedOperationType.getName))
    val result = pt.getDefinedProcess(s).run((probes(), GenomeData.empty), s, organism)

    val dna = s.dnaData
    assertEquals((Some(Gender.Female), Sample.FEMALE), (s.gender, dna.getAttributeVal(DNASampleData.ESTIMATED_GENDER)))
    // Bounds fall midway between neighbouring probes: probe 79 ends at 19750060 and probe 80
    // starts at 20000001, giving 19875031. Likewise the end is 29875030, after probe 119, and chr3
    // runs from 1 to the end of probe 199, 49750060.
    assertEquals(Seq(("chr1", 19875031, 29875030, 1), ("chr3", 1, 49750060, 1)), rows(result.cnGenomeData.get))
    assertEquals(None, result.snpGenomeData)
    assertTrue(Seq(DNASampleData.PROBES, "SEGMENTS", "CALLS").forall(k => dna.dataStore.exists(LPath(k))))
    assertFalse(dna.getAttributeVal(DNASampleData.QUALITY).isEmpty)
    // The whole-chromosome aneusomy result is a map keyed by chromosome. chr3, raised throughout,
    // is called 1, while flat chr2 is called 0.
    val aneusomy = dna.retrieveIData("ANEUSOMY_CALLS").natural.asInstanceOf[Map[String, Map[String, Map[String, Any]]]]("whole")
    assertEquals((1, 0), (aneusomy("chr3")("call"), aneusomy("chr2")("call")))
  }

  @Test def d1Fasst2MakesNoCallOfBlocksBelowTheMinProbeCount(): Unit = {
    val settings = new IlluminaProcessingType(Nil)
    settings.getStepAdapter("Analysis").setOperationType("FASST2 Segmentation")
    val s = sample("sparse", "Illumina Final Report", settings)
    // 2 Mb apart, wider than the 1000 kb spacing: each probe alone, below the 3 probes a segment needs
    val result = DNAProcessingTypes.getDNAProcessingType(s).get.getDefinedProcess(s).run((probes(20, 2000000), GenomeData.empty), s, organism)
    // With only 20 probes per chromosome, chr1's gain at probes 80-119 never occurs, and even
    // chr3, raised at every probe, gets no call.
    assertEquals(Nil, rows(result.cnGenomeData.get))
  }

  @Test def d1SnpFasst3EndsTheAohWhereTheSnpsTurnHeterozygous(): Unit = {
    val s = sample("aoh", "Illumina Final Report", new IlluminaProcessingType(Nil))
    // every other SNP heterozygous, none at chr5 probes 60-139 (15-35 Mb)
    val bafs = gd((for (c <- organism.chromosomeNames.filter(_ != "chrY"); i <- 0 until 200) yield
      (c, i * 250000 + 1, i * 250000 + 60, if (i % 2 == 0 && (c != "chr5" || i < 60 || i >= 140)) 0.5 else (i / 2 % 2).toDouble)): _*)
    // In these BAFs, even probes are 0.5 outside chr5 probes 60-139, and all the others alternate
    // 0 and 1 by i/2 % 2. Probe 58 is still heterozygous and probe 59 homozygous, so the AOH
    // starts midway between them at 14625031. It ends after probe 139, midway to heterozygous
    // probe 140, at 34875030.
    val result = DNAProcessingTypes.getDNAProcessingType(s).get.getDefinedProcess(s).run((probes(), bafs), s, organism)
    // from the hom SNP before the block (bounds midway between probes) to the block end
    assertEquals(Seq(("chr5", 14625031, 34875030, 1)), rows(result.snpGenomeData.get))
  }

  @Test def d2CallImportStoresTheReadCalls(): Unit = {
    val tuscan = sample("tuscan", "Affymetrix OSCHP", new AffyOncoScanV3ProcessingType)
    tuscan.updateFactors(Map(Sample.GENDER -> Sample.FEMALE))
    for ((suffix, text) <- Seq("-oschp-AscatCN" -> ("Chromosome\tStartPosition\tStopPosition\tTotalCN\tMedianLog2Ratio\n" +
      "1\t1000\t5000000\t2\t0.0\n2\t1000\t3000000\t3\t0.3\n3\t1000\t2000000\t5\t0.7\n4\t1000\t900000\t1\t-0.5\n25\t1\t900\t1\t-1\n"),
      "-oschp-LOH" -> "Chromosome\tStartPosition\tStopPosition\tLOH\n5\t1000\t9000000\t1\n6\t1\t10\t0\n")) {
      val f = Files.createTempDirectory("raw").resolve("raw" + suffix + ".txt")
      Files.writeString(f, text)
      tuscan.dnaData.storeFile(f.toFile, _ => ())
    }
    val tr = DNAProcessingTypes.getDNAProcessingType(tuscan).get.getDefinedProcess(tuscan).run((probes(), GenomeData.empty), tuscan, organism)
    // TotalCN 2 gives no call, 3 gives 1, 5 gives 2 and 1 gives -1, while the chromosome 25 row
    // does not appear.
    assertEquals(Seq(("chr2", 1000, 3000000, 1), ("chr3", 1000, 2000000, 2), ("chr4", 1000, 900000, -1)), rows(tr.cnGenomeData.get))
    // Of the two LOH rows, only the one with LOH 1 on chromosome 5 is kept.
    assertEquals(Seq(("chr5", 1000, 9000000, 1)), rows(tr.snpGenomeData.get))

    // Sets the global organism that regions built without one fall back on, before the CYCHP
    // steps.
    ChromosomeRegion.setOrganism(organism)
    val chp = Files.createTempDirectory("chp").resolve("s.cychp")
    val cols = Seq(("Chromosome", 1, 1), ("StartPosition", 5, 4), ("StopPosition", 5, 4), ("State", 6, 4))
    // Each table holds one row on chromosome index 1 or 2 and one on index 24, which the results
    // name chrX.
    Files.write(chp, ArrayFileProcessingTest.agcc(("CN", cols, Seq(Seq[Any](1, 1000, 2000000, 3f), Seq[Any](24, 100000, 5000000, 2f))),
      ("LOH", cols, Seq(Seq[Any](2, 1000, 900000, 1f), Seq[Any](24, 100000, 5000000, 1f)))))
    val cychp = sample("cychp", "Affymetrix CYCHP", new AffyCYCHPDNAProcessType)
    cychp.updateFactors(Map(Sample.GENDER -> Sample.MALE))
    cychp.dnaData.storeFile(chp.toFile, _ => ())
    val yr = DNAProcessingTypes.getDNAProcessingType(cychp).get.getDefinedProcess(cychp).run((probes(), GenomeData.empty), cychp, organism)
    // the male chrX segment is called outside the pseudo-autosomal region only
    assertEquals(Seq(("chr1", 1000, 2000000, 1), ("chrX", 2699521, 5000000, 1)), rows(yr.cnGenomeData.get))
    // Only the chr2 LOH row comes back; the male chrX LOH row does not.
    assertEquals(Seq(("chr2", 1000, 900000, 1)), rows(yr.snpGenomeData.get))

    val custom = sample("custom", "Custom", new CustomCNSegmentProcessingType)
    val segments = gd(("chr1", 1, 1000000, 1.0), ("chr2", 1, 1000000, -1.0), ("chr3", 1, 1000000, 0.0), ("chr4", 1, 1000000, Double.NaN))
    val cr = DNAProcessingTypes.getDNAProcessingType(custom).get.getDefinedProcess(custom).run((segments, GenomeData.empty), custom, organism)
    // Segment values 1.0 and -1.0 map to calls 2 and -2, and the 0.0 and NaN segments on chr3 and
    // chr4 give no call.
    assertEquals(Seq(("chr1", 1, 1000000, 2), ("chr2", 1, 1000000, -2)), rows(cr.cnGenomeData.get))
    assertEquals(None, cr.snpGenomeData)
  }

  @Test def d4OgmBamScoresEachCallByItsProbesInTheCallsDirection(): Unit = {
    val s = sample("ogm", OgmBamMsrDNAProcessingType.NAME, new OgmBamMsrDNAProcessingType)
    // on chr2 every third probe lies far up and the others a little down: an amplification over a negative median
    val result = DNAProcessingTypes.getDNAProcessingType(s).get.getDefinedProcess(s).run((probes(chr2 = i => if (i % 3 == 0) 2 else -0.15), GenomeData.empty), s, organism)
    // chr2's region is called 2, while chr1 and chr3, raised by 0.35, are called 1.
    assertEquals(Seq(("chr1", 1), ("chr2", 2), ("chr3", 1)), rows(result.cnGenomeData.get).map(r => (r._1, r._4)))
    val scores = StoredTableReader(s.dnaData, "CN_CONFIDENCE_SCORES").get.chroms.toMap
    // Scores round to 1 for chr1 and chr3 but to 0 for chr2, where 13 of the 40 probes (i
    // divisible by 3 in 80-119) sit at 2 and the other 27 sit at -0.15.
    assertEquals(Seq(1L, 0L, 1L), Seq("chr1", "chr2", "chr3").map(c => math.round(scores(c).rows.head.f(2))))
  }

  @Test def d3CytoScanXonReportsThatItsCallsCannotBeRead(): Unit = {
    val s = sample("xon", "Affymetrix CytoScan XON", new AffyCytoScanXONProcessingType)
    try {
      // Resolving the defined process is enough to raise the exception; reaching fail() means
      // nothing was thrown.
      DNAProcessingTypes.getDNAProcessingType(s).get.getDefinedProcess(s)
      fail()
    } catch { case e: CompletionException => assertEquals("Reading of CytoScanXON calls not implemented yet", e.getMessage) }
  }

  @Test def savedSettingsComeBackRestoredWithTheirDescription(): Unit = {
    val store = new SNVProcessingTypes(NexusUser.user.systemStore.systemData, NexusUser.user.resourceStore)
    val pt = new VCFProcessingType
    pt.getStepAdapter("Vcf Filter Label").setOperationType(VcfFilterLabelOperationType.EXCLUSION_TYPE_NAME)
    // Read depth 30 is set on the common filter parameters and the QC parameter is deselected;
    // read back, these appear as readDepth Some(30) and quality None.
    val filter = pt.getStepAdapter(StepAdapterBuilder.SNV_FILTER_STEP).getCommonParamValues
    filter.setValue(VariantFilterOperation.readDepthParam, 30)
    filter.getByName(VariantFilterOperation.qcParam).setSelected(false)
    store.saveNamedProcessingType("Human", "hg19", "VCF", "deep", pt)
    store.setNamedTypeDescription("Human", "hg19", "VCF", "deep", "depth from 30")
    // Saved settings are looked up by the joined org/build/type path and their name.
    val read = store.getSavedProcessingType("Human/hg19/VCF", "deep")
    val op = read.getStepAdapter(StepAdapterBuilder.SNV_FILTER_STEP).getOperation().asInstanceOf[VariantFilterOperation]
    // The listing holds the default entry beside the saved one.
    assertEquals((Seq("Default VCF", "deep"), "deep", Some(30), None, VcfFilterLabelOperationType.EXCLUSION_TYPE_NAME, "depth from 30"),
      (store.listProcessingTypes("Human", "hg19", "VCF").toSeq, read.getId, op.readDepth, op.quality,
        read.getStepAdapter("Vcf Filter Label").getSelectedOperationType.getName, store.getNamedTypeDescription("Human/hg19/VCF", "deep")))
    // a custom data type's settings lie under org/build/Custom/type
    store.saveNamedProcessingType("Human", "hg19", "MyVcf", "mine", pt)
    assertEquals("mine", store.getSavedProcessingType("Human/hg19/Custom/MyVcf", "mine").getId)
  }
}
