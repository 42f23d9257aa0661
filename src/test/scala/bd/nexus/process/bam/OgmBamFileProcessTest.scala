/*
 * Writes an OGM BAM of four reads over each of nine chr1 label positions, stores it with a new
 * sample, and runs an OgmBamSelfRefFileProcess built from a BAF consumer, a self-reference
 * consumer and a read-depth consumer against the user's resource store. The run returns a
 * copy-number table and a BAF table, which the test checks row by row, and the sample is then
 * expected to hold read-depth data. The host is created first and stopped in finally, even when an
 * assertion fails.
 */
package bd.nexus.process.bam

import java.nio.file.Files

import bd.dbentities.core.LPath
import bd.domainentities.core._
import bd.nexus.operations.bam.{ReadDepthTrackBamConsumer, SelfRefBamConsumer}
import bd.nexus.operations.bam.baf.{BafFromOgmBamConsumer, OgmBafCalcParams}
import bd.nexus.settings.BAMParam
import bd.nexus.srbam.SrBamSysCorrOgmCalculator
import org.junit.Assert._
import org.junit.Test
import bd.nexus.operations.bam.BamIterativeSupplier
import TestBam.Read

/**
 * An OGM BAM stored with the sample through the self-reference process, against the stand-in
 * host's resources (BAF clusters at chr1:1000..9000, centers 0.05, 0.5, 0.95; label positions).
 */
class OgmBamFileProcessTest {
  @Test def selfReferenceGivesCnAndLabelBafProbes(): Unit = {
    val host = new StandInHost
    try {
      val organism = SimpleOrganismInfo.getOrganismInfo("Human", "hg19", false)
      // four molecules over each label: with it at 1000-3000, half of them at 4000-6000, none at 7000-9000
      val reads = for (label <- 1000 to 9000 by 1000; k <- 0 until 4)
        yield Read("chr1", label - 10 - k, p => if (p == label && (label > 6000 || label > 3000 && k % 2 == 0)) 'N' else 'A')
      // The file is named after the sample plus the OGM BAM extension and placed in the host's
      // folder, and the chr1 length is the header's only sequence.
      val bam = TestBam.write(host.folder.resolve("s1" + BamIterativeSupplier.OGM_BAM_FILE_EXTENSION).toFile, Seq("chr1" -> 249250621), reads)
      val s = TestBam.project.sample("s1")
      s.create()
      s.dnaData.storeFile(bam, _ => ())

      val process = new OgmBamSelfRefFileProcess(
        new BafFromOgmBamConsumer(new OgmBafCalcParams(4, 30, BAMParam.DEFAULT_OGM_BAF_CLUSTER_FILE)),
        new SelfRefBamConsumer("Manufacturers/Bionano/OgmBamSelfRef/GenomeMasking.tsv", "Default", true, 10000,
          new SrBamSysCorrOgmCalculator("OgmLabels/RefPos_DLE1.cmap.gz")),
        new ReadDepthTrackBamConsumer)
      val (cn, baf) = process.withResourceStore(NexusUser.user.resourceStore).run(s, organism)

      // Every read lies within chr1:1-10000, which comes back as a single copy-number row with
      // value 0.
      assertEquals(Seq((1, 10000, 0f)), cn.chroms("chr1").rows.map(r => (r.i(0), r.i(1), r.f(2))))
      // Traced from the read generator: at 2000 no read carries N, giving BAF 0; at 5000 reads k=0
      // and k=2 do, 2 of 4, giving 0.5; at 8000 all four do, giving 1.
      assertEquals((1000 to 9000 by 1000).map(p => (p, if (p <= 3000) 0f else if (p <= 6000) 0.5f else 1f)),
        baf.chroms("chr1").rows.map(r => (r.i(0), r.f(2))))
      assertTrue(s.dnaData.bamData.hasBAMReadDepth)
    } finally host.stop()
  }

}
