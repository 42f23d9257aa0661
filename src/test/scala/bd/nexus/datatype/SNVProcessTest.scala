package bd.nexus.datatype

import java.io.{File, FileOutputStream, FileReader}
import java.nio.file.{Files, Path}
import java.util.Properties
import java.util.zip.GZIPOutputStream

import scala.collection.JavaConverters._
import scala.util.{Success, Try}

import bd.dbentities.core.LPath
import bd.dbentities.io.iae.gson.{IAEExclusionStrategy, IAEPosition}
import bd.dbentities.{EventConstants, SeqVarConstants}
import bd.domainentities.core.{DNASampleData, DbURI, NexusUser, Project, Sample, SimpleOrganismInfo, StandInHost}
import bd.domainentities.customvcf.CustomVcfFileType
import bd.nexus.SNVProcess
import bd.nexus.io.gtc.GtcToVcfTest
import bd.nexus.io.vcf.{NirvanaCommandProvider, VcfCoreParser}
import bd.nexus.operations.snv.{NirvanaAnnotVersionChecker, VariantFilterOperation, VcfFilterLabelExclusionOperation, VcfFilterLabelOperation}
import bd.nexus.platform.StaticNgsDataProvider
import bd.nexus.resource.NexusResources
import bd.nexus.settings.{GxACytoNirvanaProcessingType, NirvanaCmdProcessingType, SNVProcessingTypes, VCFProcessingType}
import bd.nexus.settings.cytoseq.IlluminaNirvanaProcess
import com.google.gson.Gson
import legacy.bd.util.CompletionException
import org.junit.Assert._
import org.junit.{After, Before, Test}

/** SNV processes (E1, E2, E3 on a GTC, E4, E5, and E's selection from the sample's stored setting) on a VCF written here, their events stored on the stand-in host and read back. */
class SNVProcessTest {
  /**
   * JUnit 4 builds a new instance per test, so each test writes its own temporary VCF and stop
   * deletes it. The records sit on either side of the filter: quality 30, depth 10, a LowQ label,
   * a CSQ allele frequency of 0.2, a chrUn contig, and a two-ALT record whose genotype 0/2 calls
   * the CA insertion.
   */
  private val vcf = Files.writeString(Files.createTempFile("sample", ".vcf"),
    """##fileformat=VCFv4.2
      |##INFO=<ID=CSQ,Number=.,Type=String,Description="Consequence annotations from Ensembl VEP. Format: Allele|Consequence|SYMBOL|Feature|AF|gnomADg_AF">
      |##INFO=<ID=SCORE,Number=A,Type=Float,Description="score">
      |##INFO=<ID=SOM,Number=0,Type=Flag,Description="somatic">
      |##FORMAT=<ID=GT,Number=1,Type=String,Description="Genotype">
      |##FORMAT=<ID=DP,Number=1,Type=Integer,Description="Depth">
      |##FORMAT=<ID=AD,Number=R,Type=Integer,Description="Allele depths">
      |#CHROM	POS	ID	REF	ALT	QUAL	FILTER	INFO	FORMAT	S1
      |chr17	7577550	.	C	T	60	PASS	CSQ=T|missense_variant|TP53|NM_000546.5|0.002|;SCORE=2.5	GT:DP:AD	0/1:40:20,20
      |chr17	7577560	.	C	G	60	PASS	CSQ=G|missense_variant|TP53|NM_000546.5|0.2|	GT:DP:AD	0/1:40:20,20
      |chr17	7577570	.	C	G	30	PASS	.	GT:DP:AD	0/1:40:20,20
      |chr17	7577580	.	C	G	60	PASS	.	GT:DP:AD	0/1:10:5,5
      |chr17	7577590	.	C	G	60	LowQ	.	GT:DP:AD	0/1:40:20,20
      |chr17	7577600	.	C	G,CA	60	q10	CSQ=CA|intron_variant|TP53|NM_000546.5||0.001;SCORE=1,2;SOM	GT:DP:AD	0/2:40:20,1,19
      |chrUn	100	.	A	G	60	PASS	.	GT:DP:AD	0/1:40:20,20
      |""".stripMargin)
  /**
   * Running this binary on a .java file runs that file from source, which is how the Nirvana stub
   * is executed both here and in the configured commands.
   */
  private val java = System.getProperty("java.home") + "/bin/java"
  private var host: StandInHost = _
  /**
   * Counter behind the sample names s1, s2 and so on; each vcfSample call takes the next value, so
   * samples in project p1 stay distinct within a test.
   */
  private var samples = 0

