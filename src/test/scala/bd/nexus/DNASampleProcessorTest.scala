/*
 * Runs two samples of one project through DNASampleProcessor.processSingleSample on a StandInHost,
 * starting from a generated tab-separated probe report and ending with the stored calls and
 * classification tables. The test first writes a sample type into the system store, with two
 * models and a classification rule file. It then builds the report and repeats the same setup for
 * each sample: create, factors, attributes, file, processing type, settings, processor. The
 * samples are processed in order, s1 before s2, so s2's rule runs after s1's results are stored,
 * and its similar-case count finds s1. Each test gets a fresh host and sets the organism on
 * ChromosomeRegion.
 */
package bd.nexus

import java.nio.file.Files

import scala.util.Random

import bd.dbentities.core.LPath
import bd.domainentities.core._
import bd.nexus.datatype.{FileProcessingTypes, IlluminaFileType}
import bd.nexus.settings.io.ProcTypesStore
import bd.nexus.settings.illumina.IlluminaProcessingType
import legacy.bd.cgh.ChromosomeRegion
import org.junit.Assert._
import org.junit.{After, Before, Test}

/**
 * B3: a sample behind the licence check processed from its Illumina Final Report through file
 * processing, segment-and-call and the sample type's classification rule, on the host stand-in; a
 * second sample's rule counts the first as a similar case.
 */
class DNASampleProcessorTest {
  private var host: StandInHost = _
  private def organism = SimpleOrganismInfo.getOrganismInfo("Human", "hg19", false)

  @Before def start(): Unit = {
    host = new StandInHost
    ChromosomeRegion.setOrganism(organism)
  }

  @After def stop(): Unit = host.stop()

