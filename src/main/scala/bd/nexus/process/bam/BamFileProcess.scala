/*
 * Reads one sample's BAM file in a single pass that feeds three consumers together: copy-number
 * probes, B-allele frequency probes and read-depth bins. run sets up the copy-number consumer by
 * its kind, either multiscale reference or self reference, and checks bin widths for
 * low-resolution WGS samples. It then runs the supplier, saves processing statistics and depth
 * bins, and returns the copy-number and BAF probes as a pair. The companion object holds the
 * 250000 minimum bin width and its error messages.
 */
package bd.nexus.process.bam

import scala.collection.JavaConversions.mapAsScalaMap
import bd.dbentities.core.DataStore
import bd.domainentities.SampleClass
import bd.domainentities.core.BamReference
import bd.domainentities.core.BamReferenceLoader
import bd.domainentities.core.DNASampleData.DATA_TYPE_VERSION
import bd.domainentities.core.DNASampleData.CAPTURE_BIAS
import bd.domainentities.core.Sample
import bd.domainentities.core.SampleType
import bd.nexus.io.bam.NgsBamDepthStorer
import bd.nexus.msbam.MsBamRefReader
import bd.nexus.msbam.MsBamReferenceInfo
import bd.nexus.operations.bam.BamIterativeSupplier
import bd.nexus.operations.bam.MultiscaleRefBamConsumer
import bd.nexus.process.FileProcess
import bd.nexus.operations.bam.SelfRefBamConsumer
import bd.nexus.operations.bam.baf.BafFromBamConsumer
import bd.nexus.operations.bam.ProbesBamIterativeConsumer
import bd.nexus.operations.bam.ReadDepthTrackBamConsumer
import bd.nexus.operations.cram.ProcCramRefManager
import bd.nexus.platform.PlatformURIMapper.clientUri
import legacy.bd.util.CompletionException
import legacy.bd.cgh.model.Gender
import bd.collections.genome.GenomeData
import legacy.bd.cgh.model.OrganismInfo

