package bd.nexus

import bd.dbentities.core.ResourceStore
import bd.domainentities.core.Sample
import bd.nexus.datatype.FileProcessingType
import bd.nexus.settings.bam.{BAMSelfRefDNAProcessingType, OgmBamMsrDNAProcessingType, OgmBamSelfRefDNAProcessingType, BAMDNAProcessingType}
import bd.nexus.settings.{AbstractSegmentationOperationType, AffyStyleThresholdNormalization, CNCaller, Fasst3SegmentationOperationType, SNPAnalysis, SnpFasst3SegmentationOperationType}
import legacy.bd.cgh.model.{Gender, OrganismInfo}
import legacy.bd.nexcommon.settings.ProcessingType
import legacy.bd.nexus.process.AbstractSegmentCaller

import java.util.{Collections, List => JList, Map => JMap}

/**
 * Encapsulates details about converting a sample into a process.
 */
trait DNAProcessingType extends ProcessingType {

  /**
   * Sets the resource store used by the processing type, if needed.
   */
  def withResourceStore(resourceStore: ResourceStore): DNAProcessingType = this

  override def equals(other: Any): Boolean = {
    // Comparing runtime classes means a subclass instance is never equal to its parent, which
    // keeps equals symmetric.
    if (other == null || other.getClass != getClass) return false

    val otherPt = other.asInstanceOf[DNAProcessingType]

    // Checking step counts first means the other type cannot have extra steps that the forall
    // below would never visit.
    if (!((otherPt.getName == getName)
      && (otherPt.getStepNames.length == getStepNames.length)
      && getParamTableModel(true).equals(otherPt.getParamTableModel(true)))) return false

    getStepNames.view
      .forall(adapterName => equalStepAdapter(adapterName, otherPt))
  }

  /**
   * Returns true if the step adapter with the given name is equal in both processing types.
   */
  def equalStepAdapter(adapterName: String, otherPt: DNAProcessingType): Boolean = {
    val myAdapter = getStepAdapter(adapterName)
    val otherAdapter = otherPt.getStepAdapter(adapterName)
    // Scala's == is null-safe, so a step missing from both types counts as equal.
    myAdapter == otherAdapter
  }

  /**
   * Returns a process to perform steps for generating a signal file.
   *
   * @param sample sample whose Cytogenomic array is to be converted
   */
  def getDefinedProcess(sample: Sample): DNAProcess

  /**
   * Returns true if this type's defined process includes a SNP segmentation step.
   */
  def includesSnpSegmentation: Boolean = false

  /**
   * Returns true if this type includes an analysis step.
   */
  def includesAnalysisStep: Boolean = getStepAdapter("Analysis") != null

  /**
   * Returns true if the Analysis Step is selected for this processing type and it is a SNP analysis.
   */
  def snpAnalysisSelected: Boolean = {
    // Returns true if this type includes a SNP analysis.
    val analysisAdapter = getStepAdapter("Analysis")

    if (analysisAdapter ne null) {
      analysisAdapter.getSelectedOperationType.getName match {
        // Only these two operation names count as non-SNP. Any other selected operation is treated
        // as a SNP analysis.
        case "FASST2 Segmentation" | "Rank Segmentation" =>
          false
        case _ =>
          true
      }
    } else
      false
  }

  /**
   * Returns the map of copy neutral LOH zygosity thresholds associated with this processing type.
   * Returns empty map if not defined.
   */
  def getZygosityThresholds(): JMap[String, String] = {
    val analysisStep = getStepAdapter("Analysis")
    if (analysisStep eq null) {
      Collections.emptyMap()
    } else {
      analysisStep.getSelectedOperationType match {
        case st: AbstractSegmentationOperationType =>
          st match {
            case snpSt: SNPAnalysis => // covers both SNPAnalysis and FASST3 SNP
              snpSt match {
                // FASST3 SNP is a SNPAnalysis too, so it must be matched first to get its mosaic
                // LOH parameters.
                case fasst3St: SnpFasst3SegmentationOperationType =>
                  fasst3St.mosaicLohParams(fasst3St).zygosityThresholds
                case _ =>
                  snpSt.lohParams(st).zygosityThresholds
              }

            case _ => // not a SNP analysis
              Collections.emptyMap()
          }

        // A missing Analysis step yields an empty map, but an Analysis step whose operation is not
        // a segmentation type throws.
        case x =>
          throw new IllegalStateException(s"Failed to obtain zygosity thresholds given, ${x.getClass.getName}")
      }
    }
  }

  /**
   * Returns the setting that indicates whether we want only SNP probes strictly within LOH regions
   * to be used in significant LOH calling. Returns {@code false} if it is not available.
   */
  def getInnerProbeBound: Boolean = {
    val analysisStep = getStepAdapter("Analysis")

    if (analysisStep eq null)
      false
    else {
      analysisStep.getSelectedOperationType match {
        case st: AbstractSegmentationOperationType =>
          st match {
            case snpSt: SNPAnalysis => // covers both SNPAnalysis and FASST3 SNP
              snpSt.lohParams(st).innerProbes
            case _ => // not a SNP analysis
              false
          }
        case x =>
          throw new IllegalStateException(s"Failed to obtain inner probe bound given, ${x.getClass.getName}")
      }
    }
  }

