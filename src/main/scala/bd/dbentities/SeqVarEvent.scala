package bd.dbentities

/** One sequence-variant event type; name is also the DSL kind name, so it is a Scala identifier. */
case class SeqVarEvent(name: String, value: Int)
