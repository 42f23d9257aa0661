package bd.nexus.eventautomaticclassification.dsl.impl.keyword

import bd.nexus.eventautomaticclassification.dsl.spec.EventKindType

/** A sequence-variant type; the script header makes one object of this per SeqVarEvent. */
class SeqvarEventKindType(val value: Int, val name: String) extends EventKindType {
  def IS(otherKind: EventKindType): Boolean = otherKind eq this
}

class SeqvarEventKindTypes(byValue: Map[Int, SeqvarEventKindType]) {
  def forValue(value: Int): SeqvarEventKindType =
    byValue.getOrElse(value, throw new IllegalStateException("No sequence-variant type has the value " + value))
}
