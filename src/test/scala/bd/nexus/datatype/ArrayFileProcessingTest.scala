package bd.nexus.datatype

import java.io.{BufferedReader, File, StringReader}
import java.nio.ByteBuffer
import java.nio.file.Files

import scala.collection.JavaConverters._

import bd.collections.genome.GenomeData
import bd.dbentities.core.LPath
import bd.dbentities.io.ivg.IvgDataStream
import bd.domainentities.CustomFileType
import bd.domainentities.core._
import bd.domainentities.core.DNASampleData._
import bd.nexus.datatype.affyosxnchp.AffyOsXnChpFileProcess
import bd.nexus.io.AgilentFE
import bd.nexus.io.indexed.GenomeIvgParser
import bd.nexus.process.FileProcess
import bd.nexus.process.affycel.AffyCelFileProcess
import bd.nexus.process.affycychp.AffyCYCHPFileProcess
import bd.nexus.process.imagene.ImaGeneFileProcess
import bd.nexus.readers.IlluminaSequentialSplitter
import legacy.bd.cgh.ChromosomeRegion
import legacy.bd.cgh.model.Gender
import legacy.bd.framework.AbsorbingProgressDone
import legacy.bd.nexcommon.operations.{BackgroundCorrection, RemoveFlaggedSpots}
import legacy.bd.nexus.operations.CghNormalization
import org.junit.Assert._
import org.junit.{After, Before, Test}

/**
 * Array files of each file type, on samples of the host stand-in, run by the file process their
 * type builds; the Agilent FE reader and the Final Report splitter on their own.
 */
class ArrayFileProcessingTest {
  private var host: StandInHost = _
  private def org = SimpleOrganismInfo.getOrganismInfo("Human", "hg19", false)

  @Before def start(): Unit = {
    host = new StandInHost
    ChromosomeRegion.setOrganism(org)
  }

  @After def stop(): Unit = host.stop()

  private def project = new Project(NexusUser.user.dataStore.subDataStore(LPath("user", "bob")), "p1")

  private def file(name: String, bytes: Array[Byte]): File = {
    val f = new File(Files.createTempDirectory("array").toFile, name)
    Files.write(f.toPath, bytes)
    f
  }

  private def text(name: String, lines: String*): File = file(name, lines.mkString("", "\n", "\n").getBytes("UTF-8"))

  /** A sample of the manufacturer's platform with the files (by role) and factors. */
  private def sample(name: String, manufacturer: String, platform: String, files: (DNAFileType.Value, File)*)
                    (factors: (String, String)*): Sample = {
    val s = project.sample(name)
    s.create("Blood")
    s.updateFactors(factors.toMap)
    s.dnaData.updateAttributes(Map(ORG -> "Human", BUILD -> "hg19", MANUFACTURER -> manufacturer, PLATFORM -> platform))
    files.foreach { case (role, f) => s.dnaData.storeFile(f, role.toString, _ => ()) }
    s
  }

  /** The (CN, SNP) probes as rows per chromosome, and the discarded percentage. */
  private def run(s: Sample, process: FileProcess) = {
    val p = process withResourceStore NexusUser.user.resourceStore withPlatformPath s.dnaData.getPathToPlatform
    val (cn, snp) = p.run(s, org)
    (rows(cn), rows(snp), p.discardedPercent)
  }

  private def rows(gd: GenomeData): Map[String, Seq[Seq[Any]]] = gd.chroms.map { case (c, t) => c -> t.rows.map(r => (0 until r.length).map(r(_))) }

