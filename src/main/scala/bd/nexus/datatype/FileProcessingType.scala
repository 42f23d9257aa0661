package bd.nexus.datatype

import bd.domainentities.core.Project
import bd.nexus.process.{FileProcess => ProcessFunction}
import legacy.bd.nexcommon.settings.ProcessingType

/**
  * A processing type specifically for processing genetic data via files.
  */
trait FileProcessingType extends ProcessingType {
  def getProcess(): ProcessFunction

  /**
    * @return the input types required for this processing type.
    */
  def inputs = Array("File")

  /**
    * Platform dependent gamma value.
    * Depends on the technology used to generate the data.
    *
    * The default is 1.0 just to be in the range but this should
    * always be overridden in the concrete classes or the returned
    * value used as base.
    */
  def gammaForPlatform(): Double = 1.0

  def getDNASampleCreator(manufacturer:String, platform:String,
                          organism:String, build:String, user:String,
                          host:String, project:Project): DNASampleCreator = {
    new DefaultDNASampleCreator(this, manufacturer, platform, organism, build,
                                user, host, project)
  }

  override def equals(other: Any): Boolean = {
    // Equality requires the exact same runtime class, so a subclass instance never equals its
    // parent type and the check stays symmetric.
    if (other == null || !other.getClass.equals(this.getClass)) {
      return false
    }
    val otherPt = other.asInstanceOf[FileProcessingType]
    // Cheap checks run first: name, step count and the parameter table model, before any per-step
    // adapter lookup.
    if (otherPt.getName != this.getName ||
        this.getStepNames.length != otherPt.getStepNames.length ||
        !this.getParamTableModel(true).equals(otherPt.getParamTableModel(true))) {
      return false
    }

    // Adapters are looked up on both sides by this object's step names, and the first mismatch
    // stops the scan.
    this.getStepNames.view.forall(adapterName => equalStepAdapter(adapterName, otherPt))
  }

  private def equalStepAdapter(adapterName: String, otherPt: FileProcessingType): Boolean = {
    val myAdapter = this.getStepAdapter(adapterName)
    val otherAdapter = otherPt.getStepAdapter(adapterName)
    myAdapter == otherAdapter
  }
}
