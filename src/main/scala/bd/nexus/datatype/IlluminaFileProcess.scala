/*
 * Reads the first file of a sample's DNA data into an Illumina line buffer and turns its
 * copy-number and allele-frequency tuples into two GenomeData sets. Probes on chromosomes the
 * organism doesn't accept are dropped. The share dropped from the copy-number set is stored per
 * instance, overwritten by each run, and read through discardedPercent.
 */
package bd.nexus.datatype

import bd.nexus.process.FileProcess
import bd.domainentities.core.Sample
import java.io.BufferedReader
import bd.domainentities.workflow.Implicits._
import bd.collections.tbl.Tuple
import bd.collections.genome.GenomeDataBuilder
import bd.collections.genome.GenomeData
import legacy.bd.cgh.model.OrganismInfo

class IlluminaFileProcess extends FileProcess {

  /**
   * This stays 0 until a run completes.
   */
  private var discardedPrct = 0f

  def run(sample: Sample, orgInfo: OrganismInfo): (GenomeData, GenomeData) = {

    val dnaData = sample.dnaData
    val streamable = dnaData.streamFile(dnaData.listFilenames()(0)).toStreamable
    val buffer = new IlluminaAllLinesBuffer()
    val reader: BufferedReader = streamable.reader()
    // The reader is closed even if parsing fails.
    try {
      buffer.read(reader)
    } finally {
      reader.close()
    }

    val lrGd = fromIterator(buffer.getCNTuples, orgInfo)
    val bafGd = fromIterator(buffer.getAllFreqTuples, orgInfo)

    // Only the copy-number counts set the percentage; the allele-frequency count is ignored.
    setDiscardedPercent(lrGd._1.size, lrGd._2)
    (lrGd._1, bafGd._1)
  }

  // returns the data of the valid chromosomes and the number of all probes read
  def fromIterator(iteratorOption: Option[Iterator[(String, Tuple)]], organism: OrganismInfo): (GenomeData, Int) = {
    // The counter includes tuples on rejected chromosomes, and an absent iterator gives empty data
    // with a count of 0.
    var counter = 0
    if (iteratorOption.isDefined) {
      var gdb = GenomeDataBuilder.floatValuesBuilder
      for ((chrom, tuple) <- iteratorOption.get) {
        counter += 1
        if (organism.isValidChromosomeName(chrom)) {
          gdb.add(chrom, tuple)
        }
      }
      (gdb.extract(), counter)
    } else {
      (GenomeData.empty, counter)
    }
  }

  private def setDiscardedPercent(filteredProbes: Int, totalProbes: Int): Unit = {
    // For example, 900 kept out of 1000 read gives (1 - 0.9) * 100 = 10 percent discarded.
    discardedPrct = (1 - filteredProbes.toFloat / totalProbes) * 100
  }

  def discardedPercent(): Float = discardedPrct

}
