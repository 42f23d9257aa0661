/*
 * Converts a genome data set into the legacy valued-region form for the organism and returns
 * whatever quality the given QC operation computes on it.
 */
package bd.nexus.operations

import bd.collections.genome.GenomeData
import bd.nexus.TblValuedRegionConverter
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.nexus.operations.QCOperation

object QCStep {

  def execute(qcOp: QCOperation, gd: GenomeData, organism: OrganismInfo) = {
    qcOp.getQuality(TblValuedRegionConverter.convert(organism, gd))
  }

}
