package legacy.bd.nexcommon.settings

import org.w3c.dom.Element

import legacy.bd.ui.table.{ParamValue, ParamValues}

/**
 * An operation type that owns its parameters. They are saved as {@code <param>} children of the
 * type's {@code <operation name>} element.
 *
 * @param description help text for the type (not used here)
 */
abstract class AbstractOperationType[T](name: String, description: String) extends OperationType {

  def this(name: String) = this(name, null)

  /** Made here, before subclass bodies add their parameters. */
  protected val paramValues = new ParamValues

  def getName(): String = name

  def getDisplayName(): String = name

  def getOperation(): T

  def getParamTableModel(): ParamValues = paramValues

  def addParamValue(key: String, value: Any): ParamValue = paramValues.addParamValue(key, value.asInstanceOf[AnyRef])

  def addParamValue(key: String, label: String, value: Any): ParamValue =
    paramValues.addParamValue(key, label, value.asInstanceOf[AnyRef])

  def addParamValue(key: String, label: String, value: Any, group: String): ParamValue =
    paramValues.addParamValue(key, label, value.asInstanceOf[AnyRef], group)

  def getDoubleValue(key: String): Double = paramValues.getDoubleValue(key)

  def getIntValue(key: String): Int = paramValues.getIntValue(key)

  def getStringValue(key: String): String = paramValues.getStringValue(key)

  def getBooleanValue(key: String): Boolean = paramValues.getBooleanValue(key)

  /** The value, or null when there is no such parameter. */
  def valueOf(key: String): AnyRef = Option(paramValues.getByName(key)).map(_.getValue[AnyRef]).orNull

  def setValue(key: String, value: Any): Unit = paramValues.setValue(key, value.asInstanceOf[AnyRef])

  /** Whether the saved operation element holds the parameter. */
  protected def hasParam(el: Element, key: String): Boolean = savedParam(el, key).isDefined

  /** The saved text of the parameter, or null. */
  protected def getParam(el: Element, key: String): String = savedParam(el, key).map(_.getAttribute("value")).orNull

  private def savedParam(el: Element, key: String) = XmlElements.children(el, "param").find(_.getAttribute("name") == key)

  /**
   * Restores the saved parameters this type has, each keeping the class of its value.
   *
   * @return a warning, or null
   */
  def restoreParameters(el: Element): String = {
    paramValues.restore(el)
    null
  }

  private[settings] def saveParameters(el: Element): Unit = paramValues.save(el)

  override def equals(other: Any): Boolean = other match {
    case o: AbstractOperationType[_] => o.getClass == getClass && o.getName == name && o.paramValues == paramValues
    case _ => false
  }

  override def hashCode: Int = name.hashCode
}