  @Test def agilentFeatureExtractionGivesRatiosOfCghProbesAndBafOfSnpProbes(): Unit = {
    val fe = new BufferedReader(new StringReader(Seq("TYPE\ttext\ttext", "FEPARAMS\tProtocol_Name\tScan_ScannerName", "DATA\tCGH\tscanner", "*",
      "FEATURES\tFeatureNum\tProbeName\tSystematicName\tControlType\trProcessedSignal\tgProcessedSignal\trIsSaturated",
      "DATA\t1\tA_1\tchr1:1000-1060\t0\t400\t200\t0",
      "DATA\t2\tRP11-3\tunmapped\t0\t100\t200\t0",
      "DATA\t3\tA_3\tchr3:3000-3060\t0\t900\t100\t1",
      "DATA\t4\tNeg\tNegCtrl\t-1\t10\t10\t0",
      "DATA\t5\tSNP_A\tchr4:4000-4060\t0\t100\t200\t0",
      "DATA\t6\tSNP_B\tchr5:5000-5060\t0\t100\t200\t0",
      "DATA\t7\tSNP_C\tchr6:6000-6060\t0\t200\t200\t0", "*").mkString("\n")))
    val mapper = NexusUser.user.resourceStore.stream("Organisms/Human/hg19/Manufacturers/Agilent/CGH/probeMapper.txt").get.toStreamable.reader()
    val table = AgilentFE.read(fe)
    val (iter, counter) = AgilentFE.toStandard(org, table, false, _.i(7) != 1, Map("SNP_A" -> 2, "SNP_B" -> 1, "SNP_C" -> 0),
      Some(AgilentFE.getProbeMapping(mapper, org)), Some(Gender.Female))
    assertEquals(List("chr1 1000 1060 1.0 NaN", "chr2 2000000 2150000 -1.0 NaN", "chr4 4000 4060 NaN 0.5", "chr5 5000 5060 NaN 0.25"),
      iter.iter.map(r => (0 until r.length).map(r(_)).mkString(" ")).toList)
    assertEquals((Seq("chromosome", "start", "end", "lr", AgilentFE.baf), 7), (iter.header.names, counter.currentCount))
  }

  @Test def celFileCreatesASampleAndGivesProbeSetRatiosAgainstTheChipReference(): Unit = {
    val cells = Seq(100, 300, 150, 50, 25, 0).zipWithIndex.map { case (v, i) => s"${i % 3}\t${i / 3}\t$v.0\t1.0\t16" }
    val cel = text("c1.CEL", Seq("[CEL]", "Version=3", "", "[HEADER]", "Cols=3", "Rows=2",
      "DatHeader=[0..100]  Mini:CLS=3 RWS=2 XIN=1 YIN=1 \u0014  \u0014 Mini.1sq \u0014 \u0014 6", "", "[INTENSITY]",
      "NumberCells=6", "CellHeader=X\tY\tMEAN\tSTDV\tNPIXELS") ++ cells: _*)
    val s = sample("c1", "Affymetrix", "CytoScan", DNAFileType.File -> cel)()
    val (cn, snp, _) = run(s, new AffyCelFileProcess)
    assertEquals(Map("chr1" -> Seq(Seq(1000000, 1000000, 1f)), "chr2" -> Seq(Seq(2000000, 2000000, 0f)), "chrX" -> Seq(Seq(3000000, 3000000, -1f))), cn)
    assertEquals(Map("chr2" -> Seq(Seq(2000000, 2000000, 0.25f))), snp)
    assertTrue(s.dnaData.dataStore.keys("").contains(RAW_RATIOS))
  }

  /** An AGCC file of one data group: data sets of (name, columns (name, type, byte size), rows). */
  private def agcc(sets: (String, Seq[(String, Int, Int)], Seq[Seq[Any]])*): Array[Byte] = {
    val b = ByteBuffer.allocate(4096)
    def w(s: String) = { b.putInt(s.length); s.foreach(b.putChar(_)) }
    def a(s: String) = { b.putInt(s.length); b.put(s.getBytes("US-ASCII")) }
    b.put(59.toByte).put(1.toByte).putInt(1).putInt(0)
    a("affymetrix-multi-data-type-analysis"); a("id"); w(""); w("en-US"); b.putInt(0).putInt(0)
    val group = b.position()
    b.putInt(6, group).putInt(0).putInt(0).putInt(sets.size)
    w("MultiData")
    b.putInt(group + 4, b.position())
    for ((name, cols, rows) <- sets) {
      val set = b.position()
      b.putInt(0).putInt(0)
      w(name)
      b.putInt(0).putInt(cols.size)
      cols.foreach { case (n, t, size) => w(n); b.put(t.toByte).putInt(size) }
      b.putInt(rows.size).putInt(set, b.position())
      for (r <- rows; ((_, t, size), v) <- cols.zip(r)) v match {
        case x: String => val at = b.position(); a(x); b.position(at + size)
        case x: Float => b.putFloat(x)
        case x: Int => if (t == 1) b.put(x.toByte) else b.putInt(x)
      }
      b.putInt(set + 4, b.position())
    }
    java.util.Arrays.copyOf(b.array, b.position())
  }

