/*
 * Builds preconfigured StepAdapter objects for the analysis pipeline steps. Each factory method
 * names a step, lists the OperationType choices it offers and sometimes registers common parameter
 * values with their defaults and selection state. Most methods only wrap an array of operation
 * types. A few subclass StepAdapter anonymously to change the display name, the behaviour when a
 * step is absent, or how the operation is assembled. Every method except qcOperationStepAdapter
 * constructs a new adapter, so callers do not share parameter state through these methods.
 */
package bd.nexus.settings

import bd.nexus.operations.bam.{ProbesBamIterativeConsumer, ReadDepthTrackBamConsumer}
import bd.nexus.msbam.{MsBamSysCorrNgsCalculator, MsBamSysCorrOgmCalculator}
import bd.nexus.operations.{AneusomyOperation, GenderDetection, MosaicCaller, SegmentThenCall}
import bd.nexus.operations.bam.baf.{BafFromBamConsumer, BafFromOgmBamConsumer}
import bd.nexus.operations.snv.{VariantFilterOperation, VcfFilterLabelOperation}
import bd.nexus.settings.bam.{BafFromBamOperationType, BafFromOgmBamOperationType, BamReadDepthTrackOperationType, MultiscaleRefBamOperationType, SelfRefBamOperationType}
import bd.nexus.settings.seqvar.variantfilter.optype._
import bd.nexus.srbam.{SrBamSysCorrNgsCalculator, SrBamSysCorrOgmCalculator}
import legacy.bd.nexcommon.settings.{OperationType, StepAdapter}
import legacy.bd.nexus.operations.{Correction, MedianRecenter, NoRecenter, QCOperation, Recenter}
import legacy.bd.nexus.process.SegmentCallAlgorithm
import legacy.bd.nexus.settings.StepAdapters

object StepAdapterBuilder {

  /**
   * Common parameter name registered on the recenter adapter, with false as its default.
   */
  val MANUAL_RECENTER = "Allow manual centering"

  def correctionStepAdapter(systematicCorrectionFiles: List[String]): StepAdapter[Correction] = {
    // With an empty file list only NoCorrectionType is offered. Otherwise quadratic, linear and
    // no-correction are offered in that order, and the first two receive the same file list.
    val correctionOps: Array[OperationType] = if (systematicCorrectionFiles.isEmpty) {
      Array(new NoCorrectionType())
    } else Array(new QuadraticCorrectionType(systematicCorrectionFiles), new LinearCorrectionType(systematicCorrectionFiles), new NoCorrectionType())
    new StepAdapter[Correction]("Systematic Correction", correctionOps:_*)
  }

  def recenterStepAdapter(): StepAdapter[Recenter] = {
    val recenterOps: Array[OperationType] = Array(new MedianRecenter(), new NoRecenter())
    val recenterStepAdapter = new StepAdapter[Recenter]("Recenter Probes", recenterOps: _*)
    // addParamValue registers the manual-centering flag on the common parameters, so every
    // recenter adapter starts with it switched off.
    recenterStepAdapter.getCommonParamValues.addParamValue(MANUAL_RECENTER, false)
    recenterStepAdapter
  }

  def autoGenderDetection: StepAdapter[GenderDetection] = {
    val genderDetectionAdapter = new StepAdapter[GenderDetection]("Auto Gender Detection") {
      // When the step is marked absent, the "Enable" flag registered below as true is switched to
      // false. This relies on the parameter existing before the override runs.
      override def setStepAbstentStatus(): Unit = {
        getCommonParamValues.setValue("Enable", false)
      }
    }
    genderDetectionAdapter.getCommonParamValues.addParamValue("Enable", true)
    genderDetectionAdapter
  }