  /**
   * The callback receives the same operation object twice, once as SNPAnalysis and once as the
   * segmentation type that lohParams expects.
   */
  private def getAnalysisParameter(
    analysisParam: (SNPAnalysis, AbstractSegmentationOperationType) => Double,
    paramName: String
  ): Double = {
    val analysisStep = getStepAdapter("Analysis")

    if (analysisStep eq null)
      // NaN marks "unavailable". Callers must test it with isNaN, because NaN never compares equal
      // to itself.
      Double.NaN
    else {
      analysisStep.getSelectedOperationType match {
        case st: AbstractSegmentationOperationType =>
          st match {
            case snpSt: SNPAnalysis => // covers both SNPAnalysis and FASST3 SNP
              analysisParam(snpSt, st)
            case _ => // not a SNP analysis
              Double.NaN
          }

        case x =>
          throw new IllegalStateException(s"Failed to obtain $paramName given, ${x.getClass.getName}")
      }
    }
  }

  /**
   * Convenience method for retrieving the significance threshold setting.
   * @return significance threshold setting; returns `NaN` if unavailable
   */
  def getSignificanceThreshold: Double = getAnalysisParameter(_.lohParams(_).significanceThreshold, "significance threshold")

  /**
   * Convenience method for retrieving the minimum LOH length setting.
   * @return minimum LOH length setting; returns `NaN` if unavailable
   */
  def getMinimumLohLength: Double = getAnalysisParameter(_.lohParams(_).caller.minLOHSegmentLength, "minimum loh length")

  /**
   * Returns the name of the default FileSettings object to use.
   */
  def getDefaultFileSettingsName: Option[String] = None

  /**
   * Returns the name of the FileSettings object used by this processing type.
   */
  def getFileSettingsName: Option[String]

  /**
   * Sets the name of the FileSettings object used by this processing type.
   */
  def setFileSettingsName(fileSettingsName: String): Unit

  /**
   * Returns the thresholds that affect CN calls.
   *
   * @param organism organism
   * @param sampleGender Gender of the sample
   * @param controlGender Gender of the control used
   */
  def getCNCallThresholds(
    fileProcessingType: FileProcessingType,
    organism: OrganismInfo,
    sampleGender: Gender,
    controlGender: Gender
  ): JList[JMap[String, String]] = {
    val analysisStep = getStepAdapter("Analysis")

    if (analysisStep eq null) {
      Collections.emptyList()
    } else {
      val normalizationSelector =
        // The first matching case wins, so a type that mixes in AffyStyleThresholdNormalization
        // gets the Affy selector even if it is also one of the BAM types.
        this match {
          case _: AffyStyleThresholdNormalization => AbstractSegmentCaller.affyNormalizationSelector
          case _: BAMDNAProcessingType | _: OgmBamMsrDNAProcessingType => AbstractSegmentCaller.msrNormalizationSelector
          // Option turns a null fileProcessingType into None.
          case t: OgmBamSelfRefDNAProcessingType => t.getNormalizingSelector(Option(fileProcessingType))
          case t: BAMSelfRefDNAProcessingType => t.getNormalizingSelector(Option(fileProcessingType))
          case _ => AbstractSegmentCaller.standardNormalizationSelector
        }

      analysisStep.getSelectedOperationType match {
        case st: AbstractSegmentationOperationType =>
          // The selector and gamma are written into the selected operation type itself before any
          // thresholds are read, because the callers below read them from there. The change stays
          // on that object after this method returns.
          st.normalizationSelector = normalizationSelector
          st.gamma = fileProcessingType.gammaForPlatform()

          // There is no default case, so a segmentation type that is neither CNCaller nor
          // SNPAnalysis ends in a MatchError.
          st match {
            case cnSt: CNCaller => // both CNCaller and FASST3 CN
              cnSt match {
                // The FASST3 subtype must be matched before the general case so that it uses the
                // mosaic caller rather than the plain segment caller.
                case fasst3St: Fasst3SegmentationOperationType =>
                  fasst3St.getMosaicSegmentCaller(fasst3St).caller.callThresholds(organism, sampleGender, controlGender)
                case _ =>
                  cnSt.getSegmentCaller(st).caller.callThresholds(organism, sampleGender, controlGender)
              }

            case lohSt: SNPAnalysis => // both SNPAnalysis and FASST3 SNP
              lohSt match {
                case fasst3St: SnpFasst3SegmentationOperationType =>
                  fasst3St.mosaicLohParams(fasst3St).caller.callThresholds(organism, sampleGender, controlGender)
                case _ =>
                  lohSt.lohParams(st).caller.callThresholds(organism, sampleGender, controlGender)
              }
          }

        case x =>
          throw new IllegalStateException(s"Failed to obtain thresholds given ${x.getClass.getName}")
      }
    }
  }
}
