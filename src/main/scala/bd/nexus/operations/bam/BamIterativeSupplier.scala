package bd.nexus.operations.bam

import java.util.{LinkedHashMap => JLinkedHashMap, Map => JMap}

import scala.collection.JavaConverters._

import bd.nexus.operations.cram.ProcCramRefManager
import htsjdk.samtools.{SamInputResource, SamReaderFactory, ValidationStringency}
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.util.CompletionException

/**
 * One sequential pass over a BAM/CRAM feeding each read to the consumers given (null ones are
 * left out). Unmapped, secondary, supplementary, duplicate and QC-failed reads are skipped, and
 * with stringent checks also reads of mapping quality 0 and paired reads not properly paired.
 */
class BamIterativeSupplier(cram: ProcCramRefManager, baf: BamIterativeConsumer, cn: ProbesBamIterativeConsumer,
                           depth: ReadDepthTrackBamConsumer) {
  import BamIterativeSupplier._

  private var stringentReadChecks = false

  def setStringentReadChecks(stringent: Boolean): Unit = stringentReadChecks = stringent

  /**
   * The header input serves the CRAM reference check; the reads come from the full input. Returns
   * the read counts (TOTAL_READS, USED_READS).
   */
  def run(organism: OrganismInfo, header: SamInputResource, full: SamInputResource): JMap[String, String] = {
    val consumers = Seq(baf, cn, depth).filter(_ != null)
    val factory = SamReaderFactory.makeDefault().validationStringency(getValidationStringencyFromSystemProperty(ValidationStringency.SILENT))
    cram.addCramRefToReaderIfNeeded(factory, header)
    val reader = factory.open(full)
    var total, used = 0L
    try {
      val chroms = reader.getFileHeader.getSequenceDictionary.getSequences.asScala.map(s => chromosomeName(organism, s.getSequenceName))
      if (chroms.forall(_.isEmpty))
        throw new CompletionException("The sequences of the BAM file do not match the chromosomes of " + organism.name)
      consumers.foreach(_.start(organism))
      for (rec <- reader.iterator.asScala) {
        total += 1
        val chrom = if (rec.getReferenceIndex < 0) None else chroms(rec.getReferenceIndex)
        val skip = rec.getReadUnmappedFlag || rec.isSecondaryOrSupplementary || rec.getDuplicateReadFlag ||
          rec.getReadFailsVendorQualityCheckFlag ||
          stringentReadChecks && (rec.getMappingQuality == 0 || rec.getReadPairedFlag && !rec.getProperPairFlag)
        if (!skip && chrom.isDefined) {
          used += 1
          consumers.foreach(_.accept(chrom.get, rec))
        }
      }
      consumers.foreach(_.finish())
    } finally reader.close()
    val stats = new JLinkedHashMap[String, String]
    stats.put("TOTAL_READS", total.toString)
    stats.put("USED_READS", used.toString)
    stats
  }
}

object BamIterativeSupplier {
  val OGM_BAM_FILE_EXTENSION = ".ogm.bam"
  val BAM_INDEX_FILE_EXTENSION = ".bai"
  /** The system property that sets the validation stringency of BAM reading. */
  val VALIDATION_STRINGENCY_PROPERTY = "via.bam.validation.stringency"

  def getValidationStringencyFromSystemProperty(default: ValidationStringency): ValidationStringency =
    sys.props.get(VALIDATION_STRINGENCY_PROPERTY).map(ValidationStringency.valueOf).getOrElse(default)

  /** The organism's name of a BAM sequence: as is, with "chr" prefixed, MT as chrM, 23 and 24 as chrX and chrY. */
  def chromosomeName(organism: OrganismInfo, name: String): Option[String] =
    Seq(name, "chr" + name, if (name == "MT") "chrM" else "", Map("23" -> "chrX", "24" -> "chrY").getOrElse(name, ""))
      .find(organism.isValidChromosomeName)
}
