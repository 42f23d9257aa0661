package legacy.bd.nexcommon.settings

import javax.xml.parsers.DocumentBuilderFactory

import org.w3c.dom.{Document, Element}

import legacy.bd.ui.table.{ParamValue, ParamValues}

object AbstractProcessingType {
  /** Tag of the element holding one processing type's settings (attributes name and id). */
  val PROCT = "ProcessingType"
}

/**
 * Saved as {@code <Settings><ProcessingType name id>} holding the type's {@code <param>}s and one
 * {@code <step>} per step, in step order.
 */
abstract class AbstractProcessingType(name: String, stepAdapters: Array[StepAdapter[_]]) extends ProcessingType {
  import AbstractProcessingType.PROCT

  def this(name: String) = this(name, Array[StepAdapter[_]]())

  protected val typeParamValues = new ParamValues
  private var id = name

  def getName(): String = name

  def getId(): String = id

  def setId(id: String): Unit = this.id = id

  def getStepNames(): Array[String] = stepAdapters.map(_.getName)

  def getStepAdapter(stepName: String): StepAdapter[_] = stepAdapters.find(_.getName == stepName).orNull

  def getParamTableModel(all: Boolean): ParamValues = typeParamValues

  def addParamValue(key: String, value: Any): ParamValue = typeParamValues.addParamValue(key, value.asInstanceOf[AnyRef])

  def getParamValue(key: String): AnyRef = typeParamValues.getValue(key)

  def save(doc: Document): Document = {
    val d = if (doc != null) doc else DocumentBuilderFactory.newInstance.newDocumentBuilder.newDocument
    if (d.getDocumentElement == null) d.appendChild(d.createElement("Settings"))
    val typeEl = d.createElement(PROCT)
    typeEl.setAttribute("name", name)
    typeEl.setAttribute("id", id)
    typeParamValues.save(typeEl)
    for (step <- stepAdapters) {
      val stepEl = d.createElement("step")
      step.save(stepEl)
      typeEl.appendChild(stepEl)
    }
    d.getDocumentElement.appendChild(typeEl)
    d
  }

  /**
   * Restores from el, or from the first processing-type element inside it. Saved steps this type
   * lacks are skipped; steps missing from the saved settings get setStepAbstentStatus.
   */
  def restore(el: Element): String = {
    val typeEl = if (el.getTagName == PROCT) el else el.getElementsByTagName(PROCT).item(0).asInstanceOf[Element]
    if (typeEl.hasAttribute("id")) id = typeEl.getAttribute("id")
    typeParamValues.restore(typeEl)
    val saved = XmlElements.children(typeEl, "step").map(s => s.getAttribute("name") -> s).toMap
    for (step <- stepAdapters) saved.get(step.getName) match {
      case Some(stepEl) => step.restoreOperation(stepEl)
      case None => step.setStepAbstentStatus()
    }
    null
  }

  override def equals(other: Any): Boolean = other match {
    case p: AbstractProcessingType => p.getClass == getClass && p.getName == name &&
      p.typeParamValues == typeParamValues && p.getStepNames.toSeq == getStepNames.toSeq &&
      getStepNames.forall(n => p.getStepAdapter(n) == getStepAdapter(n))
    case _ => false
  }

  override def hashCode: Int = name.hashCode
}
