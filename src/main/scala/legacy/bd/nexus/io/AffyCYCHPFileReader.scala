package legacy.bd.nexus.io

import java.io.File

import bd.nexus.io.affycel.CalvinFile
import legacy.bd.cgh.{ChromosomeRegion, ValuedRegions}
import legacy.bd.cgh.model.{OrganismInfo, ValuedRegionList, ValuedRegionLists}
import legacy.bd.framework.ProgressDone
import legacy.bd.util.Pair

/**
 * Probe-set values of an Affymetrix CYCHP (AGCC) file. Probe sets are located by the data set
 * holding ProbeSetName, Chromosome (1-22, 23 or 24 = X, 25 = Y) and Position.
 *
 * @param organism null for the organism set by ChromosomeRegion.setOrganism
 */
class AffyCYCHPFileReader(organism: OrganismInfo) {
  private val org = ChromosomeRegion.orGlobal(organism)

  /**
   * The column's values per located probe set (empty when no data set has the column), and the
   * BAF of the probe sets of the data set holding a BAF column (null when there is none).
   */
  def readData(file: File, column: String, progress: ProgressDone): Pair[ValuedRegionList[Double], ValuedRegionList[Double]] = {
    progress.setText("Reading " + file.getName)
    val sets = new CalvinFile(file).dataSets
    val located = sets.find(s => Seq("ProbeSetName", "Chromosome", "Position").forall(s.columnNames.contains)).map { s =>
      val (chr, pos) = (s.column("Chromosome"), s.column("Position"))
      s.column("ProbeSetName").zipWithIndex.map { case (name, i) =>
        val c = chr(i).toString.toInt
        name.toString -> (if (c < 24) c - 1 else c - 2, pos(i).toString.toLong)
      }.filter { case (_, (c, _)) => c >= 0 && c < org.chromosomes.length }.toMap
    }
    def values(col: String): Option[ValuedRegionList[Double]] = for (at <- located; set <- sets.find(_.columnNames.contains(col))) yield {
      val regions = ValuedRegionLists.create[Double](org)
      for ((name, v) <- set.column("ProbeSetName").zip(set.column(col)); (c, p) <- at.get(name.toString)
           if !v.asInstanceOf[Float].isNaN)
        regions.add(ValuedRegions.create(org, c, p, p, v.asInstanceOf[Float].toDouble))
      regions.extract()
    }
    val (cn, baf) = (values(column), values("BAF"))
    progress.setDone(true)
    new Pair(cn.getOrElse(ValuedRegionLists.createEmpty[Double](org)), baf.orNull)
  }
}
