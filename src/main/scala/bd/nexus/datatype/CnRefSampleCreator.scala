/*
 * A mixin that remembers one reference path and writes it into a sample's DNA attributes.
 */
package bd.nexus.datatype

import bd.domainentities.core.Sample

trait CnRefSampleCreator {

  private var referenceFile: Option[String] = None

  def setReferenceFile(reference: String): Unit =
    referenceFile = Some(reference)

  /**
   * Writes nothing unless setReferenceFile has been called.
   */
  def storeRefToSample(sample: Sample, refEntityType: String): Unit =
    referenceFile.foreach { x =>
      sample.dnaData.setAttribute(refEntityType, x)
    }

}
