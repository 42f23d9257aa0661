package bd.nexus.io.bam

import bd.dbentities.core.LPath
import bd.domainentities.core.{NexusUser, SimpleOrganismInfo, StandInHost}
import bd.nexus.platform.StaticNgsDataProvider
import bd.nexus.process.bam.TestBam
import org.junit.Assert._
import org.junit.Test

class NgsBamDepthStorerTest {
  @Test def readDepthIsComputedFromTheBamAndStored(): Unit = {
    val host = new StandInHost
    try {
      val organism = SimpleOrganismInfo.getOrganismInfo("Human", "hg19", false)
      val s = TestBam.ngsSample(host, "depth")
      assertFalse(s.dnaData.bamData.hasBAMReadDepth)
      val storer = new NgsBamDepthStorer(s)
      try {
        storer.computeDepthBins(organism, NexusUser.user.resourceStore, StaticNgsDataProvider)
        storer.storeDepthBins(organism)
      } finally storer.close()
      // The stored table has 10000-base bins per chromosome with 1-based inclusive bounds such as
      // 10001..20000, read back as UTF-8 text.
      val stored = s.dnaData.dataStore.stream(LPath("bam", "readDepth")).get.toStreamable().inputStream().readAllBytes()
      assertEquals(Seq("chromosome\tstart\tend\tdepth", "chr1\t1\t10000\t0.1", "chr1\t10001\t20000\t0.1",
        "chr1\t20001\t30000\t0.1", "chr2\t1\t10000\t0.2", "chr2\t10001\t20000\t0.1", "chrX\t1\t10000\t0.05"),
        new String(stored, "UTF-8").split("\n").toSeq)
      assertTrue(s.dnaData.bamData.hasBAMReadDepth)
    } finally host.stop()
  }
}