  /**
   * Loads the static sequence-variant event types and consequences from the new host's resource
   * store before any test builds events.
   */
  @Before def start(): Unit = {
    host = new StandInHost
    SeqVarConstants.setSeqVarEvents(EventConstants.getSeqVarEventTypes(NexusUser.user.resourceStore))
    SeqVarConstants.setSeqVarConsequences(EventConstants.getSeqVarConsequences(NexusUser.user.resourceStore))
  }

  /**
   * Stops the host and then deletes this instance's VCF; the GTC and Nirvana output files are
   * deleted inside their own tests.
   */
  @After def stop(): Unit = {
    host.stop()
    Files.delete(vcf)
  }

  /** Quality 50, depth 20, GAF, 1000 Genomes and gnomAD genome frequencies 1 %. */
  private def filter(checker: Option[NirvanaAnnotVersionChecker]) = VariantFilterOperation(Some(1.0), Some(50.0), Some(20),
    Some(false), Some(false), Map("1000 Genomes frequency (%)" -> Some(1.0), "gnomAD genome frequency (%)" -> Some(1.0)), checker)

  /**
   * Replaces the whole Nirvana command set with one nirvana.command entry that runs the stub on
   * the given table and the {input} placeholder.
   */
  private def nirvanaTable(table: String): Unit = {
    val commands = new Properties
    commands.setProperty("nirvana.command", s"$java stubs/NirvanaStandIn.java $table {input}")
    NirvanaCommandProvider.getInstance.setCommands(commands)
  }

  /** The README's processing.config and the process of a shipped setting, as DNASampleProcessor wires it. */
  private def shipped(dataType: String, setting: String) = {
    // Loads processing.config into the command provider, then resolves the named setting of the
    // data type for Human hg19 and builds its process with a null sample, attaching the resource
    // store and that data type's SNV platform path.
    val config = new Properties
    config.load(new FileReader("stubs/nirvana/processing.config"))
    NirvanaCommandProvider.getInstance.setCommands(config)
    new SNVProcessingTypes(NexusUser.user.systemStore.systemData, NexusUser.user.resourceStore).getProcessingType("Human", "hg19",
      dataType, setting).getProcess(null) withResourceStore NexusUser.user.resourceStore withPlatformPath
      NexusResources.pathToSnvPlatform("Human", "hg19", dataType)
  }

  private def vcfSample(source: Path): Sample = {
    samples += 1
    // Makes a Blood sample in project p1 under user/bob whose sequence-variant data is registered
    // as a VCF at the file's URI with the Default VCF setting.
    val sample = new Project(NexusUser.user.dataStore.subDataStore(LPath("user", "bob")), "p1").sample("s" + samples)
    sample.create("Blood")
    sample.dnaData.seqvarData.create(DbURI(source.toUri.toString), "VCF", "Default VCF")
    sample
  }

  /** Runs the process with the file as the sample's source (a new sample unless given), stores the events and reads them back. */
  private def run(process: SNVProcess, source: Path, sample: Sample = null): Seq[IAEPosition] = {
    // A given sample is used as it is, so its source must already be stored, as the GTC test does;
    // otherwise a fresh VCF sample is made from source.
    val s = Option(sample).getOrElse(vcfSample(source))
    // The events go to a temporary gzip JSON file that is stored on the sample and deleted in
    // finally even when the run throws; the positions are then read back from the sample's store,
    // not from that file.
    val events = Files.createTempFile("SeqVarEvents", ".json.gz")
    try {
      process.withNgsDataProvider(StaticNgsDataProvider).run(s, SimpleOrganismInfo.getOrganismInfo("Human", "hg19", false), events)
      s.dnaData.seqvarData.storeEvents(events.toFile)
    } finally Files.delete(events)
    s.dnaData.seqvarData.retrieveEvents(IAEExclusionStrategy.newDefaultExclusionStrategy)
  }

