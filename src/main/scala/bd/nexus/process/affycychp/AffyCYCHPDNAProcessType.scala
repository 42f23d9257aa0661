package bd.nexus.process.affycychp

import bd.collections.genome.GenomeData
import legacy.bd.cgh.model.{OrganismInfo, Gender, ValuedRegionLists}
import bd.domainentities.core.Sample
import legacy.bd.nexus.operations.QCOperation
import legacy.bd.util.CompletionException
import bd.nexus.{TblValuedRegionConverter, DNAProcessResult, DNAProcess}
import bd.nexus.settings.{StepAdapterBuilder, AbstractDNAProcessingType}
import bd.nexus.operations.{AneusomyOperation, QCStep}
import bd.common.util.FileUtil
import legacy.bd.cgh.{ChromosomeRegion, ValuedRegions}
import legacy.bd.framework.AbsorbingProgressDone
import java.io.IOException
import legacy.bd.nexus.io.AffyCYCHPFileReader
import bd.domainentities.core.DNASampleData
import scala.collection.JavaConversions._

class AffyCYCHPDNAProcessType extends AbstractDNAProcessingType(AffyCYCHPDNAProcessType.NAME,
  Array(StepAdapterBuilder.qcOperationStepAdapter, StepAdapterBuilder.aneusomyStepAdapter))
{
  /** @inheritdoc */
  def getDefinedProcess(sample:Sample): DNAProcess =
  {
    getStepAdapter("Robust Variance Sample QC Calculation").getOperation match
    {
      case qcOp: QCOperation =>
        getStepAdapter("Aneusomy").getOperation match
        {
          case aneusomyOp: AneusomyOperation => new AffyCYCHPCallProcess(qcOp, aneusomyOp)
        }
    }
  }
}

object AffyCYCHPDNAProcessType { val NAME = "Affymetrix CYCHP" }

/** A DNA process definition that assumes Affymetrix CYCHPs as the experiment result files. */
class AffyCYCHPCallProcess(qcOp:QCOperation, aneusomyOp:AneusomyOperation) extends DNAProcess
{
  /**
   * @inheritdoc
   *
   * @note The file at index 0 is assumed to be the CYCHP file.
   */
  def run(gd:(GenomeData, GenomeData), sample: Sample, organism:OrganismInfo):DNAProcessResult =
  {
    val parRegionData = organism.getPARRegionData

    val tmpFile = FileUtil.createPaddedTempFile(sample.name, ".cychp")

    try {
      // read the CN and LOH segment calls
      sample.dnaData.streamFile(sample.dnaData.listFilenames()(0)).writeTo(tmpFile)
      // The first list holds the copy-number segments and the second holds the LOH segments. Both
      // are read from the temp copy, not the stored stream.
      val segments = (new AffyCYCHPFileReader(null)).readSegmentData(tmpFile, new AbsorbingProgressDone())

      // perform CN calling
      val cnCalls = ValuedRegionLists.create[Integer](segments.first.size)
      for (call <- segments.first)
      {
        // Null entries in the segment lists are skipped here and in the LOH loop.
        if (call != null)
        {
          val chr = call.getRegion.chromName

          // handle the PAR regions, which have the inverse calling rules of their sex chromosome counterpart
          if (isMaleSexChrom(sample.gender.orNull, call.getRegion) && parRegionData.isPARChromosome(chr))
          {
            // split the region into its PAR and non-PAR parts
            val split = parRegionData.splitRangeIntoPARAndNonPARRegions(chr, call.getRegion.start, call.getRegion.end)
            // cnCallVal checks each piece against the PAR itself. PAR pieces of a male X/Y
            // therefore get the autosomal rule, and the rest get the male rule.
            for (chrReg <- split)
            {
              // get the CN call value for the call, remove if it's a 0
              val cnCallVal: Int = this.cnCallVal(sample.gender, chrReg, organism, call.getValue())
              if (cnCallVal != 0) cnCalls.add(ValuedRegions.create(chrReg, cnCallVal))
            }
          }
          else
          {
            // get the CN call value for the call, remove if it's a 0
            val cnCallVal: Int = this.cnCallVal(sample.gender, call.getRegion, organism, call.getValue())
            if (cnCallVal != 0) cnCalls.add(ValuedRegions.create(call.getRegion, cnCallVal))
          }
        }
      }

      // perform LOH calling
      val lohCalls = ValuedRegionLists.create[Integer](segments.second.size)
      // A male non-PAR chrX segment gets 2 from lohCallVal, so it never counts as LOH.
      for (call <- segments.second)
      {
        // get the LOH call value for the call, remove if it's not a 1
        if (call != null && lohCallVal(organism, sample.gender, call.getRegion, call.getValue()) == 1)
          lohCalls.add(ValuedRegions.create(call.getRegion, 1))
      }

      // compute the sample QC value
      val cnGD: GenomeData = TblValuedRegionConverter.convert(cnCalls.extract())
      val lohGD: GenomeData = TblValuedRegionConverter.convert(lohCalls.extract())
      // QC and aneusomy both run on the first (probe-level) genome data, not on the segment calls.
      val qcValue = QCStep.execute(this.qcOp, gd._1, organism)
      sample.dnaData.updateAttributes(Map(DNASampleData.QUALITY -> qcValue.toString))

      // perform Aneusomy calling
      val aneusomies = aneusomyOp.execute(sample, gd._1, organism)
      aneusomies.foreach(sample.dnaData.storeAneusomyCalls(_))

      // The SNP calls are stored with the copy-number calls as well as the LOH calls.
      DNAProcessResult(Some(sample.dnaData.storeCalls(cnGD, organism.autosomeSize)),
        Some(sample.dnaData.storeSNPCalls(lohGD, cnGD, organism.autosomeSize)))
    }
    catch { case ex:IOException => throw new CompletionException(ex) }
    finally { tmpFile.delete() }
  }

  private def isRegionInPAR(organismInfo:OrganismInfo, region:ChromosomeRegion) =
    organismInfo.getPARRegionData.isPARRegion(region.chromName, region.start, region.end)

  /**
   * A null sex never equals Male, so a sample of unknown sex falls through to the autosomal rules.
   */
  private def isMaleSexChrom(sex:Gender, region:ChromosomeRegion) =
    Gender.Male == sex && ("chrX".equalsIgnoreCase(region.chromName) || "chrY".equalsIgnoreCase(region.chromName))

  private def isFemaleChrY(sex:Gender, region:ChromosomeRegion) =
    Gender.Female == sex && "chrY".equalsIgnoreCase(region.chromName)

  /**
   * Gives the copy change relative to normal, and 0 means no call. Male non-PAR X/Y: 1 copy -> 0,
   * 2 -> 1, 4 -> 2 (capped). Female chrY always gives 0. Otherwise: 2 -> 0, 3 -> 1, 1 -> -1.
   */
  def cnCallVal(gender:Option[Gender], region:ChromosomeRegion, organismInfo:OrganismInfo, jval:Integer):Int =
  {
    val sex = gender.orNull

    if (isMaleSexChrom(sex, region) && !isRegionInPAR(organismInfo, region))
      math.min(jval - 1, 2)
    else if (isFemaleChrY(sex, region))
      0
    else
      jval - 2
  }

  def lohCallVal(organismInfo:OrganismInfo, gender:Option[Gender], region:ChromosomeRegion, jval:Integer):Int =
    gender.orNull match
    {
      case Gender.Male => if ("chrX".equalsIgnoreCase(region.chromName) && !isRegionInPAR(organismInfo, region)) 2 else jval
      case _ => jval
    }
}
