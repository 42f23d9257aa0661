/*
 * Writes tiny little-endian binary files and text reports, and runs them through GTCFileProcess,
 * GxACytoFileProcess and the two methylation file processes. Each test gets a fresh StandInHost
 * whose system data holds a copy-number reference, ref1 for hg19. Manifests and probe lists are
 * written as host resources under the sample's platform path. run() attaches the resource store,
 * platform path and system data store, and returns the CN rows, the SNP rows and the discarded
 * percentage. Methylation samples are made by each type's creator, with ref1 chosen before any
 * sample is created.
 */
package bd.nexus.datatype

import java.io.File
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import scala.collection.JavaConverters._

import bd.collections.genome.GenomeData
import bd.dbentities.core.LPath
import bd.domainentities.core._
import bd.nexus.process.FileProcess
import bd.nexus.readers.IlluminaMethylationSplitter
import legacy.bd.cgh.TestOrganism.organism
import legacy.bd.framework.AbsorbingProgressDone
import legacy.bd.util.CompletionException
import org.junit.Assert._
import org.junit.{After, Before, Test}

/** Tiny GTC, BPM and IDAT files in the layouts their readers document. */
object IlluminaGtcAndMethylationTest {
  /**
   * Every number written by these helpers is little-endian.
   */
  private def le(n: Int) = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN)
  private def int(i: Int): Array[Byte] = le(4).putInt(i).array
  private def long(l: Long): Array[Byte] = le(8).putLong(l).array
  private def short(i: Int): Array[Byte] = le(2).putShort(i.toShort).array
  /**
   * A float array is written as its count, then four bytes per value.
   */
  private def floats(f: Seq[Float]): Array[Byte] = int(f.size) ++ f.flatMap(le(4).putFloat(_).array)
  /**
   * A string is one length byte followed by its UTF-8 bytes, which holds for ASCII strings of up
   * to 127 characters.
   */
  private def str(s: String): Array[Byte] = s.length.toByte +: s.getBytes(UTF_8)
  private def empty(n: Int): Array[Byte] = new Array[Byte](n)

  /** A version 4 BPM of (name, chromosome, position) loci, their entries stored in reverse order. */
  def bpm(loci: Seq[(String, String, Int)]): Array[Byte] =
    "BPM".getBytes ++ Array[Byte](1) ++ int(0x1004) ++ str("Test") ++ str("") ++ int(loci.size) ++
      loci.indices.flatMap(int) ++ loci.flatMap(l => str(l._1)) ++ empty(loci.size) ++ loci.reverse.flatMap { case (name, chr, pos) =>
      int(8) ++ str("id") ++ str(name) ++ empty(3 + 4 + 3) ++ str(chr) ++ empty(2) ++ str(pos.toString) ++ empty(2) ++
        int(1) ++ int(0) ++ empty(7 + 4 + 16) ++ str("+")
    }

  /**
   * The header takes 8 bytes ("gtc", the version byte and an int count of 3), followed by three
   * 6-byte entries of a short id and an int offset, so the manifest name starts at 26.
   */
  def gtc(version: Int, manifest: String, logR: Seq[Float], baf: Seq[Float]): Array[Byte] = {
    val at = 8 + 3 * 6
    // Log R data starts right after the manifest string. BAF starts after its count and four bytes
    // per value, so with four values at lr + 20.
    val lr = at + str(manifest).length
    "gtc".getBytes ++ Array(version.toByte) ++ int(3) ++ short(101) ++ int(at) ++ short(1013) ++ int(lr) ++
      short(1012) ++ int(lr + 4 + 4 * logR.size) ++ str(manifest) ++ floats(logR) ++ floats(baf)
  }

  /** An IDAT of (address, mean) pairs. */
  def idat(means: (Int, Int)*): Array[Byte] = {
    // 16 header bytes ("IDAT", an 8-byte long and a 4-byte count) plus three 10-byte entries of a
    // short id and a long offset put the first field at 46. That field is the count, followed by
    // the addresses at 4 bytes each and the means at 2 bytes each.
    val at = 16 + 3 * 10
    "IDAT".getBytes ++ long(3) ++ int(3) ++ short(1000) ++ long(at) ++ short(102) ++ long(at + 4) ++
      short(104) ++ long(at + 4 + 4 * means.size) ++ int(means.size) ++ means.flatMap(m => int(m._1)) ++ means.flatMap(m => short(m._2))
  }

  /** Loci cg1-cg3 have a total intensity of 400 against 200, 400 and 800 in the reference; cg4 is not in it. */
  val reference = "TargetID\tIntensity\ncg1\t200\ncg2\t400\ncg3\t800\n"

  /** log2 ratios 1, 0 and -1, less the autosomes' median 0.5. */
  val cnProbes = Map("chr1" -> Seq(Seq(1000, 1000, 0.5f)), "chr2" -> Seq(Seq(2000, 2000, -0.5f)), "chrX" -> Seq(Seq(3000, 3000, -1.5f)))

  def rows(gd: GenomeData): Map[String, Seq[Seq[Any]]] = gd.chroms.map { case (c, t) => c -> t.rows.map(r => (0 until r.length).map(r(_))) }
}

