/*
 * Runs each file processing type's process on small hand-written input files and checks three
 * results: the copy-number (CN) table, the SNP probe table and the discarded-probe percentage.
 * sample() builds a sample in project p1 with the given files, attributes and factors and stores
 * its file processing type. run() restores that type from the sample's data, adds the resource
 * store and platform path, and flattens both tables into maps from chromosome to rows of plain
 * values. Some tests instead create samples through a type's DNASampleCreator from
 * SampleCreationData rows and check what the creator made or rejected. The companion object writes
 * AGCC binary files for the chip-file tests.
 */
package bd.nexus.datatype

import java.io.{ByteArrayInputStream, File}
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.Base64
import java.util.zip.GZIPInputStream

import scala.collection.JavaConverters._

import bd.collections.genome.GenomeData
import bd.dbentities.core.LPath
import bd.dbentities.io.ivg.IvgDataStream
import bd.domainentities.CustomFileType
import bd.domainentities.core._
import bd.domainentities.core.DNASampleData._
import bd.nexus.io.indexed.GenomeIvgParser
import legacy.bd.cgh.ChromosomeRegion
import legacy.bd.framework.AbsorbingProgressDone
import org.apache.commons.io.{FileUtils, IOUtils}
import org.junit.Assert._
import org.junit.{After, Before, Test}

object ArrayFileProcessingTest {
  /** An AGCC file of one data group: data sets of (name, columns (name, type, byte size), rows). */
  def agcc(sets: (String, Seq[(String, Int, Int)], Seq[Seq[Any]])*): Array[Byte] = {
    // Everything must fit into 4096 bytes, ByteBuffer's default big-endian order applies, and the
    // result is cut to the bytes written.
    val b = ByteBuffer.allocate(4096)
    // w writes an int length followed by two-byte chars; a writes an int length followed by one
    // ASCII byte per character.
    def w(s: String) = { b.putInt(s.length); s.foreach(b.putChar(_)) }
    def a(s: String) = { b.putInt(s.length); b.put(s.getBytes("US-ASCII")) }
    // Two single bytes come first, then two ints. The second int, at offset 6, is patched below
    // with the data group's position.
    b.put(59.toByte).put(1.toByte).putInt(1).putInt(0)
    a("affymetrix-multi-data-type-analysis"); a("id"); w(""); w("en-US"); b.putInt(0).putInt(0)
    val group = b.position()
    // Patches offset 6 with the group's start, then writes two placeholder ints at group and group
    // + 4, followed by the data-set count.
    b.putInt(6, group).putInt(0).putInt(0).putInt(sets.size)
    w("MultiData")
    // The placeholder at group + 4 receives the position after the group name, which is where the
    // first data set begins.
    b.putInt(group + 4, b.position())
    for ((name, cols, rows) <- sets) {
      val set = b.position()
      // Each data set opens with two placeholders. The one at set is patched once the column list
      // is written, with where the rows begin; the one at set + 4 is patched after the rows, with
      // where the set ends.
      b.putInt(0).putInt(0)
      w(name)
      b.putInt(0).putInt(cols.size)
      cols.foreach { case (n, t, size) => w(n); b.put(t.toByte).putInt(size) }
      b.putInt(rows.size).putInt(set, b.position())
      // Cells are written row by row according to their value. A String is written as length plus
      // ASCII bytes, and the position then jumps to its start plus the column size, padding it to
      // size bytes: "C_1" takes 7 of ProbeSetName's 12. A Float takes four bytes. An Int takes one
      // byte when the column type is 1 and four otherwise.
      for (r <- rows; ((_, t, size), v) <- cols.zip(r)) v match {
        case x: String => val at = b.position(); a(x); b.position(at + size)
        case x: Float => b.putFloat(x)
        case x: Int => if (t == 1) b.put(x.toByte) else b.putInt(x)
      }
      b.putInt(set + 4, b.position())
    }
    java.util.Arrays.copyOf(b.array, b.position())
  }
}

/**
 * Array files of each file processing type, on samples of the host stand-in, run as
 * DNASampleProcessor runs them (the type restored from the sample's settings); samples created
 * from a CEL file and from a two-sample Illumina Final Report.
 */
class ArrayFileProcessingTest {
  import ArrayFileProcessingTest.agcc

  private var host: StandInHost = _
  private def org = SimpleOrganismInfo.getOrganismInfo("Human", "hg19", false)

