package bd.nexus.process.bam

import java.nio.file.Files

import bd.LegacyImplicits._
import bd.collections.genome.GenomeData
import bd.dbentities.core.LPath
import bd.domainentities.SampleClass
import bd.domainentities.core._
import bd.nexus.{DNASampleProcessor, DNATaskProcessor}
import bd.nexus.datatype.{BAMFileType, BAMMultiscaleFileType, BAMSelfRefFileType, CnRefSampleCreator, FileProcessingTypes, SampleCreationData}
import bd.nexus.operations.bam.{MultiscaleRefBamConsumer, ProbesBamIterativeConsumer, ReadDepthTrackBamConsumer, SelfRefBamConsumer}
import bd.nexus.operations.bam.baf.BafFromBamConsumer
import bd.nexus.platform.{ClientURI, StaticNgsDataProvider}
import bd.nexus.process.CNVSeq
import bd.nexus.settings.BAMParam
import bd.nexus.settings.bam.{BAMDNAProcessingType, BamRefDbEntityCreator}
import bd.nexus.settings.io.ProcTypesStore
import bd.nexus.srbam.SrBamSysCorrNgsCalculator
import legacy.bd.framework.AbsorbingProgressDone
import org.junit.Assert._
import org.junit.{After, Before, Test}

/**
 * TestBam.ngsSample through the multiscale and self-reference file processes; samples of its BAM made by the
 * BAM file types' creators processed behind the licence check.
 */
class BamFileProcessTest {
  private var host: StandInHost = _

  @Before def start(): Unit = host = new StandInHost

  @After def stop(): Unit = host.stop()

  /**
   * Organism info and system data are looked up on each use, after start has made the host.
   */
  private def organism = SimpleOrganismInfo.getOrganismInfo("Human", "hg19", false)

  private def system = NexusUser.user.systemStore.systemData

  /** The stand-in's SNP file; BAF from at least 20 bases of quality 20 in reads of mapping quality 30. */
  private def run(s: Sample, cn: ProbesBamIterativeConsumer) = {
    val process = new BamFileProcess(new BafFromBamConsumer(20, 30, 20, BAMParam.DEFAULT_SNP_BIN_FILE), cn, new ReadDepthTrackBamConsumer)
    // The consumers give BAF, copy number and a read-depth track; tests take the copy-number
    // probes as the first element of the result.
    process.withResourceStore(NexusUser.user.resourceStore).withSystemDataStore(system).withNgsDataProvider(StaticNgsDataProvider)
      .run(s, organism)
  }

  /** A male sample made by the file type's creator (reference TestMsr) with its settings, processed. */
  private def created(fileType: BAMFileType, name: String, sampleType: String): Sample = {
    val bam = TestBam.ngsBam(host, name)
    // Only a copy-number reference creator is given a reference file; any other creator is used as
    // it is returned.
    val creator = fileType.getDNASampleCreator(FileProcessingTypes.BDI, "NGS", "Human", "hg19", "bob", "here", TestBam.project)
    creator match { case c: CnRefSampleCreator => c.setReferenceFile("TestMsr") case _ => }
    // One male row is created, with every check accepting and progress discarded, and the sample
    // is then looked up by name in TestBam.project.
    creator.createSamples(Array(SampleCreationData.fromRow(bam, null, ClientURI(bam.toURI), null, Sample.MALE, sampleType, null,
      Some(name), null)), null, new AbsorbingProgressDone, _ => true, _ => ())
    val s = TestBam.project.existingSample(name).get
    FileProcessingTypes.storeFileProcessingType(s, fileType)
    s.dnaData.dataStore.putFile(LPath(DNASampleData.PROCESSING_SETTINGS), ProcTypesStore.storeToTempFile(new BAMDNAProcessingType))
    val user = NexusUser.user
    // A failed run ends with the sample's STATUS and STATUS_MSG set rather than an exception,
    // which the CNVseq check below relies on.
    new DNASampleProcessor(s, organism, new SampleType(system, sampleType), user.queryClient, user.resourceStore, system,
      DNATaskProcessor.loadHPOData(user.resourceStore), StaticNgsDataProvider, user.remoteKb).processSingleSample()
    s
  }

  /**
   * Maps each chromosome to (start, end, value) taken from columns 0, 1 and 2 of its rows, so
   * probe tables compare as plain tuples.
   */
  private def rows(gd: GenomeData) = gd.chroms.map { case (c, t) => c -> t.rows.map(r => (r.i(0), r.i(1), r.f(2))) }