/**
 * GTC and GxA files, methylation Final Reports and IDAT pairs on samples of the host stand-in, run
 * by their file processes; the methylation samples are made by their types' sample creators.
 */
class IlluminaGtcAndMethylationTest {
  import IlluminaGtcAndMethylationTest._

  private var host: StandInHost = _

  @Before def start(): Unit = {
    host = new StandInHost
    // Each test stores ref1 with the reference table as its file; the creators below select it by
    // this name.
    val ds = NexusUser.user.systemStore.systemData
    ds.create(LPath(MethCnReference.ENTITY_TYPE, "hg19", "ref1"), Map())
    ds.put(LPath(MethCnReference.ENTITY_TYPE, "hg19", "ref1", "file"), reference.getBytes(UTF_8))
  }

  @After def stop(): Unit = host.stop()

  private def project = new Project(NexusUser.user.dataStore.subDataStore(LPath("user", "bob")), "p1")

  /**
   * Writes under the host folder's resources directory, creating parent folders, so the processes
   * can reach manifests and probe lists under the sample's platform path.
   */
  private def resource(path: String, bytes: Array[Byte]): Unit = {
    val f = host.folder.resolve("resources").resolve(path)
    Files.createDirectories(f.getParent)
    Files.write(f, bytes)
  }

  private def run(s: Sample, process: FileProcess) = {
    val p = process withResourceStore NexusUser.user.resourceStore withPlatformPath s.dnaData.getPathToPlatform withSystemDataStore
      NexusUser.user.systemStore.systemData
    val (cn, snp) = p.run(s, organism)
    (rows(cn), rows(snp), p.discardedPercent)
  }

  @Test def gtcGivesLogRAndBafOfTheLociOfItsManifestAndGxaNeedsTheRequiredProbes(): Unit = {
    val gtcFile = new File(Files.createTempDirectory("gtc").toFile, "s.gtc")
    // Four log R and four BAF values, one for each manifest locus in manifest order.
    Files.write(gtcFile.toPath, gtc(5, "Test.bpm", Seq(0.5f, -0.5f, 0.1f, Float.NaN), Seq(0.25f, 0.5f, 1f, 0f)))
    val s = project.sample("g")
    s.create("Blood")
    s.dnaData.updateAttributes(Map(DNASampleData.ORG -> "Human", DNASampleData.BUILD -> "hg19",
      DNASampleData.MANUFACTURER -> "Illumina", DNASampleData.PLATFORM -> "GSA"))
    s.dnaData.storeFile(gtcFile, _ => ())
    resource(s.dnaData.getPathToPlatform + "/Test.bpm", bpm(Seq(("rs1", "1", 1000), ("rs2", "XY", 2000), ("rs3", "0", 3000), ("rs4", "2", 4000))))
    // rs2 on XY becomes chrX and rs3 on chromosome 0 is left out. rs4's NaN log R drops it from
    // CN, but its BAF of 0 stays in the SNP table. The expected discarded share is 0.5 percent.
    assertEquals((Map("chr1" -> Seq(Seq(1000, 1000, 0.5f)), "chrX" -> Seq(Seq(2000, 2000, -0.5f))),
      Map("chr1" -> Seq(Seq(1000, 1000, 0.25f)), "chrX" -> Seq(Seq(2000, 2000, 0.5f)), "chr2" -> Seq(Seq(4000, 4000, 0f))), 0.5f),
      run(s, new GTCFileProcess))
    // Each probes.bdi line holds an action and a probe name. rs2 is both required and removed,
    // which leaves only rs1 in the CN table.
    resource(s.dnaData.getPathToPlatform + "/probes.bdi", "require\trs1\nrequire\trs2\nremove\trs2\n".getBytes(UTF_8))
    assertEquals(Map("chr1" -> Seq(Seq(1000, 1000, 0.5f))), run(s, new GxACytoFileProcess)._1)
    // A required probe that is not in the manifest, rs9, makes GxACytoFileProcess fail with a
    // CompletionException.
    resource(s.dnaData.getPathToPlatform + "/probes.bdi", "require\trs1\nrequire\trs9\n".getBytes(UTF_8))
    val error = try { run(s, new GxACytoFileProcess); "" } catch { case e: CompletionException => e.getMessage }
    assertEquals("Not a GSA array", error)
    // A version 3 file is stored again and is rejected with a message asking for version 4 or
    // newer.
    Files.write(gtcFile.toPath, gtc(3, "Test.bpm", Seq(), Seq()))
    s.dnaData.storeFile(gtcFile, _ => ())
    val version = try { run(s, new GTCFileProcess); "" } catch { case e: CompletionException => e.getMessage }
    assertEquals("GTC file version 3 is not supported. Only versions 4 or newer are supported.", version)
  }