  @Before def start(): Unit = {
    host = new StandInHost
    ChromosomeRegion.setOrganism(org)
  }

  @After def stop(): Unit = host.stop()

  /**
   * Each call returns a new Project object for the same user store path and project p1.
   */
  private def project = new Project(NexusUser.user.dataStore.subDataStore(LPath("user", "bob")), "p1")

  private def file(name: String, bytes: Array[Byte]): File = {
    // Each file gets its own temp directory, so two files of the same name, such as the two sv.vcf
    // files below, never collide.
    val f = new File(Files.createTempDirectory("array").toFile, name)
    Files.write(f.toPath, bytes)
    f
  }

  /**
   * Lines are joined with newlines, with one after the last, and encoded as UTF-8.
   */
  private def text(name: String, lines: String*): File = file(name, lines.mkString("", "\n", "\n").getBytes("UTF-8"))

  /**
   * Takes the first manufacturer listed for the type; every creator here gets species Human, build
   * hg19 and project p1.
   */
  private def creator(typeName: String, platform: String) = FileProcessingTypes.getFileProcessingTypeOrThrow(typeName)
    .getDNASampleCreator(FileProcessingTypes.listManufacturers(typeName).head, platform, "Human", "hg19", "bob", "here", project)

  /**
   * Fills only the array file, gender Female, sample type Blood and the optional sample name; the
   * other fields are null.
   */
  private def row(f: File, name: Option[String]) = SampleCreationData.fromRow(f, null, null, null, "Female", "Blood", null, name, null)

  /** A sample with the files (by role), the attributes and factors, and the type's settings. */
  private def sample(typeName: String, platform: String, files: Seq[(DNAFileType.Value, File)], attrs: (String, String)*)
                    (factors: (String, String)*): Sample = {
    // The sample is named after its type name.
    val s = project.sample(typeName)
    s.create("Blood")
    s.updateFactors(factors.toMap)
    // The defaults come first, so attributes passed by the caller replace them in the Map
    // concatenation.
    s.dnaData.updateAttributes(Map(ORG -> "Human", BUILD -> "hg19", MANUFACTURER -> FileProcessingTypes.listManufacturers(typeName).head,
      PLATFORM -> platform) ++ attrs)
    files.foreach { case (role, f) => s.dnaData.storeFile(f, role.toString, _ => ()) }
    FileProcessingTypes.storeFileProcessingType(s, FileProcessingTypes.getFileProcessingTypeOrThrow(typeName))
    s
  }

  /** The (CN, SNP) probes as rows per chromosome, and the discarded percentage. */
  private def run(s: Sample) = {
    // The .get fails when no type is stored for the sample, so storeFileProcessingType must run
    // before run().
    val p = FileProcessingTypes.getFileProcessingType(s.dnaData).get.getProcess withResourceStore NexusUser.user.resourceStore withPlatformPath s.dnaData.getPathToPlatform
    val (cn, snp) = p.run(s, org)
    (rows(cn), rows(snp), p.discardedPercent)
  }

  /**
   * Each row's cells become a Seq, so expectations can be written as plain values such as
   * Seq(1000, 1060, 1f).
   */
  private def rows(gd: GenomeData): Map[String, Seq[Seq[Any]]] = gd.chroms.map { case (c, t) => c -> t.rows.map(r => (0 until r.length).map(r(_))) }

