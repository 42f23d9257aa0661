package legacy.bd.nexcommon.settings

import org.w3c.dom.Element

private[settings] object XmlElements {
  /** The child elements of el with that tag, in document order. */
  def children(el: Element, tag: String): Seq[Element] = {
    val nodes = el.getChildNodes
    (0 until nodes.getLength).map(nodes.item).collect { case e: Element if e.getTagName == tag => e }
  }
}
