/*
 * Declares DNA processing steps that take a pair of genome data sets and yield optional
 * copy-number and SNP results, with helpers to persist probes: saveProbes converts genome data to
 * a valued genome and hands it to saveValuedGenome, which stores it in the sample's DNA data under
 * the given name.
 */
package bd.nexus

import legacy.bd.cgh._
import legacy.bd.cgh.model._
import legacy.bd.nexus.io.indexed._
import bd.collections.genome.GenomeData
import bd.common.util.FileUtil
import bd.domainentities.core.Sample

case class DNAProcessResult(cnGenomeData:Option[GenomeData], 
    snpGenomeData:Option[GenomeData])

trait DNAProcess{
  def run(gd:(GenomeData, GenomeData), sample:Sample, organism:OrganismInfo):DNAProcessResult
  protected def saveProbes(gd:GenomeData, sample:Sample, cnSnp:String, 
      organism:OrganismInfo){
     val probes = TblValuedRegionConverter.convert[Double](organism, gd)
     saveValuedGenome(sample, new ValuedGenome(organism, probes), cnSnp)
  }
  
  /**
   * The temp file exists only to hand the probes to storeProbes and is deleted once that call
   * returns or writing or storing throws.
   */
  protected def saveValuedGenome(sample:Sample, vg:ValuedGenome[Double], fn:String){
     val probesFile = FileUtil.createPaddedTempFile(fn, ".ivg")
     try {
       GenomeIO.writeDoubleAsChannel0(probesFile, fn, vg)
       sample.dnaData.storeProbes(fn, probesFile)
     } finally {
       probesFile.delete()
     }
  }
  
  protected def isMale(gender:Option[Gender]):Option[Boolean] = {
    // An undefined gender stays None; any defined gender other than Male gives Some(false).
    if(gender.isDefined) Some(gender.get == Gender.Male) else None
  }
}
