/*
 * Parses an annotated position with Gson and keeps only its second variant, moving that allele's
 * depth onto it. It writes the position twice to a gzipped temporary file with IAEWriter and reads
 * it back with IAEReader, checking the position fields, the cleared sample depths, the kept
 * variant and its transcript.
 */
package bd.dbentities.io.iae.gson

import java.nio.file.Files

import com.google.gson.Gson
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class IAEWriterTest {
  private val annotated =
    """{"chromosome": "chr1", "position": 1000, "quality": 50.5,
      | "samples": [{"genotype": "0/2", "totalDepth": 30, "alleleDepths": [10, 5, 15]}],
      | "variants": [{"begin": 1000, "end": 1000, "variantType": "SNV"},
      |   {"begin": 1001, "end": 1002, "variantType": "deletion", "transcripts": {"refSeq": [
      |     {"transcript": "NM_1.2", "hgnc": "G1", "isCanonical": true, "consequence": ["frameshift_variant"]}]}}]}""".stripMargin

  @Test def writtenPositionsReadBack(): Unit = {
    val position = new Gson().fromJson(annotated, classOf[IAEPosition])
    val kept = position.getVariants.get(1)
    // Genotype "0/2" holds allele 2 but not allele 1.
    assertTrue(!position.getSample.isInGenotype(1) && position.getSample.isInGenotype(2))
    // alleleDepths is [10, 5, 15], so index 2 puts depth 15 on the kept deletion.
    kept.setAlleleDepth(position.getSample.getAlleleDepths.get(2))
    position.getSample.setAlleleDepths(null)
    position.setVariants(java.util.Arrays.asList(kept))

    val file = Files.createTempFile("SeqVarEvents", ".json.gz")
    val writer = new IAEWriter
    writer.beginPositions(file, IAEExclusionStrategy.newDefaultExclusionStrategy())
    writer.writePosition(position)
    writer.writePosition(position)
    writer.endPositions()
    writer.close()
    writer.ensureClosed()

    val in = Files.newInputStream(file)
    // The stream is closed in the finally before the file is deleted.
    val read = try IAEReader.readPositions(in, IAEExclusionStrategy.newDefaultExclusionStrategy()) finally in.close()
    Files.delete(file)
    assertEquals(2, read.size)
    val p = read.get(1)
    assertEquals(("chr1", 1000, 50.5, 30, false), (p.getChromosome, p.getPosition, p.getQuality,
      p.getSample.getTotalDepth, p.getSample.hasAlleleDepths))
    val v = p.getVariants.asScala.toList
    assertEquals(List((1001, 1002, "deletion")), v.map(x => (x.getBegin, x.getEnd, x.getVariantType)))
    val t = v.head.getAllTranscripts.get(0)
    // getTranscriptWithoutVer drops the ".2" version from "NM_1.2".
    assertEquals(("NM_1", true, Seq("frameshift_variant")), (t.getTranscriptWithoutVer, t.getIsCanonical,
      v.head.getDistinctConsequences.asScala.toSeq))
  }
}
