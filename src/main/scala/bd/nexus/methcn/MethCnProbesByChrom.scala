package bd.nexus.methcn

import scala.collection.mutable

/** Raw methylation probes by chromosome ("chr" + the number when it is given without). */
class MethCnProbesByChrom {
  private val byChrom = mutable.LinkedHashMap[String, mutable.ArrayBuffer[MethCnProbe]]()

  def add(chromosome: String, name: String, position: Int, intensity: Double): Unit =
    byChrom.getOrElseUpdate(if (chromosome.startsWith("chr")) chromosome else "chr" + chromosome,
      mutable.ArrayBuffer()) += MethCnProbe(name, position, intensity)

  def chromosomes: collection.Map[String, Seq[MethCnProbe]] = byChrom

  def size: Int = byChrom.values.map(_.size).sum
}

/** A locus with its total (methylated + unmethylated) intensity. */
case class MethCnProbe(name: String, position: Int, intensity: Double)