  def analysisStepAdapter(includeSnpSegmentations: Boolean,
                          includeOneOneLossParam: Boolean = true): StepAdapter[SegmentThenCall] = {
    // With SNP segmentations there are six options, each SNP variant listed just before its
    // non-SNP counterpart. Without them there are three. Every option receives
    // includeOneOneLossParam.
    if (includeSnpSegmentations) {
      val analysisOptions: Array[OperationType] = Array(
        new SnpFasst3SegmentationOperationType(includeOneOneLossParam), new Fasst3SegmentationOperationType(includeOneOneLossParam),
        new SnpFasst2SegmentationOperationType(includeOneOneLossParam), new Fasst2SegmentationOperationType(includeOneOneLossParam),
        new SnpRankSegmentationOperationType(includeOneOneLossParam), new RankSegmentationOperationType(includeOneOneLossParam))
      new StepAdapter[SegmentThenCall]("Analysis", analysisOptions: _*)
    } else {
      val analysisOptions: Array[OperationType] = Array(new Fasst3SegmentationOperationType(includeOneOneLossParam),
        new Fasst2SegmentationOperationType(includeOneOneLossParam), new RankSegmentationOperationType(includeOneOneLossParam))
      new StepAdapter[SegmentThenCall]("Analysis", analysisOptions: _*)
    }
  }

  /**
   * Delegates to the legacy StepAdapters; whether a fresh adapter is returned depends on that
   * call.
   */
  def qcOperationStepAdapter(): StepAdapter[QCOperation] = StepAdapters.qcOperationStepAdapter

  def aberrantCellFractionMosaicStepAdapter(): StepAdapter[MosaicCaller] = {
    val analysisOptions: Array[OperationType] = Array(new MosaicAnalysisOperationType())
    // Uses the constructor form that takes a second label string before the single mosaic option.
    new StepAdapter[MosaicCaller]("Mosaic Analysis", "Mosaic Labeling", analysisOptions: _*)
  }

  /**
   * Step name of the legacy variant filter adapter.
   */
  val SNV_FILTER_STEP = "Remove variants with"

  def vcfPreFilterStepAdapter(): StepAdapter[VcfFilterLabelOperation] = {
    // The override shows "VCF Filter Label", which differs in capitalisation from the step name
    // passed to the constructor. The whitelist option is listed before the exclusion option.
    new StepAdapter[VcfFilterLabelOperation]("Vcf Filter Label", new VcfFilterLabelWhitelistOperationType(), new VcfFilterLabelExclusionOperationType()) {
      override def displayName = "VCF Filter Label"
    }
  }

  def variantFilterStepAdapter(): StepAdapter[VariantFilterOperation] = {
    // Offers the two Nirvana filter versions and the IlmConAnn filter.
    val options: Array[OperationType] = Array(new NirvanaVariantFilterOpType45(), new NirvanaVariantFilterOpType46(), new IlmConAnnFilterOpType())
    new StepAdapter[VariantFilterOperation]("Filter Variants", options: _*)
  }

  def snpVariantFilterStepAdapter(): StepAdapter[VariantFilterOperation] = {
    val options: Array[OperationType] = Array(new NirvanaArrayVariantFilterOpType46())
    new StepAdapter[VariantFilterOperation]("Filter Variants", options: _*)
  }

  def aneusomyStepAdapter(): StepAdapter[AneusomyOperation] = {
    // The empty aneusomy option is listed first, ahead of the whole-chromosome and arm-level
    // variants.
    new StepAdapter[AneusomyOperation]("Aneusomy", new EmptyAneusomyOperationType(), new AneusomyOperationType(), new AneusomyWithArmsOperationType())
  }