  @Test def cychpGivesTheRatioColumnAndBafOfLocatedProbeSetsAndStoresTheProbes(): Unit = {
    val name = ("ProbeSetName", 7, 12)
    val chp = file("c.cychp", agcc(
      ("CopyNumber", Seq(name, ("Chromosome", 1, 1), ("Position", 5, 4), ("Log2Ratio", 6, 4), ("WeightedLog2Ratio", 6, 4)),
        Seq(Seq("C_1", 1, 1000, 0.5f, 0.25f), Seq("S_1", 24, 2000, -0.5f, -0.25f), Seq("C_9", 30, 3000, 1f, 1f))),
      ("AllelicData", Seq(name, ("BAF", 6, 4)), Seq(Seq("S_1", 0.5f), Seq("C_9", 0.1f)))))
    val s = sample("chp", "Affymetrix", "CYCHP", DNAFileType.File -> chp)()
    val (cn, snp, _) = run(s, new AffyCYCHPFileProcess("Log2Ratio"))
    assertEquals(Map("chr1" -> Seq(Seq(1000, 1000, 0.5f)), "chrX" -> Seq(Seq(2000, 2000, -0.5f))), cn)
    assertEquals(Map("chrX" -> Seq(Seq(2000, 2000, 0.5f))), snp)
    val stored = GenomeIvgParser.readDoubleRegions(org, new IvgDataStream(s.dnaData.stream(PROBES).get))
    assertEquals(Seq(("chr1", 1000, 0.5), ("chrX", 2000, -0.5)), stored.asScala.toSeq.map(r => (r.getRegion.chromName, r.start, r.getValue)))
  }

  @Test def oschpTablesGiveRatiosAndBafWithoutChrYForFemales(): Unit = {
    val raw = text("raw.txt", "ProbeSetName\tChromosome\tPosition\tLog2Ratio\tWeightedLog2Ratio",
      "C_1\t1\t1000\t0.5\t0.4", "C_2\t25\t2000\t-1\t-1", "C_3\t24\t3000\t0.25\t0.2")
    val snps = text("raw_snps.txt", "ProbeSetName\tBAF\tAllelicDifference", "C_1\t0.5\t0", "C_3\tNaN\t0")
    val s = sample("os", "Affymetrix", "OncoScan", DNAFileType.File -> raw, DNAFileType.File -> snps)(Sample.GENDER -> "Female")
    val (cn, snp, _) = run(s, new AffyOsXnChpFileProcess("Log2Ratio"))
    assertEquals(Map("chr1" -> Seq(Seq(1000, 1000, 0.5f)), "chrX" -> Seq(Seq(3000, 3000, 0.25f))), cn)
    assertEquals(Map("chr1" -> Seq(Seq(1000, 1000, 0.5f))), snp)
  }

