/*
 * Multiscale-reference variant, whose copy-number consumer is a MultiscaleRefBamConsumer
 * configured from a stored BAM reference named on the sample. Setup loads that reference and
 * passes it to cnOp, along with the resource store, the alternate-processing flag and the control
 * gender if there is one. Setup also copies the reference's stringent-read-check setting onto the
 * supplier and records the consumer version. run wraps the base run and afterwards stores a
 * capture score when one is present.
 */
package bd.nexus.process.bam

import bd.collections.genome.GenomeData
import bd.dbentities.core.{DataStore, ResourceStore}
import bd.domainentities.core.{BamReference, BamReferenceLoader, DNASampleData, Sample}
import bd.nexus.msbam.MsBamRefReader
import bd.nexus.operations.bam.baf.BafFromOgmBamConsumer
import bd.nexus.operations.bam._
import legacy.bd.cgh.model.{Gender, OrganismInfo}

/** OGM MSR BAM file process. */
class OgmBamMsrFileProcess(bafOp: BafFromOgmBamConsumer, cnOp: MultiscaleRefBamConsumer,
  depthOp: ReadDepthTrackBamConsumer) extends OgmBamFileProcess(bafOp, depthOp) {

  override def getCnOp: ProbesBamIterativeConsumer = cnOp

  override def setupCnOpAndSupplier(
    bamIterativeSupplier: BamIterativeSupplier, sample: Sample, organism: OrganismInfo
  ): Unit = {
    val nonOptDataStore = systemDataStore.getOrElse(throwMissingDataStore())
    val nonOptResourceStore = resourceStore.getOrElse(throwMissingResourceStore())

    val referenceInfo = readReferenceInfo(nonOptDataStore, sample, organism)
    cnOp.setReferenceInfo(referenceInfo)
    cnOp.setResourceStore(nonOptResourceStore)
    cnOp.setAlternateProcessing(sample.dnaData.bamData.alternateProcessing)
    // Gender is passed on only when a control gender exists; otherwise cnOp is left unchanged.
    if (sample.controlGender.isDefined) cnOp.setGenderIsMale(sample.controlGender.get == Gender.Male)

    bamIterativeSupplier.setStringentReadChecks(referenceInfo.config.getStringentReadChecks)

    sample.dnaData.setAttribute(DNASampleData.DATA_TYPE_VERSION, MultiscaleRefBamConsumer.VERSION)
  }

  override def run(sample: Sample, organism: OrganismInfo): (GenomeData, GenomeData) = {
    val result = super.run(sample, organism)
    // This is read after super.run, where the BAM file is consumed. If the score is absent, no
    // CAPTURE_BIAS attribute is written.
    val captureScore = cnOp.getCaptureScore
    if (captureScore.isPresent) sample.dnaData.setAttribute(DNASampleData.CAPTURE_BIAS, captureScore.get.toString)
    result
  }

  /**
   * The reference name is the sample attribute keyed by the OGM BAM entity type. It is loaded for
   * the organism's build and parsed by MsBamRefReader.
   */
  private def readReferenceInfo(nonOptDataStore: DataStore, sample: Sample, organism: OrganismInfo) = {
    val entityType = BamReference.OGM_BAM_ENTITY_TYPE
    val referenceName = sample.dnaData.getAttributeVal(entityType)
    val bamReferenceLoader = new BamReferenceLoader(entityType)
    val bamReference = bamReferenceLoader.loadRef(nonOptDataStore, organism.build, referenceName)
    new MsBamRefReader().read(bamReference, organism)
  }

  private def throwMissingDataStore(): DataStore = {
    throw new IllegalArgumentException("dataStore needed for OGM MSR BAM file processing.")
  }

  private def throwMissingResourceStore(): ResourceStore = {
    throw new IllegalArgumentException("resourceStore needed for OGM MSR BAM file processing.")
  }
}