  def variantFilterAdapterLegacy(): StepAdapter[VariantFilterOperation] = {

    // This adapter has no operation types. getOperation builds the filter directly from the common
    // parameters registered further down in this method, so those names must match what it looks
    // up.
    val adapter = new StepAdapter[VariantFilterOperation](SNV_FILTER_STEP) {
      override def getOperation(): VariantFilterOperation = {
        // The implicit conversion wraps each getValue result in Some, so a selected parameter
        // yields Some(value) and an unselected one yields None.
        implicit def valToOption[T](v: T): Option[T] = Some(v)

        val gafParamVal = getCommonParamValues.getByName(VariantFilterOperation.gafParam)
        val gafOption: Option[Double] = if (gafParamVal.isSelected) gafParamVal.getValue[Double] else None

        val qcParamVal = getCommonParamValues.getByName(VariantFilterOperation.qcParam)
        val qcOption: Option[Double] = if (qcParamVal.isSelected) qcParamVal.getValue[Double] else None

        val depthParamVal = getCommonParamValues.getByName(VariantFilterOperation.readDepthParam)
        val depthOption: Option[Int] = if (depthParamVal.isSelected) depthParamVal.getValue[Int] else None

        // Same selected-or-None rule as above, applied to each legacy frequency filter name.
        def getFreqValue(filter: String): Option[Double] = {
          val pv = getCommonParamValues.getByName(filter)
          if (pv.isSelected) pv.getValue[Double] else None
        }

        // Builds a map from filter name to its optional threshold. For example, a selected filter
        // left at its default gives Some(1.0).
        val allGroupedFiltersAsStringKeys = VariantFilterOperation.legacyFreqFilterNames
          .map(filterName=> filterName -> getFreqValue(filterName)).toMap

        // Only GAF, QC, depth and the frequency map come from parameters. The other slots are
        // passed None, so the ClinVar parameters registered below are never read here.
        VariantFilterOperation(gafOption, qcOption,
          depthOption, None,
          None, allGroupedFiltersAsStringKeys, None)
      }
    }

    // Both ClinVar flags are registered with value false and also deselected.
    val clinvarPathogenicParamVal = adapter.getCommonParamValues.addParamValue(VariantFilterOperation.clinvarPathogenicParam, false)
    clinvarPathogenicParamVal.setSelected(false)

    val clinvarDrugResponseParamVal = adapter.getCommonParamValues.addParamValue(VariantFilterOperation.clinvarDrugResponseParam, false)
    clinvarDrugResponseParamVal.setSelected(false)

    // Defaults are QC 50.0, read depth 20 and GAF 1.0 within 0 to 100, all selected. Untouched,
    // getOperation therefore yields Some(50.0), Some(20) and Some(1.0).
    val qcParamVal = adapter.getCommonParamValues.addParamValue(VariantFilterOperation.qcParam, 50.0)
    qcParamVal.setSelected(true)

    val readDepth = adapter.getCommonParamValues.addParamValue(VariantFilterOperation.readDepthParam, 20)
    readDepth.setSelected(true)

    val gafParamVal = adapter.getCommonParamValues.addParamValue(VariantFilterOperation.gafParam, 1.0)
    gafParamVal.setInterval(0.0, 100.0)
    gafParamVal.setSelected(true)

    // Each population-frequency filter is registered at 1.0, limited to 0 to 100, and selected.
    def addFilter(filter: String): Unit = {
      val pv = adapter.getCommonParamValues.addParamValue(filter, 1.0)
      pv.setInterval(0.0, 100.0)
      pv.setSelected(true)
    }

    // Registers one filter for each key of the 1000 Genomes, EVS, ExAC and gnomAD maps, in that
    // order.
    VariantFilterOperation.oneKgFilters.keysIterator.foreach(addFilter)
    VariantFilterOperation.evsFilters.keysIterator.foreach(addFilter)
    VariantFilterOperation.exacFilters.keysIterator.foreach(addFilter)
    VariantFilterOperation.gnomadFilters.keysIterator.foreach(addFilter)

    adapter

  }

  /**
   * The Null type parameter means this adapter has no operation to build. It only carries the "Use
   * Nirvana" flag, whose default comes from the caller.
   */
  def vcfCoreParserStepAdapter(defaultUseNirvana: Boolean): StepAdapter[Null] = {

    val stepAdapter = new StepAdapter[Null]("VCF Parsing and Annotation")

    stepAdapter.getCommonParamValues.addParamValue("Use Nirvana", defaultUseNirvana)

    stepAdapter
  }