  @Test def finalReportIsSplitIntoSamplesEachGivingRatiosAndBaf(): Unit = {
    val report = text("report.txt", "[Header]", "GSGT Version\t2.0.4", "Num Samples\t2", "[Data]",
      "SNP Name\tSample ID\tChr\tPosition\tLog R Ratio\tB Allele Freq",
      "rs1\tS1\t1\t1000\t0.5\t0.25", "rs2\tS1\tXY\t2000\t-0.5\t0.5", "rs3\tS1\t0\t3000\t0.1\t0.1", "rs4\tS1\t2\t4000\tNaN\t0.75",
      "rs1\tS2\t1\t1000\t0.1\t0.5")
    val splitter = new IlluminaSequentialSplitter(report)
    val names = splitter.scanAllSampleNames(new AbsorbingProgressDone).toSeq
    splitter.setIncluedSamples(Array("S1", "S3"))
    val split = splitter.splitToTemporaryFiles(new AbsorbingProgressDone)
    assertEquals((Seq("S1", "S2"), Seq("S1" -> true, "S3" -> false)), (names, split.toSeq.map(f => f.getName -> f.exists)))
    val s = sample("S1", "Illumina", "CytoSNP", DNAFileType.File -> split(0))()
    splitter.cleanupTempFiles()
    val (cn, snp, discarded) = run(s, new IlluminaFileProcess)
    assertEquals(Map("chr1" -> Seq(Seq(1000, 1000, 0.5f)), "chrX" -> Seq(Seq(2000, 2000, -0.5f))), cn)
    assertEquals(Map("chr1" -> Seq(Seq(1000, 1000, 0.25f)), "chrX" -> Seq(Seq(2000, 2000, 0.5f)), "chr2" -> Seq(Seq(4000, 4000, 0.75f))), snp)
    assertEquals(0f, discarded, 0f)
  }

  @Test def imaGeneGivesNormalisedRatiosOfExperimentToControlAtMappedClones(): Unit = {
    def spots(name: String, signals: Int*) = text(name, Seq("Begin Header", "End Header", "Begin Raw Data",
      "Field\tGene ID\tFlag\tSignal Mean\tBackground Median") ++
      Seq("RP11-1", "RP11-2", "RP11-3", "RP11-4", "RP11-5", "Unmapped").zip(signals).zipWithIndex.map { case ((id, v), i) =>
        s"A\t$id\t${if (i == 4) 1 else 0}\t$v\t10" } :+ "End Raw Data": _*)
    val s = sample("ig", "Agilent", "CGH", DNAFileType.Experiment -> spots("e.txt", 400, 800, 1600, 3200, 100, 10),
      DNAFileType.Control -> spots("c.txt", 200, 400, 800, 1600, 50, 5))()
    val (cn, _, discarded) = run(s, new ImaGeneFileProcess("Signal Mean", "Background Median", new BackgroundCorrection(false),
      new RemoveFlaggedSpots("1,2,3"), new CghNormalization))
    assertEquals(Map("chr1" -> Seq(1000000, 5000000), "chr2" -> Seq(2000000), "chrX" -> Seq(3000000)), cn.mapValues(_.map(_.head)))
    assertTrue(cn.values.flatten.forall(r => math.abs(r(2).asInstanceOf[Float]) < 1e-6))
    assertEquals(100f / 3, discarded, 1e-4)
  }

  @Test def customFileGivesTheConfiguredColumns(): Unit = {
    CustomFileType.dataStore.create(LPath("My Probes"), Map("structure" -> "probes", "chromosomeColumn" -> "Chrom", "startColumn" -> "Start",
      "endColumn" -> "End", "log2RatioColumn" -> "LR", "bAlleleFreqColumn" -> "BAF"))
    val f = text("custom.txt", "Chrom\tStart\tEnd\tLR\tBAF", "1\t100\t200\t0.5\t0.25", "23\t300\t400\t-0.5\t0.5", "chr99\t1\t2\t1\t1")
    val (cn, snp, _) = run(sample("cu", "Custom", "CN", DNAFileType.File -> f)(), new CustomFileProcess(CustomFileType.getByName("My Probes")))
    assertEquals(Map("chr1" -> Seq(Seq(100, 200, 0.5f)), "chrX" -> Seq(Seq(300, 400, -0.5f))), cn)
    assertEquals(Map("chr1" -> Seq(Seq(100, 200, 0.25f)), "chrX" -> Seq(Seq(300, 400, 0.5f))), snp)
  }
}
