package bd

import legacy.bd.framework.ProgressDone
import legacy.bd.util.Triple

/** Adapts legacy types to Scala ones. */
object LegacyImplicits {
  implicit def tripleImplicit[A, B, C](t: Triple[A, B, C]): (A, B, C) = (t.first, t.second, t.third)

  /** The notifier that stores take: it is given the fraction (0 to 1) of a file stored. */
  implicit def progressToNotifier(progress: ProgressDone): Double => Unit = progress.setProgress(_)
}