  def segmentToCallAdapter(): StepAdapter[SegmentCallAlgorithm] = {
    // The only call option is CN segment calling labelled "Threshold".
    val opTypes: Array[OperationType] = Array(new CNSegmentCallOperationType("Threshold"))
    new StepAdapter[SegmentCallAlgorithm]("Calls", opTypes: _*)
  }

  /**
   * The NGS and OGM multiscale builders differ only in their systematic-correction calculator. The
   * OGM calculator needs the label position file.
   */
  def cnFromNgsBamMultiScaleStepAdapter(): StepAdapter[ProbesBamIterativeConsumer] = {
    val opType = new MultiscaleRefBamOperationType(new MsBamSysCorrNgsCalculator())
    val opTypes: Array[OperationType] = Array(opType)
    new StepAdapter[ProbesBamIterativeConsumer]("CN from BAM MultiScale", opTypes: _*)
  }

  def cnFromOgmBamMultiScaleStepAdapter(ogmLabelPosFile: String): StepAdapter[ProbesBamIterativeConsumer] = {
    val opType = new MultiscaleRefBamOperationType(new MsBamSysCorrOgmCalculator(ogmLabelPosFile))
    val opTypes: Array[OperationType] = Array(opType)
    new StepAdapter[ProbesBamIterativeConsumer]("CN from BAM MultiScale", opTypes: _*)
  }

  /**
   * The self-reference builders pass the genome masking config and labels along with the NGS or
   * OGM calculator. They share one step name.
   */
  def cnFromNgsBamSelfRefStepAdapter(genomeMaskingConfigFile: String, genomeMaskingLabels: List[String]): StepAdapter[ProbesBamIterativeConsumer] = {
    val opType = new SelfRefBamOperationType(genomeMaskingConfigFile, genomeMaskingLabels, new SrBamSysCorrNgsCalculator())
    val opTypes: Array[OperationType] = Array(opType)
    new StepAdapter[ProbesBamIterativeConsumer]("CN from BAM Self-Reference", opTypes: _*)
  }

  def cnFromOgmBamSelfRefStepAdapter(genomeMaskingConfigFile: String, genomeMaskingLabels: List[String], ogmLabelPosFile: String): StepAdapter[ProbesBamIterativeConsumer] = {
    val opType = new SelfRefBamOperationType(genomeMaskingConfigFile, genomeMaskingLabels, new SrBamSysCorrOgmCalculator(ogmLabelPosFile))
    val opTypes: Array[OperationType] = Array(opType)
    new StepAdapter[ProbesBamIterativeConsumer]("CN from BAM Self-Reference", opTypes: _*)
  }

  /**
   * The single BAF option receives the list of available SNP files.
   */
  def bafFromBamStepAdapter(availableSnpFiles: List[String]): StepAdapter[BafFromBamConsumer] = {
    val opType: Array[OperationType] = Array(new BafFromBamOperationType(availableSnpFiles))
    new StepAdapter[BafFromBamConsumer]("BAF from BAM", opType: _*)
  }

  /**
   * The OGM BAF option receives the available cluster files instead, under its own step name.
   */
  def bafFromOgmBamStepAdapter(availableClusterFiles: List[String]): StepAdapter[BafFromOgmBamConsumer] = {
    val opType: Array[OperationType] = Array(new BafFromOgmBamOperationType(availableClusterFiles))
    new StepAdapter[BafFromOgmBamConsumer]("BAF from OGM.BAM", opType: _*)
  }

  /**
   * The read depth track step offers a single option that takes no arguments.
   */
  def bamReadDepthTrackStepAdapter(): StepAdapter[ReadDepthTrackBamConsumer] = {
    val opType: Array[OperationType] = Array(new BamReadDepthTrackOperationType())
    new StepAdapter[ReadDepthTrackBamConsumer]("Read Depth Track", opType: _*)
  }

}
