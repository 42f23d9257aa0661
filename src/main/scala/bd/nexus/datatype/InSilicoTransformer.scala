/*
 * Turns each raw dbNSFP record on a variant into typed predictor data. MutationAssessor v3,
 * MetaSVM and MetaLR values are collected into one in-silico container. FATHMM and
 * MutationAssessor v4 values are per-transcript, so they are spread onto the variant's Ensembl
 * transcripts by position in the "|"-separated transcript id list. Positions that match no
 * existing transcript become new transcripts. Bad values are rethrown as CompletionException
 * naming the predictor, and the raw records are removed from the variant at the end.
 */
package bd.nexus.datatype

import bd.dbentities.io.iae.gson.{BDIDbNSFPRaw, BDIInSilico, BDIMetaSVM, BDIMetaLR, BDIMutAssessor, IAETranscript, IAETranscripts, IAEVariant}
import legacy.bd.util.CompletionException
import scala.collection.JavaConverters.collectionAsScalaIterableConverter

/**
  * Transformer to convert/enrich the db annotations to the internal datamodel.
  */
object InSilicoTransformer {

  def transformInsilicoPredictors(variant: IAEVariant): Unit = {
    if (variant.hasDbNSFPRaw) {
      val inSilico = new BDIInSilico
      variant.getDbNSFPRaw.asScala foreach {
        elem =>
          getMutationAssessor(elem) foreach inSilico.addMutAssessor
          getMetaSVM(elem) foreach inSilico.addMetaSVM
          getMetaLR(elem) foreach inSilico.addMetaLR

          mergeInSilicoIntoTranscripts(elem, variant.getTranscriptsBySource)
      }

      // The container is attached only when at least one predictor was added, but the raw records
      // are removed either way.
      if (! (inSilico.isEmpty)) {
        variant.setInSilico(inSilico)
      }
      variant.removeDbNSFPRaw()  // set by transcripts or removed
    }
  }

  /**
    * Merge FATHMM and MutationAssessor by position (ENST) occurrence.
    */
  private def mergeInSilicoIntoTranscripts(anno: BDIDbNSFPRaw, variantTranscripts: IAETranscripts): Unit = {
    val delim = "\\|"
    // Only the numeric id is compared, so "ENST00000288602.6" and "ENST00000288602.4" both bind id
    // "00000288602" and count as the same transcript.
    val enstregex = """ENST([0-9]+)(.[0-9]+)*""".r
    val transcripts = anno.getEnsTranscriptId.split(delim)

    val mergers: Array[InSilicoTranscriptMerger] = Array(
      new FATHMMMerger(anno),
      new MutationAssessorMerger(anno)
    )

    for (i <- transcripts.indices) {
      val t = transcripts(i)
      var found = false

      for (candidateT: IAETranscript <- variantTranscripts.getEnsembl.asScala) {
        // Both strings must fully match the pattern, otherwise the binding throws a MatchError,
        // which is not wrapped in CompletionException.
        val enstregex(insilicoId, insilicoVer) = t
        val enstregex(candidateId, candidateVer) = candidateT.getTranscript

        // Every candidate with a matching id gets the values at index i, so duplicate transcripts
        // each receive them.
        if (candidateId.equals(insilicoId)) {
          mergers foreach (_.insertInto(candidateT, i))
          found = true
        }
      }

      // raw annotation was not merged into existing transcripts, thus, it must be inserted
      // to prevent loss of information
      if (! found) {
        val toInsert = new IAETranscript
        toInsert.setTranscript(t)
        // The protein id is taken at the same index i. If the protein list has fewer entries than
        // the transcript list, an out-of-bounds exception is thrown.
        toInsert.setProteinId(anno.getEnsProtId.split(delim)(i))  // assume equal no. of elems with tr
        mergers foreach (_.insertInto(toInsert, i))

        // An empty list is replaced by a new ArrayList holding the transcript instead of being
        // appended to.
        if (variantTranscripts.getEnsembl.isEmpty)  {
          val insList = new java.util.ArrayList[IAETranscript]()
          insList.add(toInsert)
          variantTranscripts.setEnsembl(insList)
        } else {
          variantTranscripts.getEnsembl.add(toInsert)
        }

      }

    }
  }

