package bd.nexus

import scala.collection.JavaConverters._

import org.junit.Assert._
import org.junit.{After, Before, Test}

import bd.collections.genome.{GenomeData, GenomeDataBuilder}
import bd.collections.tbl.Tuple
import bd.dbentities.EventConstants
import bd.dbentities.core.LPath
import bd.domainentities.core.{DNASampleData, NexusUser, Project, SimpleOrganismInfo, StandInHost}
import bd.nexus.operations.hrd.{HrdConfig, HrdProcessingParameters}
import bd.nexus.process.ogm.OgmCnvProcessTest.rows
import legacy.bd.cgh.{TestOrganism, ValuedGenome, ValuedRegions}
import legacy.bd.cgh.model.{OrganismInfo, ValuedRegionLists}
import legacy.bd.util.CompletionException

class HrdProcessingAdapterTest {
  private var host: StandInHost = _

  @Before def start(): Unit = host = new StandInHost

  @After def stop(): Unit = host.stop()

  private def params = new HrdProcessingParameters(
    HrdConfig.getHrdParameters(EventConstants.getHrdParameters(NexusUser.user.resourceStore).asJava))

  /** A probe every Mbp of chr1-chr4. */
  private def probes(org: OrganismInfo): ValuedGenome[Double] = {
    val list = ValuedRegionLists.create[Double](org)
    for (c <- 0 to 3; pos <- 1000000 to org.getChromosome(c).maxEnd by 1000000) list.add(ValuedRegions.create(org, c, pos, pos, 0.0))
    new ValuedGenome(org, list.extract())
  }

  private def calls(rows: (String, Int, Int, Int)*): Option[GenomeData] = {
    val builder = new GenomeDataBuilder(DNASampleData.intHeader)
    rows.foreach { case (c, s, e, v) => builder.add(c, Tuple(s, e, v)) }
    Some(builder.extract())
  }

  /**
   * chr1 (centromere 125 Mbp): telomeric loss, gain, AOH with a 1 Mbp gain inside; chr2: whole-chromosome AOH;
   * chr3 (centromere 91 Mbp): two AOH 2 Mbp apart, telomeric gain with allelic imbalance;
   * chr4 (centromere 50.4 Mbp): gain ending 5 Mbp before the centromere; chrX: loss.
   */
  @Test def glohLstLohAndTaiFollowTheRules(): Unit = {
    val org = SimpleOrganismInfo.getOrganismInfo("Human", "hg19", false)
    val cn = calls(("chr1", 1000000, 30000000, -1), ("chr1", 30000001, 50000000, 1), ("chr1", 170000000, 171000000, 1),
      ("chr3", 150000000, 198000000, 1), ("chr4", 5000000, 45000000, 1), ("chrX", 1000000, 50000000, -1))
    val snp = calls(("chr1", 150000000, 200000000, 1), ("chr2", 1000000, 243000000, 1), ("chr3", 10000000, 20000000, 1),
      ("chr3", 22000000, 30000000, 1), ("chr3", 150000000, 198000000, 2))
    val adapter = new HrdProcessingAdapter((probes(org), probes(org)), org, params)
    val result = adapter.performHrdProcessing(cn, snp)

    // copy-neutral AOH (all AOH less the 1 Mbp under the chr1 gain; the imbalance under the chr3 gain is no AOH) + autosomal loss
    assertEquals((50000001 + 242000001 + 10000001 + 8000001 - 1000001 + 29000001) * 100.0 / org.autosomeSize, result.getPercentGLOH, 1e-9)
    // chr1: loss|gain, gain|normal, normal|AOH, AOH|normal; chr3: AOH|normal, normal|gain (normal|AOH is under 10 Mbp);
    // chr4: none (the normal segments are under 10 Mbp on their arms of the breaks)
    assertEquals(Seq("chr1:30000000-30000001=1", "chr1:50000000-51000000=1", "chr1:149000000-150000000=1",
      "chr1:200000000-201000000=1", "chr3:30000000-31000000=1", "chr3:149000000-150000000=1"), rows(result.getLstBreakpoints))
    // not the whole chr2 nor chrX; the chr3 AOH joined over their gap
    assertEquals(Seq("chr1:1000000-30000000=1", "chr1:150000000-200000000=1", "chr3:10000000-30000000=1"), rows(result.getLohCalls))
    assertEquals(Seq("chr1:1000000-30000000=2", "chr3:150000000-198000000=2"), rows(result.getTaiCalls))

    val dna = new Project(NexusUser.user.dataStore.subDataStore(LPath("user", "bob")), "p1").sample("s1").dnaData()
    adapter.saveHrdResults(dna, result)
    assertEquals(Seq("6.0", "3.0", "2.0"), Seq("lst", "loh", "tai").map(m => dna.dataStore.attributes(LPath("hrd", m))("SCORE")))
  }

  @Test(expected = classOf[CompletionException])
  def organismWithoutTelomereAndCentromereDataFails(): Unit =
    new HrdProcessingAdapter((probes(TestOrganism.organism), probes(TestOrganism.organism)), TestOrganism.organism, params)
      .performHrdProcessing(None, None)
}
