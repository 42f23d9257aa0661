/*
 * Base for mosaicism callers, whose subclasses supply execute, taking paired probes, copy-number
 * calls and segments, and storeResults, taking the sample's DNA data; the four result fields start
 * as None.
 */
package bd.nexus.operations

import bd.collections.genome.GenomeData
import bd.domainentities.core.DNASampleData
import bd.domainentities.core.Sample
import legacy.bd.cgh.model.OrganismInfo

abstract class MosaicCaller {

  var aberrantCellFractionCn: Option[GenomeData] = None
  var aberrantCellFractionBaf: Option[GenomeData] = None
  var mosaicCn: Option[GenomeData] = None
  var mosaicSnp: Option[GenomeData] = None

  def execute(sample: Sample, probes: (GenomeData, GenomeData), cnCalls: (GenomeData, GenomeData), segs: (GenomeData, GenomeData), org: OrganismInfo): Unit

  def storeResults(dnaData: DNASampleData): Unit
}

/**
 * Flag values: 1 means mosaic, 0 means not mosaic, -1 means no value.
 */
object MosaicCaller {
  val YES_MOSAIC = 1
  val NO_MOSAIC = 0
  val NIL = -1
}