  @Test def agilentFeatureExtractionGivesRatiosOfCghProbesAndBafOfSnpProbes(): Unit = {
    val fe = text("fe.txt", "TYPE\ttext\ttext", "FEPARAMS\tProtocol_Name\tScan_ScannerName", "DATA\tCGH\tscanner", "*",
      "FEATURES\tFeatureNum\tProbeName\tSystematicName\tControlType\trProcessedSignal\tgProcessedSignal\trIsSaturated\tgIsSaturated\trIsFeatNonUnifOL\tgIsFeatNonUnifOL",
      "DATA\t1\tA_1\tchr1:1000-1060\t0\t400\t200\t0\t0\t0\t0",
      "DATA\t2\tA_2\tchr2:2000-2060\t0\t100\t200\t0\t0\t0\t0",
      "DATA\t3\tA_3\tchr3:3000-3060\t0\t900\t100\t1\t0\t0\t0",
      "DATA\t4\tNeg\tNegCtrl\t-1\t10\t10\t0\t0\t0\t0",
      "DATA\t5\tSNP_A\tchr4:4000-4060\t0\t100\t200\t0\t0\t0\t0",
      "DATA\t6\tSNP_B\tchr5:5000-5060\t0\t100\t200\t0\t0\t0\t0",
      "DATA\t7\tSNP_C\tchr6:6000-6060\t0\t200\t200\t0\t0\t0\t0", "*")
    // REF_GENOTYPE is added through attrs; the gender and the control gender are both Female.
    val s = sample(AgilentFEFileType.NAME, "CGH", Seq(DNAFileType.File -> fe), REF_GENOTYPE -> "Female_Reference.txt")(
      Sample.GENDER -> "Female", Sample.CONTROL_GENDER -> "Female")
    val (cn, snp, discarded) = run(s)
    // The expected CN values equal log2 of the red over the green signal: log2(400/200) = 1 for
    // A_1 and log2(100/200) = -1 for A_2. A_3, saturated in red, is absent.
    assertEquals(Map("chr1" -> Seq(Seq(1000, 1060, 1f)), "chr2" -> Seq(Seq(2000, 2060, -1f))), cn)
    assertEquals(Map("chr4" -> Seq(Seq(4000, 4060, 0.5f)), "chr5" -> Seq(Seq(5000, 5060, 0.25f))), snp)
    // 300/7 ≈ 42.86 percent is 3 of the 7 data rows.
    assertEquals(300f / 7, discarded, 1e-4)
  }

  @Test def celFileCreatesASampleAndGivesProbeSetRatiosAgainstTheChipReference(): Unit = {
    // Six cells on a 3-column, 2-row grid: cell i sits at x = i % 3, y = i / 3 with the listed
    // mean, so the fourth value, 50, is at (0, 1).
    val cells = Seq(100, 300, 150, 50, 25, 0).zipWithIndex.map { case (v, i) => s"${i % 3}\t${i / 3}\t$v.0\t1.0\t16" }
    val cel = text("c1.CEL", Seq("[CEL]", "Version=3", "", "[HEADER]", "Cols=3", "Rows=2",
      "DatHeader=[0..100]  Mini:CLS=3 RWS=2 XIN=1 YIN=1 \u0014  \u0014 Mini.1sq \u0014 \u0014 6", "", "[INTENSITY]",
      "NumberCells=6", "CellHeader=X\tY\tMEAN\tSTDV\tNPIXELS") ++ cells: _*)
    // The row gives no sample name, so the sample is named after the file, c1.CEL, which is how
    // the next line finds it.
    val created = creator(AffyCelFileType.NAME, "CytoScan").createSamples(Array(row(cel, None)), null, new AbsorbingProgressDone, _ => true, _ => ())
    val s = project.existingSample("c1.CEL").get
    assertEquals((Seq("c1.CEL"), Seq("c1.CEL"), AffyCelFileType.NAME, "Female"),
      (created.toSeq, s.dnaData.listFilenames().toSeq, s.dnaData.getAttributeVal(DATATYPE), s.factorValue(Sample.GENDER)))
    FileProcessingTypes.storeFileProcessingType(s, new AffyCelFileType)
    val (cn, snp, _) = run(s)
    assertEquals(Map("chr1" -> Seq(Seq(1000000, 1000000, 1f)), "chr2" -> Seq(Seq(2000000, 2000000, 0f)), "chrX" -> Seq(Seq(3000000, 3000000, -1f))), cn)
    assertEquals(Map("chr2" -> Seq(Seq(2000000, 2000000, 0.25f))), snp)
    // Running the process also leaves a RAW_RATIOS entry in the sample's data store.
    assertTrue(s.dnaData.dataStore.keys("").contains(RAW_RATIOS))
  }

