package legacy.bd.nexcommon.settings

import org.w3c.dom.Element

import legacy.bd.ui.table.ParamValues

/**
 * One processing step: its name, a display name, the operation types to choose from (the first
 * is selected at the start; there may be none) and parameters common to all of them.
 *
 * Saved as {@code <step name selected>} holding the common {@code <param>}s and one
 * {@code <operation name>} per operation type.
 */
class StepAdapter[T](stepName: String, label: String, operationTypes: Array[_ <: OperationType]) {

  def this(stepName: String, operationTypes: OperationType*) = this(stepName, stepName, operationTypes.toArray)

  def this(stepName: String, label: String, operationTypes: OperationType*) = this(stepName, label, operationTypes.toArray)

  def this(stepName: String, operationTypes: Array[_ <: OperationType]) = this(stepName, stepName, operationTypes)

  private val opTypes: Seq[OperationType] = operationTypes.toList
  private var selected: OperationType = opTypes.headOption.orNull
  private val commonParamValues = new ParamValues

  def getName(): String = stepName

  def displayName: String = label

  def getCommonParamValues(): ParamValues = commonParamValues

  /** Null when the step has no operation types. */
  def getSelectedOperationType(): OperationType = selected

  /** Selects the operation type with that name; an unknown name leaves the selection. */
  def setOperationType(opName: String): Unit = Option(getOperationWithName(opName)).foreach(selected = _)

  def getOperationWithName(opName: String): OperationType = opTypes.find(_.getName == opName).orNull

  /** A new operation of the selected type, or null when there is none. */
  def getOperation(): T = if (selected == null) null.asInstanceOf[T] else selected.getOperation().asInstanceOf[T]

  /** Runs when restored settings hold no element for this step. */
  def setStepAbstentStatus(): Unit = {}

  /** Restores the common parameters, each operation type's parameters and the selection. */
  def restoreOperation(stepEl: Element): Unit = {
    commonParamValues.restore(stepEl)
    for (opEl <- XmlElements.children(stepEl, "operation")) getOperationWithName(opEl.getAttribute("name")) match {
      case op: AbstractOperationType[_] => op.restoreParameters(opEl)
      case _ =>
    }
    setOperationType(stepEl.getAttribute("selected"))
  }

  private[settings] def save(stepEl: Element): Unit = {
    stepEl.setAttribute("name", stepName)
    if (selected != null) stepEl.setAttribute("selected", selected.getName)
    commonParamValues.save(stepEl)
    for (op <- opTypes) {
      val opEl = stepEl.getOwnerDocument.createElement("operation")
      opEl.setAttribute("name", op.getName)
      op match {
        case a: AbstractOperationType[_] => a.saveParameters(opEl)
        case _ =>
      }
      stepEl.appendChild(opEl)
    }
  }

  override def equals(other: Any): Boolean = other match {
    case s: StepAdapter[_] => s.getName == stepName && s.selectedName == selectedName &&
      s.commonParamValues == commonParamValues && s.opTypes == opTypes
    case _ => false
  }

  override def hashCode: Int = stepName.hashCode

  private def selectedName = Option(selected).map(_.getName).orNull
}
