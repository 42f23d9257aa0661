package bd

import legacy.bd.util.Triple

/** Adapts legacy types to Scala ones. */
object LegacyImplicits {
  implicit def tripleImplicit[A, B, C](t: Triple[A, B, C]): (A, B, C) = (t.first, t.second, t.third)
}
