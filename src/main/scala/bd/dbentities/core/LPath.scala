package bd.dbentities.core

/** A path into a DataStore: its elements, from the store's root. */
class LPath(val elems: Seq[String]) {
  def ++(more: Seq[String]): LPath = new LPath(elems ++ more)

  override def toString: String = elems.mkString(":")
}

object LPath {
  def apply(elems: String*): LPath = new LPath(elems.toVector)

  /** Splits "a:b:c" into its elements. */
  def toLPath(s: String): LPath = new LPath(s.split(":").filter(_.nonEmpty).toVector)
}