  @Test def cychpGivesTheRatioColumnAndBafOfLocatedProbeSetsAndStoresTheProbes(): Unit = {
    // Columns are (name, type, byte size). The string column takes 12 bytes per cell, and
    // Chromosome, of type 1, is written as one byte.
    val name = ("ProbeSetName", 7, 12)
    val chp = file("c.cychp", agcc(
      ("CopyNumber", Seq(name, ("Chromosome", 1, 1), ("Position", 5, 4), ("Log2Ratio", 6, 4), ("WeightedLog2Ratio", 6, 4)),
        Seq(Seq("C_1", 1, 1000, 0.5f, 0.25f), Seq("S_1", 24, 2000, -0.5f, -0.25f), Seq("C_9", 30, 3000, 1f, 1f))),
      ("AllelicData", Seq(name, ("BAF", 6, 4)), Seq(Seq("S_1", 0.5f), Seq("C_9", 0.1f)))))
    val s = sample(AffyCYCHPFileType.NAME, "CYCHP", Seq(DNAFileType.File -> chp))()
    val (cn, snp, _) = run(s)
    // Chromosome 24 appears as chrX, and C_9, on chromosome 30, is in neither table. The CN value
    // comes from Log2Ratio, not WeightedLog2Ratio.
    assertEquals(Map("chr1" -> Seq(Seq(1000, 1000, 0.5f)), "chrX" -> Seq(Seq(2000, 2000, -0.5f))), cn)
    assertEquals(Map("chrX" -> Seq(Seq(2000, 2000, 0.5f))), snp)
    // The PROBES stream holds the CN probes with double values, read back here through
    // GenomeIvgParser.
    val stored = GenomeIvgParser.readDoubleRegions(org, new IvgDataStream(s.dnaData.stream(PROBES).get))
    assertEquals(Seq(("chr1", 1000, 0.5), ("chrX", 2000, -0.5)), stored.asScala.toSeq.map(r => (r.getRegion.chromName, r.start, r.getValue)))
  }

