/*
 * A processing type that supplies an SNVProcess for each sample. Two types are equal when they
 * have the same class, name, step count and parameter table model, and each step name has equal
 * adapters on both sides.
 */
package bd.nexus

import bd.domainentities.core.Sample
import legacy.bd.nexcommon.settings.ProcessingType

trait SNVProcessingType extends ProcessingType {

  /**
    * Gets the SNVProcess for the given sample
    */
  def getProcess(sample: Sample): SNVProcess

  override def equals(other: Any) : Boolean = {
    if (other == null || other.getClass != getClass) return false
    val otherPt = other.asInstanceOf[SNVProcessingType]
    if (otherPt.getName != getName || getStepNames.length != otherPt.getStepNames.length ||
      !getParamTableModel(true).equals(otherPt.getParamTableModel(true)))
      return false

    // The lengths already match, so only this side's step names are walked, and the first unequal
    // adapter stops the check.
    getStepNames.view.forall(adapterName => equalStepAdapter(adapterName, otherPt))
  }

  private def equalStepAdapter(adapterName: String, otherPt: SNVProcessingType): Boolean = {
    val myAdapter = getStepAdapter(adapterName)
    val otherAdapter = otherPt.getStepAdapter(adapterName)
    // A step with no adapter (null) on either side makes the types unequal, even when both sides
    // lack it.
    myAdapter != null && otherAdapter != null && myAdapter.equals(otherAdapter)
  }
}
