package bd

import java.lang.{Double => JDouble}

import legacy.bd.cgh.ValuedGenome
import legacy.bd.framework.ProgressDone
import legacy.bd.util.Triple

/** Adapts legacy types to Scala ones. */
object LegacyImplicits {
  /** Genomes of java.lang.Double values, as Java loaders give them, are the same objects as genomes of Double. */
  implicit def tripleImplicit(t: Triple[ValuedGenome[JDouble], ValuedGenome[JDouble], ValuedGenome[JDouble]])
      : (ValuedGenome[Double], ValuedGenome[Double], ValuedGenome[Double]) =
    (t.first, t.second, t.third).asInstanceOf[(ValuedGenome[Double], ValuedGenome[Double], ValuedGenome[Double])]

  /** The notifier that stores take: it is given the fraction (0 to 1) of a file stored. */
  implicit def progressToNotifier(progress: ProgressDone): Double => Unit = progress.setProgress(_)
}