  /** Samples of the methylation file type made by its creator from rows of (file, sample name), the reference set. */
  private def create(fileType: FileProcessingType, rows: (File, String)*): Seq[String] = {
    val creator = fileType.getDNASampleCreator("Illumina-Methylation", "EPIC", "Human", "hg19", "bob", "host", project)
    // The creator is cast to CnRefSampleCreator to choose the reference before creating any
    // sample.
    creator.asInstanceOf[CnRefSampleCreator].setReferenceFile("ref1")
    // Each row pairs a file with the sample name it belongs to; gender is Female and type is
    // Blood.
    creator.createSamples(rows.map { case (f, name) => SampleCreationData.fromRow(f, null, null, null, "Female", "Blood", "", Some(name), "") }.toArray,
      null, new AbsorbingProgressDone, _ => true, _ => (), (_, _) => true, None).toSeq
  }

  @Test def methylationFinalReportIsSplitIntoSamplesEachGivingCnProbesAgainstTheReference(): Unit = {
    val report = new File(Files.createTempDirectory("meth").toFile, "report.txt")
    // Each sample has two columns, <name>.Signal_A and <name>.Signal_B. For S1, cg1-cg3 each total
    // 400 (300 + 100, 200 + 200, 100 + 300), against 200, 400 and 800 in the reference. cg4 is
    // missing from the reference, and cg5 has no chromosome.
    Files.write(report.toPath, Seq("[Header]", "GSGT Version\t2.0", "[Sample Methylation Profile]",
      "Index\tTargetID\tS1.Signal_A\tS1.Signal_B\tS2.Signal_A\tS2.Signal_B\tCHR\tMAPINFO",
      "1\tcg1\t300\t100\t1\t1\t1\t1000", "2\tcg2\t200\t200\t1\t1\t2\t2000", "3\tcg3\t100\t300\t1\t1\tX\t3000",
      "4\tcg4\t100\t100\t1\t1\t1\t4000", "5\tcg5\t100\t100\t1\t1\t\t").asJava)
    val names = new IlluminaMethylationSplitter(report).scanAllSampleNames(new AbsorbingProgressDone).toSeq
    // The splitter finds both names in the report, but only the S1 row is created.
    assertEquals((Seq("S1", "S2"), Seq("S1")), (names, create(new IlluminaMethFinalReportFileType, report -> "S1")))
    val s = project.sample("S1")
    assertEquals(("S1", "ref1"), (s.dnaData.listFilenames().mkString, s.dnaData.getAttributeVal(MethCnReference.ENTITY_TYPE)))
    assertEquals((cnProbes, Map(), 25f), run(s, new IlluminaMethFinalReportFileProcess))
  }

  @Test def idatPairMakesOneSampleGivingCnProbesOfTheManifestLociAgainstTheReference(): Unit = {
    val dir = Files.createTempDirectory("idat").toFile
    val (green, red) = (new File(dir, "S1_Grn.idat"), new File(dir, "S1_Red.idat"))
    Files.write(green.toPath, idat(10 -> 9999, 20 -> 300, 30 -> 150, 31 -> 250, 40 -> 100))
    Files.write(red.toPath, idat(10 -> 100, 11 -> 300, 20 -> 100, 40 -> 100))
    assertEquals(Seq("S1"), create(new IlluminaMethIdatFileType, green -> "S1", red -> "S1"))
    val s = project.sample("S1")
    assertEquals("ref1", s.dnaData.getAttributeVal(MethCnReference.ENTITY_TYPE))
    // With this manifest, cg1-cg3 again total 400. cg1, a Red locus, adds red 100 at address 10
    // and red 300 at address 11, leaving green's 9999 out. cg2, without a B address or channel,
    // adds green 300 and red 100 at address 20. cg3, a Grn locus, adds green 150 and 250.
    resource(s.dnaData.getPathToPlatform + "/IdatManifest.tsv", Seq("Name\tCHR\tMAPINFO\tAddressA_ID\tAddressB_ID\tColor_Channel",
      "cg1\t1\t1000\t10\t11\tRed", "cg2\t2\t2000\t20\t\t", "cg3\tX\t3000\t30\t31\tGrn", "cg4\t1\t4000\t40\t\t",
      "cg5\t1\t5000\t99\t\t").mkString("\n").getBytes(UTF_8))
    assertEquals((cnProbes, Map(), 25f), run(s, new IlluminaMethIdatFileProcess))
  }
}
