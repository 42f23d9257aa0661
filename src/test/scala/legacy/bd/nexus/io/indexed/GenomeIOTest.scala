package legacy.bd.nexus.io.indexed

import java.io.{File, FileInputStream}

import scala.collection.mutable.ArrayBuffer

import org.junit.Assert._
import org.junit.Test

import legacy.bd.cgh.{TestOrganism, ValuedGenome, ValuedRegions}
import legacy.bd.cgh.model.ValuedRegionLists

class GenomeIOTest {

  @Test def writtenGenomeReadsBackInIndexOrderOnChannel0(): Unit = {
    val org = TestOrganism.organism
    val builder = ValuedRegionLists.create[Double](org)
    builder.add(ValuedRegions.create(org, 23, 5, 5, 0.1))
    builder.add(ValuedRegions.create(org, 0, 300, 400, -1.5))
    builder.add(ValuedRegions.create(org, 0, 100, 200, 2.0))
    val file = File.createTempFile("probes", ".ivg")
    try {
      GenomeIO.writeDoubleAsChannel0(file, "probes", new ValuedGenome(org, builder.extract()))
      val read = ArrayBuffer[(Int, Int, Int, Float, Int)]()
      val in = new FileInputStream(file)
      val name = try GenomeIO.read(in, (c, s, e, v, ch) => read += ((c, s, e, v, ch))) finally in.close()
      assertEquals("probes", name)
      assertEquals(Seq((0, 100, 200, 2.0f, 0), (0, 300, 400, -1.5f, 0), (23, 5, 5, 0.1f, 0)), read)
    } finally file.delete()
  }
}
