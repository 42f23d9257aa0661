package bd.dbentities

import java.net.{InetAddress, InetSocketAddress}
import java.nio.file.Path

import bd.domainentities.core.NexusUser
import bd.nexus.io.bionano.BngType
import bd.nexus.transcripts.SeqVarInterestLevels
import org.junit.Assert._
import org.junit.Test
import stubs.HostStandIn

import scala.collection.JavaConverters._

/** The event constants in the stand-in's data folder, read as the server reads them at start. */
class EventConstantsTest {
  @Test def constantsFromTheResourceStoreFillTheRegistry(): Unit = {
    val loopback = InetAddress.getLoopbackAddress
    val server = HostStandIn.start(new InetSocketAddress(loopback, 0), Path.of("stubs/host-data"))
    // The finally stops the server even when a load or assertion fails; the lookups after it read
    // only what was loaded into SeqVarConstants.
    try {
      NexusUser.login("http", loopback.getHostAddress, server.getAddress.getPort, "processing", "standin-processing")
      val rs = NexusUser.user.resourceStore
      SeqVarConstants.setSeqVarEvents(EventConstants.getSeqVarEventTypes(rs))
      SeqVarConstants.setSeqVarConsequences(EventConstants.getSeqVarConsequences(rs))
      assertEquals(Set("minLstSegmentSize", "maxLstGapSize", "minLohEventSize", "maxLohGapSize", "minTaiEventSize",
        "maxTaiGapSize"), EventConstants.getHrdParameters(rs).keySet)
    } finally server.stop(0)

    assertEquals(3, SeqVarConstants.getSeqVarEventOrThrow("deletion").value)
    // Lookups are case-sensitive: "deletion" is found, "Deletion" throws IllegalArgumentException.
    try { SeqVarConstants.getSeqVarEventOrThrow("Deletion"); fail() } catch { case _: IllegalArgumentException => }
    assertEquals(Some("PolyPhen-2"), SeqVarConstants.getSeqVarPrediction("probably_damaging").flatMap(_.getSource))
    // "probably_damaging" is known as a prediction only, so the consequence lookup gives None.
    assertEquals(None, SeqVarConstants.getSeqVarConsequence("probably_damaging"))
    assertTrue(SeqVarConstants.getSeqVarConsequenceNames.toSet.contains("missense_variant"))
    // every label the interest ranking knows, other than the two reserved ones, is a known label
    val unknown = SeqVarInterestLevels.getLabelRankMap.keySet.asScala.filter(l =>
      SeqVarConstants.getSeqVarConsequence(l).isEmpty && SeqVarConstants.getSeqVarPrediction(l).isEmpty)
    assertEquals(Set(SeqVarInterestLevels.NO_TRANSCRIPT_KEY, SeqVarInterestLevels.NO_CONSEQ_KEY), unknown)

    assertTrue(BngType.isGeneDisruptionEventTypeForQuery(BngType.INTRACHR_FUSION))
    assertTrue(BngType.isDelDupEventTypeForQuery(BngType.GAIN))
    // A gain counts as a deletion/duplication type for queries, an insertion does not.
    assertFalse(BngType.isDelDupEventTypeForQuery(BngType.INSERTION))
  }
}
