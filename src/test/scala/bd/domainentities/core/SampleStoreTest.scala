/*
 * Stores a sample, its DNA data and files on a fresh StandInHost for each test, built in @Before
 * and stopped in @After, then looks them up again and compares. table builds a sorted GenomeData
 * from chromosome and row pairs, and rows flattens one into plain values per chromosome so tables
 * compare by content. Further tests cover the sample transaction, the organism built from the stub
 * resource files, and summed call lengths and overlaps.
 */
package bd.domainentities.core

import java.io.IOException
import java.nio.file.Files

import scala.collection.JavaConverters._

import bd.collections.genome.{GenomeData, GenomeDataBuilder}
import bd.collections.tbl.Tuple
import bd.common.util.CleanCallable
import bd.dbentities.core.LPath
import legacy.bd.cgh.{ValuedGenome, ValuedRegions}
import legacy.bd.cgh.model.{Gender, ValuedRegionLists}
import legacy.bd.nexus.io.indexed.GenomeIO
import org.junit.Assert._
import org.junit.{After, Before, Test}

/** Samples, their DNA data and the organism resources, stored on and read back from the stand-in host. */
class SampleStoreTest {
  private var host: StandInHost = _

  @Before def start(): Unit = host = new StandInHost

  @After def stop(): Unit = host.stop()

  /**
   * project is a def, so each use builds a new Project on the data store under user/bob.
   */
  private def project = new Project(NexusUser.user.dataStore.subDataStore(LPath("user", "bob")), "p1")

  private def organism = SimpleOrganismInfo.getOrganismInfo("Human", "hg19", false)

  private def table(header: bd.collections.tbl.Header, rows: (String, Tuple)*): GenomeData = {
    val builder = new GenomeDataBuilder(header)
    rows.foreach { case (chrom, r) => builder.add(chrom, r) }
    builder.extract()
  }

  private def rows(gd: GenomeData) = gd.chroms.map { case (c, t) => c -> t.rows.map(r => (0 until r.length).map(r(_))) }

  @Test def attributesFilesAndTablesComeBackAsStored(): Unit = {
    val sample = project.sample("s1")
    // Before create the sample does not exist, so existingSample gives None.
    assertEquals(None, project.existingSample("s1"))
    sample.create("Blood")
    sample.updateFactors(Map(Sample.GENDER -> "female", Sample.PHENOTYPES -> "HP:0001250|1"))
    val dna = sample.dnaData()
    dna.updateAttributes(Map(DNASampleData.ORG -> "Human", DNASampleData.QUALITY -> 0.25))
    val raw = Files.writeString(Files.createTempFile("raw", ".txt"), "chr\tpos")
    var stored = 0.0
    // The callback keeps the last value it is given; the test expects it to end at 1.0.
    dna.storeFile(raw.toFile, stored = _)

    val calls = table(DNASampleData.intHeader, "chr1" -> Tuple(100, 5000, 1), "chr2" -> Tuple(10, 20, -1))
    dna.storeCalls(calls, organism.autosomeSize)
    val segments = table(DNASampleData.doubleHeader, "chrX" -> Tuple(1, 900, 0.5f))
    dna.storeSegments(segments)
    val probes = ValuedRegionLists.create[Double](organism)
    // Chromosome numbers here count from zero: 23 reads back as chrY and 1 as chr2, as the
    // allProbes assertion shows.
    probes.add(ValuedRegions.create(organism, 23, 7, 7, -1.5))
    probes.add(ValuedRegions.create(organism, 1, 30, 30, 0.25))
    val ivg = Files.createTempFile("probes", ".ivg").toFile
    GenomeIO.writeDoubleAsChannel0(ivg, DNASampleData.PROBES, new ValuedGenome(organism, probes.extract()))
    dna.storeProbes(DNASampleData.PROBES, ivg)
    Files.delete(raw)
    // Both temporary files are deleted before the reads, so the later reads depend on what was
    // stored.
    ivg.delete()

    val read = project.existingSample("s1").get
    val readDna = read.dnaData()
    assertEquals(("Blood", Some(Gender.Female), "HP:0001250|1", 1.0), (read.sampleType, read.gender, read.factorValue(Sample.PHENOTYPES), stored))
    // STATUS was never set and reads as "", and ONCE_PROCESSED falls back to the given default
    // "N".
    assertEquals(Seq("Human", "0.25", "", "N"), Seq(readDna.getAttributeVal(DNASampleData.ORG),
      readDna.getAttributeValue(DNASampleData.QUALITY), readDna.getAttributeVal(DNASampleData.STATUS),
      readDna.getAttributeVal(DNASampleData.ONCE_PROCESSED, "N")))
    assertEquals(Seq(raw.getFileName.toString), readDna.listFilenames().toSeq)
    assertEquals("chr\tpos", new String(StoredTables.bytes(readDna.streamFile(raw.getFileName.toString)), "UTF-8"))
    assertEquals(rows(calls), rows(readDna.calls.get))
    // No SNP calls were stored, so snpCall is None.
    assertEquals(None, readDna.snpCall)
    assertEquals(rows(segments), rows(readDna.table("SEGMENTS").get))
    assertEquals(Map("chr2" -> Seq(Seq(30, 30, 0.25f)), "chrY" -> Seq(Seq(7, 7, -1.5f))),
      rows(readDna.allProbes(DNASampleData.PROBES, organism.getChromosomeByNumber)))
    // SNP_PROBES was never stored and reads as empty.
    assertEquals(0, readDna.allProbes(DNASampleData.SNP_PROBES, organism.getChromosomeByNumber).size())
    assertEquals((Seq("s1"), Seq("s1")), (project.sampleNames, project.dnaSampleNames))
  }