  @Test def processesAFinalReportAndClassifiesItsCallsByTheSampleTypesRule(): Unit = {
    val user = NexusUser.user
    val system = user.systemStore.systemData
    val typePath = LPath("sampleTypes", "Cyto")
    // selectedClassificationRule names the rule file put under rules/bySize below, and the test
    // later expects ARRAY_DT_NAME to read bySize.
    system.updateAttributes(typePath, Map("organism" -> "Human", "build" -> "hg19", "manufacturer" -> "Illumina",
      "platform" -> "CytoSNP", "testType" -> "Constitutional", "selectedClassificationRule" -> "bySize"))
    // Both labels that the rule's CLASSIFY calls name, Pathogenic and VUS, are registered as
    // models under the type.
    Seq("Pathogenic", "VUS").foreach(m => system.updateAttributes(typePath ++ Seq("models", m), Map("name" -> m)))
    val rule = Files.createTempFile("rule", ".txt")
    // The rule checks in order: a knowledge-base classification wins; otherwise a gain of at least
    // 20,000,000 bp is Pathogenic, with a text of its evidence score and similar-case count;
    // anything else is VUS. chr13's gain spans the whole 50 Mb and so takes the size branch,
    // giving the texts asserted at the end.
    Files.writeString(rule, "if (KB_CLASSIFICATIONS.nonEmpty) CLASSIFY(KB_CLASSIFICATIONS.head) else if ((EVENT_TYPE IS Gain) && LENGTH >= 20000000) CLASSIFY(\"Pathogenic\", \"evidence \" + EVIDENCE_SCORE + \" similar \" + SIMILAR_CASES(\"Pathogenic\")) else CLASSIFY(\"VUS\")\n")
    system.putFile(typePath ++ Seq("rules", "bySize"), rule.toFile)

    // probes 250 kb apart over the first 50 Mb of chr1-22 and chrX: chr1 gains at 20-30 Mb, chr13 (BRCA2) as a whole
    val random = new Random(5)
    // 200 probes per chromosome at 250,000 bp spacing run from position 1 to 49,750,001, with chrY
    // left out. The gain level applies to all of chr13 and to chr1 probes 80-119, which lie at
    // 20,000,001-29,750,001.
    val lines = for (c <- organism.chromosomeNames.filter(_ != "chrY"); i <- 0 until 200) yield {
      val level = if (c == "chr13" || (c == "chr1" && i >= 80 && i < 120)) 0.35 else 0
      // The columns follow the header written below: name, chromosome without its chr prefix,
      // 1-based position, Log R Ratio and a constant B allele frequency of 0.5. The Log R Ratio
      // carries Gaussian noise with standard deviation 0.05, and the seeded Random makes that
      // noise identical on every run.
      s"rs$c-$i\t${c.stripPrefix("chr")}\t${i * 250000 + 1}\t${level + 0.05 * random.nextGaussian}\t0.5"
    }
    val report = Files.createTempDirectory("report").resolve("report.txt")
    // The header goes first, and every line, the last included, ends in a newline.
    Files.writeString(report, ("SNP Name\tChr\tPosition\tLog R Ratio\tB Allele Freq" +: lines).mkString("", "\n", "\n"))

    // s1, then s2 whose chr13 gain overlaps s1's Pathogenic one: SIMILAR_CASES counts s1
    val Seq(dna, dna2) = Seq("s1", "s2").map { name =>
      val s = new Project(user.dataStore.subDataStore(LPath("user", "bob")), "p1").sample(name)
      s.create("Cyto")
      s.updateFactors(Map(Sample.PHENOTYPES -> "HP:0003002|2"))
      s.dnaData.updateAttributes(Map(DNASampleData.DATATYPE -> IlluminaFileType.NAME, DNASampleData.ORG -> "Human",
        DNASampleData.BUILD -> "hg19", DNASampleData.MANUFACTURER -> "Illumina", DNASampleData.PLATFORM -> "CytoSNP"))
      s.dnaData.storeFile(report.toFile, _ => ())
      FileProcessingTypes.storeFileProcessingType(s, new IlluminaFileType)
      // The settings of an IlluminaProcessingType built from an empty list are written to a temp
      // file and put under the sample's PROCESSING_SETTINGS path.
      val settings = ProcTypesStore.storeToTempFile(new IlluminaProcessingType(Nil))
      s.dnaData.dataStore.putFile(LPath(DNASampleData.PROCESSING_SETTINGS), settings)

      val processor = new DNASampleProcessor(s, organism, new SampleType(system, "Cyto"), user.queryClient, user.resourceStore,
        system, DNATaskProcessor.loadHPOData(user.resourceStore), null, user.remoteKb)
      // A false result fails the test before the map can go on to the second sample.
      assertTrue(processor.processSingleSample())
      s.dnaData
    }

    // A finished sample reads PROCESSED, has ONCE_PROCESSED set to YES and has an empty status
    // message.
    assertEquals((DNASampleData.PROCESSED, DNASampleData.YES, ""), (dna.getAttributeVal(DNASampleData.STATUS),
      dna.getAttributeVal(DNASampleData.ONCE_PROCESSED), dna.getAttributeVal(DNASampleData.STATUS_MSG)))
    assertTrue(dna.getAttributeVal(DNASampleData.ARRAY_PROC_VERSION).startsWith("7.2"))
    assertEquals("0.0", dna.getAttributeVal(DNASampleData.FP_PRCNT_DISCARDED))
    // Only chr1 and chr13 carry calls. Sorting by organism index keeps the expected order
    // independent of the map's iteration order.
    assertEquals(Seq("chr1", "chr13"), dna.calls.get.chroms.map(_._1).toSeq.sortBy(organism.getChromosomeIndex))
    assertEquals("bySize", dna.getAttributeVal("ARRAY_DT_NAME"))
    assertTrue(dna.isArrayDTValidState)
    // In each CN_CLASSIFICATIONS row, column 2 holds the classification given to that call.
    val classifications = StoredTableReader(dna, "CN_CLASSIFICATIONS").get
    // chr1's gain lies in the stand-in's KB region (KbRegions/Constitutional.tsv), chr13's is large
    assertEquals(Seq("Pathogenic", "Pathogenic"), Seq("chr1", "chr13").flatMap(c => classifications.chroms.toMap.apply(c).rows.map(_(2))))
    // s1's chr13 preclassification counts no similar Pathogenic case. s2's counts one: s1's
    // overlapping chr13 gain.
    assertEquals(Seq("evidence 1 similar 0", "evidence 1 similar 1"), Seq(dna, dna2).map(StoredTableReader(_, "CN_PRECLASSIFICATIONS").get.chroms("chr13").rows.head(2)))
  }
}