  private def getMutationAssessor(anno: BDIDbNSFPRaw): Option[BDIMutAssessor] =
    if (anno.hasMutationAssessor_v3) {
      try {
        Some(
          new BDIMutAssessor(
            anno.getMutAssessorScore_v3.toDouble,
            anno.getMutAssessorRankscore_v3.toDouble,
            anno.getMutAssessorUniprotId_v3,
            anno.getMutAssessorVariant_v3,
            anno.getMutAssessorPrediction_v3))
      } catch {
        case e: Exception =>
          throw new CompletionException("Invalid MutationAssessor annotation. " + e.getMessage)
      }
    } else None

  private def getMetaSVM(anno: BDIDbNSFPRaw): Option[BDIMetaSVM] =
    if (anno.hasMetaSvm) {
      try {
        Some(
          new BDIMetaSVM(
            anno.getMetaSvmScore.toDouble,
            anno.getMetaSvmRankscore.toDouble,
            anno.getMetaSvmPrediction))
      } catch {
        case e: Exception =>
          throw new CompletionException("Invalid MetaSVM annotation. " + e.getMessage)
      }
    } else None

  private def getMetaLR(anno: BDIDbNSFPRaw): Option[BDIMetaLR] =
    if (anno.hasMetaLr) {
      try {
        Some(
          new BDIMetaLR(
            anno.getMetaLrScore.toDouble,
            anno.getMetaLrRankscore.toDouble,
            anno.getMetaLrPrediction))
      } catch {
        case e: Exception =>
          throw new CompletionException("Invalid MetaLR annotation" + e.getMessage)
      }
    } else None

}

/**
 * Subclasses supply hasData and insertInternal. insertInto does nothing when hasData is false and
 * wraps any failure, such as an index past the split arrays, in CompletionException with the
 * predictor name.
 */
private abstract class InSilicoTranscriptMerger(val raw: BDIDbNSFPRaw, val name: String) {
  final val delim  = "\\|"

  def insertInto(transcript: IAETranscript, index: Int): Unit = {
    if (hasData) {
      try {
        insertInternal(transcript, index)
      } catch {
        case e: Exception =>
          throw new CompletionException("Invalid " + name + " annotation. " + e.getMessage)
      }
    }
  }

  /**
   * Without data this returns an empty array, so subclass fields can be built without splitting
   * the column.
   */
  protected def splitData(dataOrNull: String): Array[String] = if (hasData) {
    dataOrNull.split(delim)
  } else {
    Array.empty[String]
  }

  /**
   * A "." marks a missing value at that position and leaves the transcript field untouched. For
   * example, scores "0.5|.|1.2" at index 1 set nothing.
   */
  protected def ignoreDot(v: String): Option[String] = v match {
    case "." => None
    case _: String => Some(v)
  }
  protected def insertInternal(transcript: IAETranscript, index: Int) : Unit
  protected def hasData: Boolean

}

private class FATHMMMerger(raw: BDIDbNSFPRaw) extends InSilicoTranscriptMerger(raw, "FATHMM") {

  /**
   * The columns are split once, when the merger is built, and the same arrays are reused for every
   * transcript index.
   */
  val scores: Array[String] = splitData(raw.getFathmmScores)
  val predictions: Array[String] = splitData(raw.getFathmmPredictions)

  override def insertInternal(transcript: IAETranscript, index: Int): Unit = {
    ignoreDot(scores(index)) foreach (v => transcript.setFathmmScore(v.toDouble))
    ignoreDot(predictions(index)) foreach (v => transcript.setFathmmPrediction(v))
  }

  override def hasData: Boolean = raw.hasFathmm

}

private class MutationAssessorMerger(raw: BDIDbNSFPRaw) extends InSilicoTranscriptMerger(raw, "MutationAssessor") {

  /**
   * These are the v4 columns, separate from the v3 fields read by getMutationAssessor.
   */
  val scores: Array[String] = splitData(raw.getMutAssessorScores_v4)
  val predictions: Array[String] = splitData(raw.getMutAssessorPredictions_v4)

  override def insertInternal(transcript: IAETranscript, index: Int): Unit = {
    ignoreDot(scores(index)) foreach (v => transcript.setMutationAssessorScore(v.toDouble))
    ignoreDot(predictions(index)) foreach (v => transcript.setMutationAssessorPrediction(v))
  }

  override def hasData: Boolean = raw.hasMutationAssessor_v4

}