class BamFileProcess(
	bafOp: BafFromBamConsumer,
	cnOp : ProbesBamIterativeConsumer,
	depthOp: ReadDepthTrackBamConsumer) extends FileProcess {
  import BamFileProcess._

  def run(sample: Sample, organism: OrganismInfo): (GenomeData, GenomeData) = {
    // Both stores must be set before run; a missing one fails with IllegalArgumentException before
    // any file is opened.
    val nonOptDataStore      = systemDataStore    .getOrElse(throw new IllegalArgumentException("systemDataStore needs to be specified for BAM file processing."    ))
    val nonOptResourceStore  = resourceStore      .getOrElse(throw new IllegalArgumentException("resourceStore needs to be specified for BAM file processing."      ))
    bafOp.setResourceStore(nonOptResourceStore)
    // True only when the sample type's class is LOW_RES_WGS, and only then do the bin-width checks
    // below reject anything.
    val isCnvSeqSampleClass  = checkIfIsCnvSeqSampleClass(nonOptDataStore, sample)

    val cramRefManager : ProcCramRefManager = ProcCramRefManager.create(nonOptResourceStore, organism.species, organism.build)
    val bamIterativeSupplier = new BamIterativeSupplier(cramRefManager, bafOp, this.cnOp, depthOp)

    // Only two consumer kinds are matched, so any other ProbesBamIterativeConsumer raises a
    // MatchError here.
    cnOp match {
      case multiscaleRefOp : MultiscaleRefBamConsumer => {
        val referenceInfo = readReferenceInfo(nonOptDataStore, sample, organism)

        checkMinimumBinWidth(isCnvSeqSampleClass, referenceInfo.config.getMinimumBinWidth);

        multiscaleRefOp.setReferenceInfo(referenceInfo);
        multiscaleRefOp.setAlternateProcessing(sample.dnaData.bamData.alternateProcessing);
        // Gender is passed only when the control gender is known.
        if (sample.controlGender.isDefined)
        	multiscaleRefOp.setGenderIsMale(sample.controlGender.get == Gender.Male);

        bamIterativeSupplier.setStringentReadChecks(referenceInfo.config.getStringentReadChecks());

        // Records which consumer version produced this sample's data.
        sample.dnaData.setAttribute(DATA_TYPE_VERSION, MultiscaleRefBamConsumer.VERSION);
      }
      case selfRefOp: SelfRefBamConsumer => {
    	selfRefOp.setResourceStore(resourceStore.get)
    	// orNull turns an unknown gender into null, which never equals Male, so an unknown gender
    	// is treated as not male.
    	selfRefOp.setGenderIsMale(sample.gender.orNull == Gender.Male);

        checkTargetBinWidth(isCnvSeqSampleClass, selfRefOp.getTargetBinWidth);
        sample.dnaData.setAttribute(DATA_TYPE_VERSION, SelfRefBamConsumer.VERSION);
      }
    }

    val bamURI = sample.dnaData.bamData.fileDbURI
    if (bamURI.isEmpty)
    	throw new IllegalStateException("BamMultiscaleFileProcess: URI of BAM file is missing/undefined")

    val bamClientUri = clientUri(bamURI.get)
    if (this.ngsDataProvider.isEmpty) {
      throw new IllegalStateException("ngsDataProvider must be specified to load BAM data")
    }

    // Two separate input resources are opened on the same URI, given to the supplier as header
    // input and full input respectively.
    val bamHeaderInput = this.ngsDataProvider.get.createSamInputResource(bamClientUri);
    val bamFullInput = this.ngsDataProvider.get.createSamInputResource(bamClientUri);

    // Run all consumers over the BAM data and keep the resulting processing statistics
    val processingStats = bamIterativeSupplier.run(organism, bamHeaderInput, bamFullInput);
    // Statistics are copied to a Scala map on the sample and then persisted.
    sample.dnaData.bamData.processingStats = processingStats.toMap
    sample.dnaData.bamData.saveProcessingStats()

    // Store the results of the depth bins into the NGS Read Depth table
    val ngsBamDepthStorer = new NgsBamDepthStorer(sample);
    // The finally block closes the storer even if extracting or storing the depth bins throws.
    try {
      ngsBamDepthStorer.setDepthBins(depthOp.extractDepthBins());
      ngsBamDepthStorer.storeDepthBins(organism);
    } finally {
      ngsBamDepthStorer.close();
    }

    // Probes are extracted only after the supplier run, once the consumers have seen all reads.
    val result = (cnOp.extractProbes(), bafOp.extractProbes())
    cnOp match {
      case multiscaleRefOp : MultiscaleRefBamConsumer => {
    	// Capture bias is recorded only for the multiscale-reference consumer and only when it
    	// produced a score; other consumers skip this step.
    	val captureScore = multiscaleRefOp.getCaptureScore
    	if (captureScore.isPresent) {
    		sample.dnaData.setAttribute(CAPTURE_BIAS, captureScore.get().toString());
    	}
      }
      case _ =>
    }

    result
  }

  private def readReferenceInfo(nonOptDataStore: DataStore, sample: Sample, organism: OrganismInfo): MsBamReferenceInfo = {
    val entityType            = BamReference.ENTITY_TYPE
    // The reference name is looked up in the sample's attributes under the BamReference entity
    // type key.
    val referenceName         = sample.dnaData.getAttributeVal(entityType)
    val bamReferenceLoader    = new BamReferenceLoader(entityType)
    val bamReference          = bamReferenceLoader.loadRef(nonOptDataStore, organism.build, referenceName)
    new MsBamRefReader().read(bamReference, organism)
  }

  private def checkIfIsCnvSeqSampleClass(nonOptDataStore: DataStore, sample: Sample): Boolean = {
    val sampleType = new SampleType(nonOptDataStore, sample.sampleType);
    // Only LOW_RES_WGS counts; every other sample class gives false.
    return SampleClass.LOW_RES_WGS.equals(sampleType.getSampleClass());
  }

  /**
   * Throws an exception if the Minimum Bin Size is not set to an acceptable level
   * for CNV-seq processing.
   *
   *
   * @param isCnvSeqSampleClass
   * @param minimumBinWidth
   */
  private def checkMinimumBinWidth(isCnvSeqSampleClass: Boolean, minimumBinWidth: Int) {
    // Example: a low-resolution WGS sample whose reference has a minimum bin width of 100000
    // fails, since 100000 < 250000; other sample classes pass at any width.
    if (isCnvSeqSampleClass && minimumBinWidth < CNV_SEQ_MIN_BIN_WIDTH)
        throw new CompletionException(CNV_SEQ_MINIMUM_BIN_MSG);
  }

  /**
   * Throws an exception if the Target Bin Size is not set to an acceptable level
   * for CNV-seq processing.
   *
   * @param isCnvSeqSampleClass
   * @param targetBinWidth
   */
  private def checkTargetBinWidth(isCnvSeqSampleClass: Boolean, targetBinWidth: Int) {
    // Same rule as the minimum-bin check, applied to the self-reference target bin width.
    if (isCnvSeqSampleClass && targetBinWidth < CNV_SEQ_MIN_BIN_WIDTH)
        throw new CompletionException(CNV_SEQ_TARGET_BIN_MSG);
  }

  /**
   * Always reports zero discarded data.
   */
  def discardedPercent(): Float = 0f
}

object BamFileProcess {
  /**
   * Bin width in bases; 250000 is the 250Kb named in both messages.
   */
  val CNV_SEQ_MIN_BIN_WIDTH = 250000
  val CNV_SEQ_MINIMUM_BIN_MSG = "CNVSeq samples must use an MSR reference with a Minimum Bin Width of at least 250Kb"
  val CNV_SEQ_TARGET_BIN_MSG = "CNVSeq samples must have a Self-Reference Target Bin Width of at least 250Kb"
}
