/*
 * Filters parsed VCF positions against an organism and a variant filter, and turns VCF processing
 * failures into CompletionException messages. PositionTransformer.processPosition is called once
 * per position. It drops positions on unknown chromosomes or below the depth or quality
 * thresholds, and keeps only the variants that pass the genotype and frequency checks. It also
 * enriches the kept variants and collects consequence names that are not recognised. Skipped
 * chromosomes and bad consequences build up across calls, so logSkippedChromosome and
 * validateConsequences belong after all positions are processed.
 */
package bd.nexus.settings

import java.util.logging.{Level, Logger}

import bd.dbentities.SeqVarConstants
import bd.dbentities.io.iae.gson.{IAEPosition, IAEVariant}
import bd.nexus.SNVProcess
import bd.nexus.datatype.{InSilicoTransformer, TranscriptTransformer, VcfProcessingException}
import bd.nexus.io.vcf.VcfCmdCoreParser.SubprocessException
import bd.nexus.operations.snv.VariantFilterOperation
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.util.CompletionException
import scala.collection.JavaConverters._

object AbstractSNVProcess {

  /**
   * @constructor Create a new transformer using the given organism as reference.
   */
  class PositionTransformer(val organism: OrganismInfo,
                            val filterOperation: VariantFilterOperation) {
    /**
     * This buffer is reused: it is cleared for each position that passes the chromosome, depth and
     * quality checks, and then set as that position's variant list.
     */
    private val acceptedVariants = new java.util.ArrayList[IAEVariant]
    /**
     * Holds the unrecognised chromosome names seen across all calls; the set keeps each name once,
     * so each is logged once.
     */
    private val skippedChromosomes = new scala.collection.mutable.HashSet[String]
    private val errorConsequences = new java.util.HashSet[String]()

    private val qualityFilter: Option[Double] = filterOperation.quality
    private val depthFilter: Option[Int] = filterOperation.readDepth
    /**
     * Process a single position.
     * Position will be skipped (return value false) if no variants are located on recognised chromosomes as defined by the organism specified in the constructor.
     * @return True if the position should be kept.
     */
    def processPosition(position: IAEPosition): Boolean = {
      val chromosomeName = position.getChromosome
      val isValidChromosome = organism.isValidChromosomeName(chromosomeName)
      // Bounds are checked only on recognised chromosomes, and an out-of-range position throws
      // instead of being skipped.
      if (isValidChromosome) {
        validatePosition(position)
      } else {
        skippedChromosomes.add(chromosomeName)
      }
      val iaeSample = position.getSample();
      // The check passes when no depth threshold is set or the sample reports no depth; for
      // example, with a threshold of 10, a depth of 9 fails and a depth of 10 passes.
      val isDepthOk = depthFilter.isEmpty ||
        !iaeSample.hasTotalDepth() ||
        (iaeSample.hasTotalDepth() && iaeSample.getTotalDepth >= depthFilter.get)
      // Quality follows the same rule as depth: an absent threshold or an absent quality lets the
      // position through.
      val isQualityOk = qualityFilter.isEmpty ||
        !position.hasQuality ||
        (position.getQuality >= qualityFilter.get)

      if (isValidChromosome && isDepthOk && isQualityOk) {
        acceptedVariants.clear()
        val variants = position.getVariants
        for (v <- Range(0, variants.size())) {
          val variant = variants.get(v)
          // The variant at list index v is looked up as allele number v + 1, so the first variant
          // is allele 1; allele depths use the same numbering.
          val isGenotypeOk = iaeSample.isInGenotype(v + 1)
          val isFreqOk = filterOperation.freqFilters(variant)
          if (isGenotypeOk && isFreqOk) {

            if (iaeSample.hasAlleleDepths()) {
              variant.setAlleleDepth(iaeSample.getAlleleDepths.get(v + 1))
            }
            TranscriptTransformer.overrideCanonical(variant, organism)
            InSilicoTransformer.transformInsilicoPredictors(variant)

            // Unknown consequences are only collected here; validateConsequences raises the error
            // later.
            errorConsequences.addAll(
              invalidConsequences(variant).asJava
            )

            acceptedVariants.add(variant)
          }
        }
        if (!acceptedVariants.isEmpty) {
          // Once the kept variants carry their own allele depths, the sample-level allele depths
          // are cleared.
          iaeSample.setAlleleDepths(null)
          position.setVariants(acceptedVariants)
          true
        } else {
          false
        }
      } else {
        false
      }
    }

    /**
     * Validates that the position value lies within the bounds of its chromosome.
     */
    private def validatePosition(position: IAEPosition) = {
      val chrominfo = organism.getChromosome(position.getChromosome)
      if (position.getPosition() < chrominfo.minStart
        || position.getPosition() > chrominfo.maxEnd) {
        throw new CompletionException(s"Position out of bounds. ${position.getChromosome()}:${position.getPosition()}")
      }
    }

    /**
     * Logs skipped chromosomes using the given logger.
     */
    def logSkippedChromosome(logger: Logger): Unit = {
      skippedChromosomes.foreach(skippedChromosome => logger.log(Level.INFO, s"Skipped variants located on chromosome '${skippedChromosome}'"))
    }

    def validateConsequences(): Unit = {
      if (!errorConsequences.isEmpty) {
        throw new CompletionException("Invalid consequences: " +
          errorConsequences.asScala.toSet.mkString(", "))
      }
    }

    def validateVariantConsequences(variant: IAEVariant): Boolean = {
      invalidConsequences(variant).isEmpty
    }

    def invalidConsequences(variant: IAEVariant): Set[String] = {
      val validConsequences = SeqVarConstants.getSeqVarConsequenceNames.toSet
      val variantConsequences = variant.getDistinctConsequences.asScala.toSet
      // This is a set difference: consequences {a, b} against valid names {a} give {b}, and an
      // empty result means every consequence is valid.
      variantConsequences -- validConsequences
    }
  }

}

abstract class AbstractSNVProcess extends SNVProcess {

  def positionMessage(positionOption: Option[IAEPosition]): String = {
    positionOption match {
      case Some(p) => s" (last position parsed: ${p.getChromosome}:${p.getPosition})"
      case None => " (no positions parsed)"
    }
  }

  def translateToCompletionException(vpe: VcfProcessingException): CompletionException = {
    val cause = vpe.cause
    val lastParsed = vpe.lastParsed
    cause match {
      // Subprocess failures add the exit code. In both cases the message ends with the last parsed
      // position, or says that none was parsed.
      case se: SubprocessException =>
        new CompletionException(s"Nirvana subprocess exited with code ${se.getExitCode} "
          + se.getMessage + positionMessage(lastParsed))
      case _ =>
        new CompletionException(cause.getMessage + positionMessage(lastParsed))
    }
  }

}