  /** Per position: begin, type, allele depth, genes, consequences and canonical flags of its variants. */
  private def summary(positions: Seq[IAEPosition]) = positions.map(p => p.getPosition -> p.getVariants.asScala.toList.map { v =>
    // The transcripts are listed once and reused for gene names and canonical flags, so the two
    // lists line up; alleleDepth is read from the variant's Gson JSON form.
    val t = v.getAllTranscripts.asScala.toList
    (v.getBegin, v.getVariantType, new Gson().toJsonTree(v).getAsJsonObject.get("alleleDepth").getAsInt,
      t.map(_.getHgnc), v.getDistinctConsequences.asScala.toList, t.map(_.getIsCanonical))
  })

  @Test def vcfProcessFiltersByLabelQualityDepthGenotypeAndFrequency(): Unit = {
    // Two records remain. The first is 7577550 (QUAL 60, DP 40, CSQ AF 0.002). The second is the
    // G,CA record, which becomes a single insertion at 7577601 because genotype 0/2 calls only the
    // second ALT; its allele depth is 19, taken from AD 20,1,19. 7577560 has an AF of 0.2, which
    // is 20 % against the 1 % bound; 7577570 and 7577580 fall below quality 50 and depth 20.
    val events = run(new VCFProcess(new VcfFilterLabelExclusionOperation(Set(" LowQ")), filter(None)), vcf)
    // No stream stays open on the VCF
    val open = Option(new File("/proc/self/fd").listFiles).toSeq.flatten.map(f => Try(Files.readSymbolicLink(f.toPath)))
    assertFalse(open.contains(Success(vcf.toRealPath())))
    assertEquals(List(
      7577550 -> List((7577550, "SNV", 20, List("TP53"), List("missense_variant"), List(true))),
      7577600 -> List((7577601, "insertion", 19, List("TP53"), List("intron_variant"), List(true)))), summary(events))
  }

  @Test def nirvanaAnnotatesTheVariantsAndItsOutputIsReadAsIlluminaNirvanaInput(): Unit = {
    // 7577560 is kept on this path, although the plain VCF process drops it.
    val events = run(shipped(NirvanaCmdProcessingType.NAME, "Example VCF Nirvana"), vcf)
    val expected = List(
      7577550 -> List((7577550, "SNV", 20, List("TP53"), List("missense_variant"), List(true))),
      7577560 -> List((7577560, "SNV", 20, List("TP53"), List("missense_variant"), List(true))))
    assertEquals(expected, summary(events))

    // Runs the stub directly on the same table and VCF, gzips its standard output and feeds that
    // file to IlluminaNirvanaProcess; the same two positions must come back.
    val output = Files.createTempFile("nirvana", ".json.gz")
    val annotate = new ProcessBuilder(java, "stubs/NirvanaStandIn.java", "stubs/nirvana/annotations.tsv", vcf.toString).start()
    val gzip = new GZIPOutputStream(new FileOutputStream(output.toFile))
    try annotate.getInputStream.transferTo(gzip) finally gzip.close()
    assertEquals(expected, summary(run(new IlluminaNirvanaProcess(filter(None)), output)))
    Files.delete(output)

    // With missing.tsv the stub exits with code 1, and the run must throw a CompletionException
    // whose message starts with that exit code; fail() catches a run that returns normally.
    nirvanaTable("stubs/nirvana/missing.tsv")
    try {
      run(new VCFNirvanaCmdProcess(VcfFilterLabelOperation.DEFAULT, filter(None)), vcf)
      fail()
    } catch {
      case e: CompletionException => assertTrue(e.getMessage, e.getMessage.startsWith("Nirvana subprocess exited with code 1 "))
    }
  }

