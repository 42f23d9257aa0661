/*
 * Copies the sample's first DNA data file into a temporary CYCHP file, reads the values of the
 * given log-ratio column plus any SNP values, stores each set on the sample and returns both as
 * genome data. The second result is null when the reader finds no SNP values. The temporary file
 * is deleted on every exit, and IOExceptions are rethrown as CompletionExceptions.
 */
package bd.nexus.process.affycychp

import bd.collections.genome.GenomeData
import legacy.bd.cgh.model.OrganismInfo
import bd.domainentities.core.Sample
import legacy.bd.cgh.ValuedGenome
import legacy.bd.util.CompletionException
import bd.nexus.TblValuedRegionConverter
import bd.nexus.process.FileProcess
import bd.common.util.FileUtil
import bd.domainentities.core.DNASampleData
import legacy.bd.framework.AbsorbingProgressDone
import java.io.IOException
import legacy.bd.nexus.io.AffyCYCHPFileReader

/** An implementation of FileProcess that handles CYCHP files. */
class AffyCYCHPFileProcess(logRatioColumn:String) extends FileProcess
{
  /** @inheritdoc */
  def run(sample:Sample, orgInfo:OrganismInfo):(GenomeData, GenomeData) =
  {
    val tmpFile = FileUtil.createPaddedTempFile(sample.name, ".cychp")

    try
    {
      // Only the first listed filename is read, so any other files on the sample are ignored.
      sample.dnaData.streamFile(sample.dnaData.listFilenames()(0)).writeTo(tmpFile)
      val probesetLevelData = (new AffyCYCHPFileReader(null)).readData(tmpFile, logRatioColumn, new AbsorbingProgressDone())
      // An empty primary result ends the run here, so no empty probe genome is ever stored.
      if (probesetLevelData.first.isEmpty) throw new CompletionException("No values were found for the column " + logRatioColumn + ".")

      saveValuedGenome(sample, new ValuedGenome(probesetLevelData.first), DNASampleData.PROBES)
      if (probesetLevelData.second != null) saveValuedGenome(sample, new ValuedGenome(probesetLevelData.second), DNASampleData.SNP_PROBES)

      (TblValuedRegionConverter.fromDoubleAsFloat(probesetLevelData.first),
        if (probesetLevelData.second != null) TblValuedRegionConverter.fromDoubleAsFloat(probesetLevelData.second) else null
        )
    }
    catch { case ex:IOException => throw new CompletionException(ex) }
    finally { tmpFile.delete() }
  }

  /** @inheritdoc */
  override def discardedPercent(): Float = 0f
}
