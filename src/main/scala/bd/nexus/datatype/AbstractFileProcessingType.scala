package bd.nexus.datatype

import legacy.bd.nexcommon.settings.{AbstractProcessingType, StepAdapter}

/**
 * The base of the file processing types: a processing type whose type-level parameters (e.g.
 * "Ratio Column") are saved and restored with its steps.
 */
abstract class AbstractFileProcessingType(name: String, adapters: Array[StepAdapter[_]])
  extends AbstractProcessingType(name, adapters) {

  def this(name: String) = this(name, Array[StepAdapter[_]]())
}

object AbstractFileProcessingType {
  /** Tag of the saved processing-type element; its attribute "name" is the type's name. */
  val PROCT: String = AbstractProcessingType.PROCT
}