  @Test def gxaCytoNirvanaCallsTheGtcGenotypesAtTheLociOfThePlatformManifest(): Unit = {
    // The GTC genotypes AB, BB and no-call match the manifest's three loci in order: rs1 becomes
    // 0/1 C>T at 7577550, rs2 becomes 1/1 A>G at 55241650, and the uncalled rs3 is dropped, which
    // leaves two positions.
    val gtc = Files.createTempFile("s", ".gtc")
    Files.write(gtc, GtcToVcfTest.gtc(2, 3, 0))
    Files.writeString(host.folder.resolve("resources/Organisms/Human/hg19/SNVDataTypes/GxA-Cyto Nirvana/GSA_VCFManifest.tsv"),
      "Name\tChr\tMapInfo\tRef\tAlleleA\tAlleleB\nrs1\tchr17\t7577550\tC\tC\tT\nrs2\tchr7\t55241650\tA\tA\tG\nrs3\tchr17\t7577560\tC\tC\tG\n")
    val s = new Project(NexusUser.user.dataStore.subDataStore(LPath("user", "bob")), "p1").sample("g")
    s.create("Blood")
    // The GSA platform attribute and the stored GTC are set before run, which is handed this
    // sample so that it does not make a VCF sample.
    s.dnaData.updateAttributes(Map(DNASampleData.PLATFORM -> "GSA"))
    s.dnaData.storeFile(gtc.toFile, _ => ())
    val events = run(shipped(GxACytoNirvanaProcessingType.NAME, "Example GxA-Cyto Nirvana"), gtc, s)
    assertEquals(List(7577550 -> List("TP53"), 55241650 -> List("EGFR")), events.map(p => p.getPosition ->
      p.getVariants.asScala.toList.flatMap(_.getAllTranscripts.asScala.map(_.getHgnc))))
    Files.delete(gtc)
  }

  @Test def customVcfProcessThroughNirvanaStoresTheCustomInfoFields(): Unit = {
    // SCORE and SOM are enabled as custom fields named score and somatic; CSQ is enabled and
    // marked reserved.
    val fileType = new CustomVcfFileType("Scored", Map("SCORE" -> Map("enabled" -> "true", "name" -> "score", "type" -> "Float"),
      "SOM" -> Map("enabled" -> "true", "name" -> "somatic", "type" -> "Flag"), "CSQ" -> Map("enabled" -> "true", "reserved" -> "true")))
    nirvanaTable("stubs/nirvana/annotations.tsv")
    val events = run(new CustomVCFProcess(VcfCoreParser.Type.NIRVANA_COMMAND, fileType, new VcfFilterLabelExclusionOperation(Set("LowQ")),
      filter(None)), vcf)
    // Three variants are stored. 7577550 has SCORE 2.5 and no SOM flag, and 7577560 has no SCORE.
    // The 7577600 insertion has the per-ALT SCORE=1,2, which gives 2.0 for the called second
    // allele, and its SOM flag is set.
    assertEquals(List(Map("score" -> 2.5, "somatic" -> false), Map("somatic" -> false), Map("score" -> 2.0, "somatic" -> true)),
      events.flatMap(_.getVariants.asScala).map(_.getCustomFields.asScala.toMap))
  }

  @Test def vcfSettingStoredOnTheSampleSelectsTheVcfTypeWhoseProcessRunsAsTheServerDoes(): Unit = {
    val system = NexusUser.user.systemStore.systemData
    val sample = vcfSample(vcf)
    // A new sample has no stored setting, so no processing type is found until storeSetting writes
    // one.
    assertEquals(None, SNVProcessingTypes.getProcessingType(sample, system))
    val setting = new SNVProcessingTypes(system, NexusUser.user.resourceStore).getProcessingType("Human", "hg19", "VCF", "Default VCF")
    SNVProcessingTypes.storeSetting(sample, setting)
    val pt = SNVProcessingTypes.getProcessingType(sample, system).get
    assertEquals((classOf[VCFProcessingType], "Default VCF"), (pt.getClass, pt.getId))
    // The process is built from the type read back from the sample, with that sample passed in; it
    // keeps only position 7577550.
    val process = pt.getProcess(sample) withResourceStore NexusUser.user.resourceStore withPlatformPath
      NexusResources.pathToSnvPlatform("Human", "hg19", VCFProcessingType.NAME)
    assertEquals(List(7577550 -> List((7577550, "SNV", 20, List("TP53"), List("missense_variant"), List(true)))),
      summary(run(process, vcf, sample)))
  }
}
