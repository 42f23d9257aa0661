package bd.nexus.operations

import bd.domainentities.core.{AneusomyCall, AneusomyCalls, AneusomyGenomeCalls}
import legacy.bd.cgh.model.{Gender, OrganismInfo}
import legacy.bd.cgh.ValuedGenome
import scala.collection.mutable.{Map => MutMap}

/**
 * Operation for detecting aneusomies in organism chromosomes specified by an organism descriptor file. This
 * operation performs analysis of whole chromosome abnormalities as well as specific chromosome arm abnormalities. It
 * differs from the standard [[AneusomyOperation]] in that each chromosome p and q arm is analyzed separately. If the
 * arm calls differ and the arm copy numbers are separated by at least MAX_ARM_SD_DIFF background standard deviations,
 * the whole chromosome call is assigned an 'Undefined' call.
 *
 * The procedure used to compute aneusomy calls is as follows:
 *
 * <ol>
 * <li>Compute the q arm aneusomy call for each chromosome.</li>
 * <li>If the chromosome has a p arm, then compute the p arm aneusomy call.</li>
 * <li>Compute the whole chromosome aneusomy call.</li>
 * <li>If the p arm and q arm calls differ and their copy numbers show a high degree of separation, then the whole
 * chromosome call is made 'Undefined'.</li>
 * <li>Calculate the confidence value for the whole chromosome, q arm, and p arm calls.</li>
 * </ol>
 *
 */
