package bd.nexus.eventautomaticclassification.dsl.spec

/** The kind of an event; `x IS y` is true when kind x belongs to kind y. */
trait EventKindType {
  def name: String

  def IS(otherKind: EventKindType): Boolean

  override def toString: String = name
}
