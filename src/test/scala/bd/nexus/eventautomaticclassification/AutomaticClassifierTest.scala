/*
 * Drives AutomaticClassifier with scripted rules. classify passes copy-number, sequence-variant or
 * structural-variant events with the classes Pathogenic, VUS and Benign, and gets back results per
 * kind in input order. At construction the static sequence-variant event types map ids 1, 2 and 3
 * to SNV, insertion and deletion, and the variant values used below refer to these ids. Other
 * tests check that script errors report the user's line and that a RegionManager request made from
 * inside its own callback is still served.
 */
package bd.nexus.eventautomaticclassification

import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID
import java.util.concurrent.{CountDownLatch, TimeUnit}

import bd.dbentities.io.UserInputException
import bd.dbentities.{SeqVarConstants, SeqVarEvent}
import bd.dbentities.core.LPath
import bd.domainentities.core.{NexusUser, StandInHost}
import bd.domainentities.newregions.RegionFile
import bd.nexus.RegionManager
import bd.nexus.eventautomaticclassification.api.{CnDtEvent, SeqvarDtEvent, SvDtEvent}
import bd.nexus.eventautomaticclassification.dsl.ClassificationResult
import legacy.bd.cgh.{ChromosomeRegion, ValuedGenome, ValuedRegions}
import legacy.bd.cgh.TestOrganism.organism
import legacy.bd.cgh.model.ValuedRegionLists
import legacy.bd.util.Fun
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class AutomaticClassifierTest {
  SeqVarConstants.setSeqVarEvents(Seq(SeqVarEvent("SNV", 1), SeqVarEvent("insertion", 2), SeqVarEvent("deletion", 3)))

  /**
   * Every other constructor argument is fixed, so a test chooses only the rule script and the
   * event lists.
   */
  private def classify(script: String, cn: List[CnDtEvent] = null, seqvar: List[SeqvarDtEvent] = null,
                       sv: List[SvDtEvent] = null) =
    new AutomaticClassifier(organism, script, cn, null, seqvar, sv, null, new RegionManager, null,
      Array("Pathogenic", "VUS", "Benign"), true, null, null, None, None, null, null).execute()

  /**
   * A valued region on chromosome index chrom; the value is the copy-number change or, for
   * sequence variants, the event-type id.
   */
  private def call(chrom: Int, start: Int, end: Int, value: Int) =
    ValuedRegions.create(organism, chrom, start, end, Integer.valueOf(value))

  /**
   * Runs the script on one small gain and returns the number after "Line" in the
   * UserInputException message, or an empty string when no such exception is thrown.
   */
  private def userLine(script: String): String =
    try { classify(script, cn = List(CnDtEvent(call(0, 1, 10, 1)))); "" }
    catch { case e: UserInputException => """Line (\d+):""".r.findFirstMatchIn(e.getMessage).get.group(1) }

  @Test def classifiesCnCallsBySizeInInputOrder(): Unit = {
    val rule =
      """if (EVENT_TYPE IS Loss) {
        |  if (LENGTH >= 1000000) CLASSIFY("Pathogenic", "large loss") else CLASSIFY("VUS")
        |} else if ((EVENT_TYPE IS Gain) && LENGTH >= 1000000) CLASSIFY("VUS", "large gain")
        |""".stripMargin
    // Positive values act as gains and negative values as losses. The 2000000-base gain gives
    // "large gain", the 5000-base loss gives VUS with an empty description, and the 3000000-base
    // loss gives Pathogenic. The 10..20 gain matches no rule, and 1..1000000 still reaches the
    // 1000000 bound, giving "large gain".
    val calls = List(call(5, 1, 2000000, 1), call(0, 1, 5000, -1), call(2, 100, 3000000, -2), call(0, 10, 20, 1),
      call(1, 1, 1000000, 2))
    val result = classify(rule, cn = calls.map(CnDtEvent))
    assertEquals(Seq(("VUS", "large gain"), ("VUS", ""), ("Pathogenic", "large loss"), ("", ""), ("VUS", "large gain")),
      result.cn.asScala.map(r => (r.getValue.classification, r.getValue.description)).toSeq)
    // Results keep the input order, not genome order, as the starts show.
    assertEquals(calls.map(_.getRegion.start), result.cn.asScala.map(_.start).toList)
    assertTrue(result.snp.isEmpty && result.seqvar.isEmpty && result.sv.isEmpty)
  }

  @Test def reportsTheUserLineOfCompileRunAndRuleErrors(): Unit = {
    assertEquals("3", userLine("CLASSIFY(\"VUS\")\n\nNO_SUCH_KEYWORD\n"))
    assertEquals("2", userLine("CLASSIFY(\"VUS\")\nval n = LENGTH / (LENGTH - LENGTH)\n"))
    assertEquals("2", userLine("\nCLASSIFY(\"Unknown\")\n"))
  }

  @Test def regionAskedForAgainByItsCallbackIsDelivered(): Unit = {
    val host = new StandInHost
    try {
      val store = NexusUser.user.dataStore.subDataStore(LPath("lists"))
      store.put(LPath("r"), "chrom\tstart\tend\nchr1\t100\t200\n".getBytes(UTF_8))
      val (manager, file, delivered) = (new RegionManager, new RegionFile(store, "Human", "hg19", "r"), new CountDownLatch(2))
      // The callback asks for the same file again on its first call only. The latch of 2 needs
      // both deliveries, each holding one chr1 region, within ten seconds, so a request made from
      // inside a delivery must also be answered.
      def ask(again: Boolean): Unit = manager.getRegion(organism, file, new Fun[ValuedGenome[RegionManager.RegionValue], Void] {
        override def eval(vg: ValuedGenome[RegionManager.RegionValue]): Void = {
          if (again) ask(false)
          if (vg.get("chr1").size == 1) delivered.countDown()
          null
        }
      })
      ask(true)
      assertTrue(delivered.await(10, TimeUnit.SECONDS))
    } finally host.stop()
  }

  @Test def classifiesSequenceVariantsAndStructuralVariants(): Unit = {
    val rule =
      """if (EVENT_TYPE IS SNV) CLASSIFY("Benign")
        |else if (EVENT_TYPE IS deletion) CLASSIFY("VUS", "small deletion")
        |else if ((EVENT_TYPE IS Loss) && LENGTH > 5000) CLASSIFY("Pathogenic", "large deletion")
        |else if (EVENT_TYPE IS Translocation) CLASSIFY("VUS")
        |""".stripMargin
    val noGenes = ValuedRegionLists.createEmpty[String](organism)
    // Values 1, 3 and 2 are the ids of SNV, deletion and insertion, which give Benign, "small
    // deletion" and no result.
    val variants = List(1, 3, 2).map(v => SeqvarDtEvent(call(0, 100, 101, v), noGenes, ""))
    def sv(kind: String, length: Int) = SvDtEvent(kind, UUID.randomUUID, 20, 50, length, 0.5, 10,
      Seq(new ChromosomeRegion(organism, 3, 1000, 1000 + length)), Nil)
    // The 8000-base DELETION counts as a Loss over 5000 and becomes Pathogenic, and the
    // interchromosomal translocation becomes VUS. The INSERTION and the 100-base DELETION match
    // nothing. Results are paired with each event's uid.
    val svs = List(sv("DELETION", 8000), sv("INTERCHR_TRANSLOCATION", 1), sv("INSERTION", 9000), sv("DELETION", 100))
    val result = classify(rule, seqvar = variants, sv = svs)
    assertEquals(Seq(ClassificationResult("Benign", ""), ClassificationResult("VUS", "small deletion"), ClassificationResult.NONE),
      result.seqvar)
    assertEquals(svs.map(_.uid) zip Seq(ClassificationResult("Pathogenic", "large deletion"), ClassificationResult("VUS", ""),
      ClassificationResult.NONE, ClassificationResult.NONE), result.sv)
  }
}
