package bd.nexus.operations

import scala.collection.JavaConverters._

import legacy.bd.cgh.{ValuedGenome, ValuedRegions}
import legacy.bd.cgh.model.{ValuedRegionList, ValuedRegionLists}
import legacy.bd.cgh.segment.CNSnpValue
import legacy.bd.util.Pair

object SnpFasst2 {

  /**
   * The copy-number (log ratio) and SNP (B-allele frequency) probes as one genome of CNSnpValue,
   * NaN where a probe has no value of a kind; a copy-number and a SNP probe at the same place
   * become one.
   */
  def mergeVGs(cn: ValuedGenome[_], snp: ValuedGenome[_]): ValuedGenome[CNSnpValue] = {
    val org = cn.getOrganism
    def values(vg: ValuedGenome[_]): Seq[((Int, Int, Int), Double)] = vg.allRegions.asScala.toSeq.map(r =>
      (r.chromosome, r.start, r.end) -> Option(r.getValue).fold(Double.NaN)(_.asInstanceOf[Number].doubleValue))
    val cnValues = values(cn).toMap
    val snpValues = values(snp).toMap
    val merged = ValuedRegionLists.create[CNSnpValue](org)
    for (key <- (values(cn) ++ values(snp)).map(_._1).distinct)
      merged.add(ValuedRegions.create(org, key._1, key._2, key._3, new CNSnpValue(cnValues.getOrElse(key, Double.NaN),
        snpValues.getOrElse(key, Double.NaN))))
    new ValuedGenome(org, merged.extract())
  }

  /** The copy-number segments with their log ratio (first) and the SNP segments with their B-allele frequency value (second). */
  def unzip(all: ValuedRegionList[CNSnpValue]): Pair[ValuedRegionList[java.lang.Double], ValuedRegionList[java.lang.Double]] = {
    def part(value: CNSnpValue => Double) = {
      val list = ValuedRegionLists.create[java.lang.Double](all.getOrganism)
      for (s <- all.asScala if !value(s.getValue).isNaN) list.add(ValuedRegions.create(s.getRegion, java.lang.Double.valueOf(value(s.getValue))))
      list.extract()
    }
    new Pair(part(_.cn), part(_.balleleFreq))
  }
}
