package legacy.bd.nexcommon.settings

import org.w3c.dom.{Document, Element}

import legacy.bd.ui.table.ParamValues

/**
 * A named set of processing steps, looked up by step name, with type-level parameters; saved to
 * and restored from XML.
 */
trait ProcessingType {
  def getName(): String

  /** The name of these settings, e.g. "Default VCF". */
  def getId(): String

  def setId(id: String): Unit

  def getStepNames(): Array[String]

  /** Null when the type has no step of that name. */
  def getStepAdapter(stepName: String): StepAdapter[_]

  def getParamTableModel(all: Boolean): ParamValues

  /** Appends these settings to doc, or to a new document when doc is null. */
  def save(doc: Document): Document

  /** @return a warning, or null */
  def restore(el: Element): String
}
