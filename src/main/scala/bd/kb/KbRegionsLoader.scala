package bd.kb

import scala.collection.JavaConverters._

import bd.dbentities.SampleTestType
import bd.dbentities.core.ResourceStore
import legacy.bd.cgh.{ValuedGenome, ValuedRegions}
import legacy.bd.cgh.model.{OrganismInfo, ValuedRegionLists}

/**
 * The knowledge-base regions of one organism build and test type, with their classifications: the
 * host's tab-separated file Organisms/<species>/<build>/KbRegions/<test type>.tsv (chromosome,
 * start, end, classification; blank and "#" lines skipped). No file gives no regions.
 */
class KbRegionsLoader(kb: RemoteKb, organism: OrganismInfo, testType: SampleTestType) {
  def load(): ValuedGenome[String] = {
    val path = s"${ResourceStore.ORGANISMS_DIR}/${organism.species}/${organism.build}/KbRegions/${testType.name}.tsv"
    val builder = ValuedRegionLists.create[String](organism)
    new ResourceStore(kb.client).stream(path).foreach { file =>
      val in = file.toStreamable().reader()
      try in.lines.iterator.asScala.filter(l => l.trim.nonEmpty && !l.startsWith("#")).map(_.split("\t"))
        .filter(f => organism.getChromosomeIndex(f(0)) >= 0)
        .foreach(f => builder.add(ValuedRegions.create(organism, organism.getChromosomeIndex(f(0)), f(1).trim.toDouble,
          f(2).trim.toDouble, f(3))))
      finally in.close()
    }
    new ValuedGenome(organism, builder.extract())
  }
}