class AneusomyWithArmsOperation(override val wholeChrThresh: Double, val armThresh: Double)
  extends AneusomyOperation(wholeChrThresh) {

  /** @inheritdoc */
  override def computeAneusomies(org: OrganismInfo, platform: String, sampleIsMale: Boolean,
                                 controlGender: Gender, vg: ValuedGenome[Double]): AneusomyCalls = {

    // STEP 1: first compute the aneusomy calls for each chromosome arm
    var aneusomiesByChrom = computeAneusomyCalls(org, platform, sampleIsMale, controlGender, vg)

    // STEP 2: post-process aneusomy calls to resolve conflicts among chromosome q and p arm copy number levels
    val wholeAneusomiesByChrom = resolveArmMismatches(org, sampleIsMale, vg, aneusomiesByChrom)
    // Only the whole-chromosome map is replaced; the p and q arm maps keep the calls from step 1.
    aneusomiesByChrom = AneusomiesByChrom(wholeAneusomiesByChrom, aneusomiesByChrom.pAneusomiesByChrom,
      aneusomiesByChrom.qAneusomiesByChrom)

    // STEP 3: calculate confidence scores for all calls (whole chromosome, p arm, and q arm)
    computeAneusomyConfidences(org, sampleIsMale, vg, aneusomiesByChrom)

    // STEP 4: return final aneusomy calls to caller
    AneusomyCalls(new AneusomyGenomeCalls(aneusomiesByChrom.wholeAneusomiesByChrom),
      new AneusomyGenomeCalls(aneusomiesByChrom.pAneusomiesByChrom),
      new AneusomyGenomeCalls(aneusomiesByChrom.qAneusomiesByChrom))
  }

  /**
   * Builds all three maps. A chromosome without a usable p arm gets no entry in the p map, so
   * every later p lookup must be guarded by shouldUsePArm.
   */
  private def computeAneusomyCalls(org: OrganismInfo, platform: String, sampleIsMale: Boolean, controlGender: Gender,
                                   vg: ValuedGenome[Double]): AneusomiesByChrom = {

    val wholeAneusomiesByChrom = MutMap[String, AneusomyCall]()
    val pAneusomiesByChrom = MutMap[String, AneusomyCall]()
    val qAneusomiesByChrom = MutMap[String, AneusomyCall]()

    // Analyze each chromosome for aneusomies
    for (chr <- getValidChromosomes(org, vg)) {
      // extract chromosome data
      val chrData = extractChrData(chr, vg, org, sampleIsMale)

      // compute the aneusomy calls for the chromosome q arm, p arm (if it exists), and the whole chromosome itself
      val aneusomyCalc = new AneusomyCalc(org, chr, platform, controlGender, chrData.chrProbeMids, chrData.chrProbeVals)
      // The q arm spans from the centromere to the chromosome's maxEnd.
      val qAneusomy = aneusomyCalc.computeAneusomyForReg(chrData.chrPloidy, chrData.chrInfo.centromereLocation,
        chrData.chrInfo.maxEnd, armThresh)
      qAneusomiesByChrom.put(chr, qAneusomy)
      if (shouldUsePArm(chrData.chrInfo)) {
        // The p arm spans from minStart to the centromere.
        val pAneusomy: AneusomyCall = aneusomyCalc.computeAneusomyForReg(chrData.chrPloidy, chrData.chrInfo.minStart,
          chrData.chrInfo.centromereLocation, armThresh)
        pAneusomiesByChrom.put(chr, pAneusomy)
      }
      val wholeAneusomy = computeWholeChromAneusomy(chrData.chrInfo, chrData.chrPloidy, aneusomyCalc)
      wholeAneusomiesByChrom.put(chr, wholeAneusomy)

    } // end of chromosome loop

    // Returned as immutable maps. The AneusomyCall objects inside are the same ones whose
    // confidence step 3 assigns.
    AneusomiesByChrom(wholeAneusomiesByChrom.toMap, pAneusomiesByChrom.toMap, qAneusomiesByChrom.toMap)
  }

  // OPERATION STEP 2: resolve all chromosome arm mismatches and propagate changes to whole chromosome calls
  private def resolveArmMismatches(org: OrganismInfo, sampleIsMale: Boolean, vg: ValuedGenome[Double],
                                   aneusomiesByChrom: AneusomiesByChrom): Map[String, AneusomyCall] = {

    val resolvedAneusomiesByChrom = MutMap[String, AneusomyCall]()

    for (chr <- getValidChromosomes(org, vg)) {

      // extract chromosome data
      val chrData = extractChrData(chr, vg, org, sampleIsMale)

      /* CHECK IF CHROMOSOME ARMS HAVE A 'MISMATCH': the p and q arm copy numbers resolve to different calls */
      var armsConflict = false
      // This guard keeps the p map lookup below from throwing NoSuchElementException for
      // chromosomes that have no p entry.
      if (shouldUsePArm(chrData.chrInfo)) {
        // first check if the arm calls are different
        val pCn = aneusomiesByChrom.pAneusomiesByChrom(chr).estimateCopyNum
        val qCn = aneusomiesByChrom.qAneusomiesByChrom(chr).estimateCopyNum
        // Both arms are classified with wholeChrThresh rather than armThresh. A mismatch therefore
        // means the arms would produce different whole-chromosome calls.
        val pCall = AneusomyCalc.computeCall(chrData.chrPloidy, wholeChrThresh, pCn)
        val qCall = AneusomyCalc.computeCall(chrData.chrPloidy, wholeChrThresh, qCn)
        val isArmMismatch = pCall != qCall

        // arm mismatch is a conflict if p & q arm copy numbers differ by at least max SDs of background
        if (isArmMismatch) {
          // Background spread comes from the whole-chromosome calls of every other chromosome,
          // excluding this one.
          val stDev = calcCnMedianStDev(org, Seq(aneusomiesByChrom.wholeAneusomiesByChrom - chr))
          val maxDiff = stDev * AneusomyWithArmsOperation.MAX_ARM_SD_DIFF
          // Example: stDev 0.1 gives maxDiff 0.6. With pCn 2.9 and qCn 2.1 the difference is 0.8,
          // so this is a conflict. A difference exactly equal to maxDiff also counts.
          if (Math.abs(pCn - qCn) >= maxDiff)
            armsConflict = true
        }
      }

      // if arms conflict then make whole chromosome call undefined
      if (armsConflict) {
        // Only the call is replaced. The median probe value, copy number and confidence are
        // carried over, and step 3 later overwrites the confidence.
        val uncalledAneusomy = deriveUncalledAneusomy(aneusomiesByChrom.wholeAneusomiesByChrom(chr))
        resolvedAneusomiesByChrom.put(chr, uncalledAneusomy)
      } else {
        // the arms have either the same CN call, or not enough separation to make a distinction
        resolvedAneusomiesByChrom.put(chr, aneusomiesByChrom.wholeAneusomiesByChrom(chr))
      }
    }

    resolvedAneusomiesByChrom.toMap
  }

  // OPERATION STEP 3: calculate aneusomy confidences for all whole & part arm chromosome calls
  private def computeAneusomyConfidences(org: OrganismInfo, sampleIsMale: Boolean, vg: ValuedGenome[Double],
                                         aneusomiesByChrom: AneusomiesByChrom): Unit = {

    // Confidence is written in place on the call objects held in the maps; nothing is returned.
    for (chr <- getValidChromosomes(org, vg)) {

      // calculate confidence scores for whole chromosome and chromosome arm aneusomy calls
      val chrPloidy = calcChrPloidy(sampleIsMale, org.getChromosome(chr))

      // whole-chromosome confidence computation
      val wholeCall = aneusomiesByChrom.wholeAneusomiesByChrom(chr)
      // Each chromosome is scored against all other whole-chromosome calls.
      val wholeBackground = Seq(aneusomiesByChrom.wholeAneusomiesByChrom - chr)
      wholeCall.confidence = computeConfidence(org, chrPloidy, wholeChrThresh, wholeCall, wholeBackground)

      // q arm confidence computation
      val qArmCall = aneusomiesByChrom.qAneusomiesByChrom(chr)
      // The q arm background includes every p arm call, even this chromosome's own, plus the q
      // arms of other chromosomes.
      val qArmBackground = Seq(aneusomiesByChrom.pAneusomiesByChrom, aneusomiesByChrom.qAneusomiesByChrom - chr)
      qArmCall.confidence = computeConfidence(org, chrPloidy, armThresh, qArmCall, qArmBackground)

      // p arm confidence computation
      if (shouldUsePArm(org.getChromosome(chr))) {
        val pArmCall = aneusomiesByChrom.pAneusomiesByChrom(chr)
        // The p arm background mirrors the q case: the p arms of other chromosomes plus every q
        // arm call.
        val pArmBackground = Seq(aneusomiesByChrom.pAneusomiesByChrom - chr, aneusomiesByChrom.qAneusomiesByChrom)
        pArmCall.confidence = computeConfidence(org, chrPloidy, armThresh, pArmCall, pArmBackground)
      }

    }
  }

  private def deriveUncalledAneusomy(origCall: AneusomyCall): AneusomyCall = {
    new AneusomyCall(AneusomyCall.UNDEFINED_CALL, origCall.medianProbeVal, origCall.estimateCopyNum, origCall.confidence)
  }

  // private nested classes
  private case class AneusomiesByChrom(wholeAneusomiesByChrom: Map[String, AneusomyCall],
                                       pAneusomiesByChrom: Map[String, AneusomyCall],
                                       qAneusomiesByChrom: Map[String, AneusomyCall])

}

// class companion
object AneusomyWithArmsOperation {
  /**
   * An integer multiplier applied to a Double standard deviation, giving a copy-number distance.
   */
  private val MAX_ARM_SD_DIFF = 6 // 6 background standard deviations
}