  @Test def oschpTablesGiveRatiosAndBafWithoutChrYForFemales(): Unit = {
    val raw = text("raw.txt", "ProbeSetName\tChromosome\tPosition\tLog2Ratio\tWeightedLog2Ratio",
      "C_1\t1\t1000\t0.5\t0.4", "C_2\t25\t2000\t-1\t-1", "C_3\t24\t3000\t0.25\t0.2")
    val snps = text("raw_snps.txt", "ProbeSetName\tBAF\tAllelicDifference", "C_1\t0.5\t0", "C_3\tNaN\t0")
    val s = sample(AffyOncoScanFileType.NAME, "OncoScan", Seq(DNAFileType.File -> raw, DNAFileType.File -> snps))(Sample.GENDER -> "Female")
    val (cn, snp, _) = run(s)
    // C_2, on chromosome 25, is missing from this Female sample's CN table, and chromosome 24
    // becomes chrX. C_3's NaN BAF leaves only C_1 in the SNP table.
    assertEquals(Map("chr1" -> Seq(Seq(1000, 1000, 0.5f)), "chrX" -> Seq(Seq(3000, 3000, 0.25f))), cn)
    assertEquals(Map("chr1" -> Seq(Seq(1000, 1000, 0.5f))), snp)

    // A chip file holding only the key-value data set: the other data sets fail to dump, and no temporary directory stays
    val chp = file("k.oschp", IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder.decode(
      "H4sIAAAAAAAC/+v0cHHj5ZLiYubgYICB/1CgBRUygIrPfBi9yt/DJYhJ4bCsYjYyrmASQtYIA1xMDIwMDGzSDEBKwKU4tSTe0z8eaKFpvHtKxmGYdZYM5AMLkYrH5DhJ" +
      "BOQkzni17NTKssSc4jBGqHkODBSDkyZ5H8BOYmRgZATaw8QIBFA5GM2sxMBoxsTAoAVkA53AwCAMlFEBcoCOYVABcdiAHFagW5m5OID+YGFkgMaFFsyaRQxDAMz8LO7MMApG" +
      "wSgYBaNgEILEtLTK3NSSoswK3eSMzILi0tzcxKJK3Ujd9NS8lNQi3eTEnJy01NzEnFQAYXmDjSoIAAA=")))))
    val creator = this.creator(AffyOncoScanFileType.NAME, "OncoScan")
    // The row names the sample OncoScanTemp. The sample is still made, with its Female gender,
    // while the creator records an HDF5 error as its first problem.
    creator.createSamples(Array(row(chp, Some("OncoScanTemp"))), null, new AbsorbingProgressDone, _ => true, _ => ())
    // Reads whether a directory of the sample's name remains in the working directory, then
    // deletes it either way so later runs start without it.
    val left = new File("OncoScanTemp").exists
    FileUtils.deleteQuietly(new File("OncoScanTemp"))
    assertEquals((false, "Female"), (left, project.existingSample("OncoScanTemp").get.factorValue(Sample.GENDER)))
    assertTrue(creator.problems.head, creator.problems.head.startsWith("HDF5 error"))
  }

  @Test def finalReportIsSplitIntoSamplesEachGivingRatiosAndBaf(): Unit = {
    val report = text("report.txt", "[Header]", "GSGT Version\t2.0.4", "Num Samples\t2", "[Data]",
      "SNP Name\tSample ID\tChr\tPosition\tLog R Ratio\tB Allele Freq",
      "rs1\tS1\t1\t1000\t0.5\t0.25", "rs2\tS1\tXY\t2000\t-0.5\t0.5", "rs3\tS1\t0\t3000\t0.1\t0.1", "rs4\tS1\t2\t4000\tNaN\t0.75",
      "rs1\tS2\t1\t1000\t0.1\t0.5")
    // Two rows point at the same report, one for S1 and one for S2. Both samples are created, and
    // S1 stores just one file, named S1.
    val created = creator(IlluminaFileType.NAME, "CytoSNP").createSamples(Array(row(report, Some("S1")), row(report, Some("S2"))),
      null, new AbsorbingProgressDone, _ => true, _ => (), (_, _) => true, None)
    val s = project.existingSample("S1").get
    assertEquals((Seq("S1", "S2"), Seq("S1"), "Female"), (created.toSeq, s.dnaData.listFilenames().toSeq, s.factorValue(Sample.GENDER)))
    FileProcessingTypes.storeFileProcessingType(s, new IlluminaFileType)
    val (cn, snp, discarded) = run(s)
    // XY becomes chrX and chromosome 0 gives no probe. rs4's NaN Log R keeps it out of the CN
    // table, but its BAF 0.75 still reaches the SNP table. S2's row is not in S1's data, and none
    // of these count as discarded.
    assertEquals(Map("chr1" -> Seq(Seq(1000, 1000, 0.5f)), "chrX" -> Seq(Seq(2000, 2000, -0.5f))), cn)
    assertEquals(Map("chr1" -> Seq(Seq(1000, 1000, 0.25f)), "chrX" -> Seq(Seq(2000, 2000, 0.5f)), "chr2" -> Seq(Seq(4000, 4000, 0.75f))), snp)
    assertEquals(0f, discarded, 0f)
  }

  @Test def blueFuseGivesTheRatioColumnOfUnflaggedProbes(): Unit = {
    val bf = text("bf.txt", "BlueFuse export", "", "CLONE\tCHROMOSOME\tPOSITION\tLOG2RATIO CH1/CH2\tFLAG",
      "RP1\t1\t1000.5\t0.5\tA", "RP2\t23\t2000\t-0.5\tA", "RP3\t2\t3000\t1\tE", "RP4\t99\t4000\t1\tA")
    val (cn, snp, discarded) = run(sample(BlueFuseFileType.NAME, "CGH", Seq(DNAFileType.File -> bf))())
    // RP1 at 1000.5 gives start 1000 and end 1001, and chromosome 23 becomes chrX. RP3, flagged E,
    // and RP4, on chromosome 99, are both absent, and 50 percent is 2 of the 4 clones. There is no
    // SNP data.
    assertEquals((Map("chr1" -> Seq(Seq(1000, 1001, 0.5f)), "chrX" -> Seq(Seq(2000, 2000, -0.5f))), Map(), 50f), (cn, snp, discarded))
  }

  @Test def existingSampleGetsOnlyAFittingRowsMissingModalityAndKeepsItsDataOnFailure(): Unit = {
    val s = sample(BlueFuseFileType.NAME, "CGH", Seq(DNAFileType.File -> text("a.txt", "x"), DNAFileType.File -> text("sv.vcf", "sv")))()
    // Each row carries only an SV file and names the existing sample, so the rows are matched
    // against that sample.
    def svRow(f: File, sampleType: String) = SampleCreationData.fromRow(null, null, null, f, "Female", sampleType, "Bionano", Some(s.name), null)
    val creator = this.creator(BlueFuseFileType.NAME, "CGH")
    val sv = text("sv.vcf", "other")
    // The three rows are a file that does not exist, a Tumor row and a Blood row. The sample keeps
    // type Blood, its two files and its SV content "sv", and one problem names the different
    // sample type Blood.
    val created = creator.createSamples(Array(svRow(new File(sv.getParentFile, "gone.vcf"), "Blood"), svRow(sv, "Tumor"), svRow(sv, "Blood")),
      null, new AbsorbingProgressDone, _ => false, _ => ())
    val read = project.existingSample(s.name).get
    assertEquals((Seq(s.name), "Blood", Seq("a.txt", "sv.vcf"), "sv\n"), (created.toSeq, read.sampleType, read.dnaData.listFilenames().toSeq,
      IOUtils.toString(read.dnaData.svData.streamSvFile().get.toStreamable.inputStream, "UTF-8")))
    assertTrue(creator.problems.mkString, creator.problems.exists(_.contains("different sample type Blood")))

    // Paired controls: each pair of array files shares the pair's seqvar, BAM, SV and gender entries
    val files = Array("e1", "c1", "e2", "c2").map(new File(_))
    val paired = SampleCreationData.fromCollections(files, Array(new File("v1"), new File("v2")), Array(null, null),
      Array(new File("s1"), new File("s2")), Array("Male", "Female"), new SampleType(NexusUser.user.dataStore, "Blood"), "", Array())
    assertEquals(Seq(("e1", "s1", "Male"), ("c1", "s1", "Male"), ("e2", "s2", "Female"), ("c2", "s2", "Female")),
      paired.toSeq.map(r => (r.arrayData.get.arrayFile.getName, r.svData.get.svFile.getName, r.gender)))
  }

  @Test def imaGeneGivesNormalisedRatiosOfExperimentToControlAtMappedClones(): Unit = {
    // Each spot file lists six clones with background median 10, and only the fifth clone, at
    // index 4, has flag 1.
    def spots(name: String, signals: Int*) = text(name, Seq("Begin Header", "End Header", "Begin Raw Data",
      "Field\tGene ID\tFlag\tSignal Mean\tBackground Median") ++
      Seq("RP11-1", "RP11-2", "RP11-3", "RP11-4", "RP11-5", "Unmapped").zip(signals).zipWithIndex.map { case ((id, v), i) =>
        s"A\t$id\t${if (i == 4) 1 else 0}\t$v\t10" } :+ "End Raw Data": _*)
    // Every experiment signal is twice the control's at the same clone.
    val s = sample(ImaGeneFileType.NAME, "CGH", Seq(DNAFileType.Experiment -> spots("e.txt", 400, 800, 1600, 3200, 100, 10),
      DNAFileType.Control -> spots("c.txt", 200, 400, 800, 1600, 50, 5)))()
    val (cn, _, discarded) = run(s)
    assertEquals(Map("chr1" -> Seq(1000000, 5000000), "chr2" -> Seq(2000000), "chrX" -> Seq(3000000)), cn.mapValues(_.map(_.head)))
    // Every returned ratio is expected to be 0 within 1e-6.
    assertTrue(cn.values.flatten.forall(r => math.abs(r(2).asInstanceOf[Float]) < 1e-6))
    // 100/3 percent is 2 of the 6 clones.
    assertEquals(100f / 3, discarded, 1e-4)
  }

  @Test def customFileGivesTheConfiguredColumns(): Unit = {
    // The entry names which input columns hold chromosome, start, end, log2 ratio and BAF; its
    // name, My Probes, then serves as the file processing type name.
    CustomFileType.dataStore.create(LPath("My Probes"), Map("structure" -> "probes", "chromosomeColumn" -> "Chrom", "startColumn" -> "Start",
      "endColumn" -> "End", "log2RatioColumn" -> "LR", "bAlleleFreqColumn" -> "BAF"))
    val f = text("custom.txt", "Chrom\tStart\tEnd\tLR\tBAF", "1\t100\t200\t0.5\t0.25", "23\t300\t400\t-0.5\t0.5", "chr99\t1\t2\t1\t1")
    val (cn, snp, _) = run(sample("My Probes", "Custom", Seq(DNAFileType.File -> f))())
    // Chromosome 23 becomes chrX, and chr99 gives no probe.
    assertEquals(Map("chr1" -> Seq(Seq(100, 200, 0.5f)), "chrX" -> Seq(Seq(300, 400, -0.5f))), cn)
    assertEquals(Map("chr1" -> Seq(Seq(100, 200, 0.25f)), "chrX" -> Seq(Seq(300, 400, 0.5f))), snp)
  }
}