  /**
   * transactSampleWithThrowRuntime stages the sample only while the callable runs. A checked
   * IOException comes out wrapped in a RuntimeException, and the staging is still cleared
   * afterwards.
   */
  @Test def transactionStagesTheSampleAndRethrowsCheckedFailuresAsRuntime(): Unit = {
    val sample = project.sample("s2")
    sample.create()
    var stagedDuring = false
    project.transactSampleWithThrowRuntime(sample, new CleanCallable[Unit] {
      def cleanCall(): Unit = stagedDuring = sample.isStaged
    })
    assertEquals((true, false), (stagedDuring, sample.isStaged))
    try {
      project.transactSampleWithThrowRuntime(sample, new CleanCallable[Unit] {
        def cleanCall(): Unit = throw new IOException("lost")
      })
      fail()
    } catch { case e: RuntimeException => assertTrue(e.getCause.isInstanceOf[IOException]) }
    assertFalse(sample.isStaged)
  }

  @Test def organismInfoIsBuiltFromTheResourceFiles(): Unit = {
    val org = organism
    assertEquals(24, org.chromosomes.length)
    // With the third argument true, the organism also has chrM as chromosome number 24.
    assertEquals("chrM", SimpleOrganismInfo.getOrganismInfo("Human", "hg19", true).getChromosomeByNumber(24))
    assertEquals(2881033286L, org.autosomeSize)
    assertTrue(org.getChromosome("chr13").isAcrocentric)
    // The stub resources hold exactly these five genes.
    assertEquals(Set("EGFR", "BRCA2", "TP53", "BRCA1", "DMD"), org.getGeneNames.asScala)
    assertNotNull(org.getTranscriptRecordOrNull("BRCA1", "NM_007300"))
    assertEquals(Seq("NM_007294"), org.getGeneCanonicalTranscript.lookupScala("BRCA1"))
    assertTrue(org.hasExtraChromStructureData)
  }

  @Test def callLengthsAreSummedPerCallValueAndOverlapsMeasured(): Unit = {
    val cn = table(DNASampleData.intHeader, "chr1" -> Tuple(1, 100, -1), "chr1" -> Tuple(201, 300, -1), "chr2" -> Tuple(1, 10, 1))
    val aoh = table(DNASampleData.intHeader, "chr1" -> Tuple(51, 250, 1))
    // Lengths are counted inclusively: the chr1 loss calls 1–100 and 201–300 add up to 200, and
    // the chr2 gain 1–10 gives 10. The pair function turns keys and values into strings.
    assertEquals(Map("-1" -> "200", "1" -> "10"), DNASampleData.mapCalls(cn, DNASampleData.lengthFunction, (k, v) => (k.toString, v.toString)))
    // The region 51–250 overlaps the calls on 51–100 and 201–250, 50 each, which makes 100.
    assertEquals(100.0, DNASampleData.overlappingCallLength(aoh, cn), 0.0)
  }
}