  @Test def multiscaleAndSelfReferenceGiveCnAndBafProbes(): Unit = {
    // Four 1000-base-minimum bins of depth 2 over chr1 and chr2. createRef stores the header
    // values as attributes, reducing the BAM input paths to file names joined by commas.
    val refFile = Files.writeString(Files.createDirectory(host.folder.resolve("refs")).resolve("TestMsr.msr"),
      Seq("##fileformat=MSBAMREF1", "##MinimumBinWidth=1000", "##BinnableRegionsFile=/refs/binnable.bed",
        "##AverageReadLength=50", "##TargetNucsPerBin=20000", "##MinimumNucsPerBin=10000", "##MaximumNeighborBinGap=5000",
        "##AllowBinGroupOverlap=false", "##BuilderVersion=1.0", "##BuilderBuildNumber=7", "##TotalBinGroups=4",
        "##GenomeBuild=hg19", "##BamInputFile=/bams/ref1.bam", "##BamInputFile=/bams/ref2.bam", "##RawDepthFile=/depth/ref1.depth",
        "#chromosome\tstart\tend\tdepth", "chr1\t1\t10000\t2", "chr1\t10001\t20000\t2", "chr2\t1\t10000\t2",
        "chr2\t10001\t20000\t2").mkString("\n")).toFile
    val ref = new BamRefDbEntityCreator("bob", refFile).createRef(system, new AbsorbingProgressDone, BamReference.ENTITY_TYPE)
    val refAttrs = system.attributes(LPath(BamReference.ENTITY_TYPE, "hg19", "TestMsr"))
    assertEquals(("TestMsr", "1000", "1", "hg19", "ref1.bam,ref2.bam"), (ref.name, refAttrs(BamReference.MIN_BIN_WIDTH),
      refAttrs(CnRefBase.REF_FILE_FORMAT_VER), refAttrs(CnRefBase.BUILD_ATTR), refAttrs(BamReference.BAM_USED)))

    // made by the file type's creator from the BAM, processed behind the licence check
    val msr = created(new BAMMultiscaleFileType, "msr", "NGS")
    val (msrCn, baf) = DNASampleProcessor.loadProbeGds(msr, organism)
    val expectedCn = Map("chr1" -> Seq((1, 10000, 0f), (10001, 20000, 0f)), "chr2" -> Seq((1, 10000, 1f), (10001, 20000, 0f)))
    // Copy number changes only in the chr2 1..10000 probe, the single call covers chr2 1..20000,
    // and the status must be PROCESSED.
    assertEquals((DNASampleData.PROCESSED, expectedCn, Map("chr2" -> Seq((1, 20000, 1f)))),
      (msr.dnaData.getAttributeVal(DNASampleData.STATUS), rows(msrCn), rows(msr.dnaData.calls.get)))
    assertEquals(Map("chr1" -> Seq((5000, 5000, 0.5f), (15020, 15020, 1f)), "chr2" -> Seq((5000, 5000, 0.25f))), rows(baf))
    assertEquals((MultiscaleRefBamConsumer.VERSION, true), (msr.dnaData.getAttributeVal(DNASampleData.DATA_TYPE_VERSION),
      msr.dnaData.bamData.hasBAMReadDepth))
    // Of 131 reads, 130 were used.
    assertEquals(Map("TOTAL_READS" -> "131", "USED_READS" -> "130"), msr.dnaData.dataStore.attributes(LPath("bam", "stats")))

    // the masked bin is left out; chrX of the male sample holds one copy
    val (srCn, _) = run(TestBam.ngsSample(host, "sr"), new SelfRefBamConsumer(
      "Manufacturers/BioDiscovery/SelfReferenceBam/GenomeMasking.tsv", "Default", true, 10000, new SrBamSysCorrNgsCalculator))
    // The self-reference result adds a chrX bin of value 0 to the multiscale probes.
    assertEquals(expectedCn + ("chrX" -> Seq((1, 10000, 0f))), rows(srCn))

    // a CNV-seq sample type needs bins of 250 kb: the reference's 1 kb fails, the self-reference default 1 Mb passes
    system.updateAttributes(LPath("sampleTypes", "CNVseq"), Map("sampleClass" -> SampleClass.LOW_RES_WGS))
    // The sample is still returned, with ERROR status and the minimum-bin message.
    val cnvSeqMsr = created(new BAMMultiscaleFileType, "cnvSeqMsr", "CNVseq").dnaData
    assertEquals((DNASampleData.ERROR, BamFileProcess.CNV_SEQ_MINIMUM_BIN_MSG),
      (cnvSeqMsr.getAttributeVal(DNASampleData.STATUS), cnvSeqMsr.getAttributeVal(DNASampleData.STATUS_MSG)))
    // The self-reference type with the Default mask gives one 1..1000000 bin per chromosome and
    // finishes processed.
    val sr = created(new BAMSelfRefFileType(Nil, List("Default")), "cnvSeqSr", "CNVseq")
    val bins = rows(DNASampleProcessor.loadProbeGds(sr, organism)._1).mapValues(_.map(r => (r._1, r._2)))
    assertEquals((DNASampleData.PROCESSED, Seq("chr1", "chr2", "chrX").map(_ -> Seq((1, 1000000))).toMap),
      (sr.dnaData.getAttributeVal(DNASampleData.STATUS), bins))
  }

  /** Two-sided p-values of the Geary-Hinkley statistic of each bin's test/reference ratio, against N(0, 1). */
  @Test def cnvSeqPValuesOfTheRatioOfTestToReferenceCounts(): Unit = {
    // test counts x (mean 40) over reference counts y (mean 22.5): t = 0.199 at ratio 2, -0.482 at ratio 4/3
    val p = CNVSeq.process(1000, Map("chr1" -> IndexedSeq(10, 20, 30, 30)), Map("chr1" -> IndexedSeq(20, 40, 60, 40)))("chr1")
    // p = 2(1 − Φ(|t|)): Φ(0.199) ≈ 0.579 gives about 0.842 for the three bins with ratio 2, and
    // Φ(0.482) ≈ 0.685 gives about 0.630 for the last bin.
    assertArrayEquals(Array(0.84251, 0.84251, 0.84251, 0.62949), p, 1e-5)
  }
}
