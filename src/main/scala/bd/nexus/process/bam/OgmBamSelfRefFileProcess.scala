/*
 * Self-reference variant that plugs a SelfRefBamConsumer into the shared OGM BAM flow. It gives
 * the consumer the resource store and the sample's gender, and records the consumer version on the
 * sample. Unlike the MSR variant, it needs no data store or stored reference.
 */
package bd.nexus.process.bam

import bd.dbentities.core.ResourceStore
import bd.domainentities.core.{DNASampleData, Sample}
import bd.nexus.operations.bam.baf.BafFromOgmBamConsumer
import bd.nexus.operations.bam._
import legacy.bd.cgh.model.Gender.Male
import legacy.bd.cgh.model.OrganismInfo

/** OGM Self-Ref BAM file process. */
class OgmBamSelfRefFileProcess(bafOp: BafFromOgmBamConsumer, cnOp: SelfRefBamConsumer,
  depthOp: ReadDepthTrackBamConsumer) extends OgmBamFileProcess(bafOp, depthOp) {

  override def getCnOp: ProbesBamIterativeConsumer = cnOp

  override def setupCnOpAndSupplier(
    bamIterativeSupplier: BamIterativeSupplier, sample: Sample, organism: OrganismInfo
  ): Unit = {
    val nonOptResourceStore = resourceStore.getOrElse(throwMissingResourceStore())

    cnOp.setResourceStore(nonOptResourceStore)
    // An unknown gender becomes null, which never equals Male, so the consumer is told the sample
    // is not male.
    cnOp.setGenderIsMale(sample.gender.orNull == Male)

    sample.dnaData.setAttribute(DNASampleData.DATA_TYPE_VERSION, SelfRefBamConsumer.VERSION)
  }

  private def throwMissingResourceStore(): ResourceStore = {
    throw new IllegalArgumentException("resourceStore needed for Self-Ref BAM file processing.")
  }
}
