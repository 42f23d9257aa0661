/*
 * Supplies the parameter set shared by segmentation operations and turns it back into typed call
 * settings. The initialize methods register the segmentation, significance and call-threshold
 * parameters with their defaults. getParams then reads the current values into a CallParams that
 * pairs SegmentationParams with CallThresholds. restoreParameters back-fills thresholds that older
 * saved settings lack, deriving them from the loss and big-loss values. The constructor flag
 * includeOneOneLossParam decides whether the one-one loss threshold is passed to the threshold
 * parameters and back-filled; when that parameter is absent, getParams passes NaN.
 */
package bd.nexus.settings

import org.w3c.dom.Element
import legacy.bd.nexcommon.settings.AbstractOperationType
import legacy.bd.nexus.settings.CnLrCallThresholds._
import legacy.bd.nexus.process.AbstractSegmentCaller
import legacy.bd.nexus.process.NormalizationSelector
import bd.nexus.CallParams
import bd.nexus.SegmentationParams
import bd.nexus.CallThresholds
import bd.nexus.operations.SegmentThenCall

/**
 * Methods and parameters common to various CGH/SNP segmentation operations.
 */
abstract class AbstractSegmentationOperationType(name: String, includeOneOneLossParam: Boolean) 
  extends AbstractOperationType[SegmentThenCall](name) with SegmentationParamConstants {

  /**
   * getParams compares this selector with the Affy selector to set the Affy-style normalization
   * flag, so changing it changes how call thresholds are built.
   */
  protected var _normalizationSelector: NormalizationSelector = AbstractSegmentCaller.standardNormalizationSelector
  protected var _gamma: Double = 1d
  
  /**
   * Registers maximum spacing (1000, scaled by ONE_K in getParams), minimum probe count (3) and
   * the significance threshold, then the restricted boundary choice.
   */
  protected def initializeSegmentationParams() {
    addParamValue(MAX_SPACING, java.lang.Double.valueOf(1000d))
    addParamValue(MIN_PROBE_CNT, Integer.valueOf(3))
    initializeSignificanceParams()
    // Segment boundaries may be either midpoint between probes or inner probes; midpoint is the default
    paramValues.addRestrictedParam(SEGMENT_BOUNDARIES, Array[Object](MIDPOINT_BETWEEN, INNER_PROBES), MIDPOINT_BETWEEN)
  }

  /**
   * Called from initializeSegmentationParams, so an override's default replaces 5.0E-7 whenever
   * the segmentation parameters are initialized.
   */
  protected def initializeSignificanceParams(){
    // Derived classes may override this for different default value
    addParamValue(SGF_THR, java.lang.Double.valueOf(5.0E-7))
  }
  
  protected def initializeCallThresholdParams() {
    CallThresholdParams.addParamsToOperation(this, includeOneOneLossParam)
  }

  def getParams(): CallParams = {
    // True only when the current selector is the Affy one; the standard default gives false.
    val affyStyleNormalization = AbstractSegmentCaller.affyNormalizationSelector == normalizationSelector
    // The one-one parameter may never have been registered, so a null value becomes NaN instead of
    // a failed lookup.
    val oneOneLossThresh = if (valueOf(ONE_ONE_THRESH.name) == null) Double.NaN else getDoubleValue(ONE_ONE_THRESH.name)
    val callThresholds = new CallThresholds(
      getDoubleValue(BIG_LOSS.name), getDoubleValue(MALE_SEX_CHR_BIG_LOSS.name), getDoubleValue(LOSS.name),
      getDoubleValue(GAIN.name), getDoubleValue(HIGH_GAIN.name), getDoubleValue(MALE_SEX_CHR_ZERO_TWO_THRESH.name),
      oneOneLossThresh, getDoubleValue(TWO_ONE_THRESH.name), getDoubleValue(TWO_TWO_THRESH.name), getDoubleValue(THREE_ONE_GAIN.name), getDoubleValue(FOUR_ONE_GAIN.name),
      affyStyleNormalization)

    // The boundary flag is true only for INNER_PROBES; the midpoint default gives false.
    new CallParams(new SegmentationParams(ONE_K * getDoubleValue(MAX_SPACING), getDoubleValue(SGF_THR), getIntValue(MIN_PROBE_CNT), 
        INNER_PROBES == getStringValue(SEGMENT_BOUNDARIES)), callThresholds)
  }

  /**
   * Fills in defaults for threshold parameters missing from older saved settings.
   */
  override def restoreParameters(el: Element): String = {
    // Runs first so that the derived defaults below read the restored LOSS and BIG_LOSS values
    // rather than the initial defaults.
    val result = super.restoreParameters(el)
    val oldAffyGain = "Y-Chr Gain"

    // Example: with no two-one value and no old gain entry, a restored LOSS of -0.2 gives a
    // two-one threshold of 0.2.
    if (!hasParam(el, TWO_ONE_THRESH.name)) {
      if (hasParam(el, oldAffyGain)) { // if an older file is being loaded, use the old Affy gain
        setValue(TWO_ONE_THRESH.name, getParam(el, oldAffyGain).toDouble)
      } else setValue(TWO_ONE_THRESH.name, -getDoubleValue(LOSS.name)) // otherwise derive the default from the regular loss
    }
    // Same sign flip as the two-one default, but applied only when this type carries the one-one
    // parameter.
    if (!hasParam(el, ONE_ONE_THRESH.name) && includeOneOneLossParam)
      setValue(ONE_ONE_THRESH.name, -getDoubleValue(LOSS.name))

    // Unlike the two-one and one-one defaults, the two-two default keeps the loss value's sign.
    if (!hasParam(el, TWO_TWO_THRESH.name))
      setValue(TWO_TWO_THRESH.name, getDoubleValue(LOSS.name))

    if (!hasParam(el, MALE_SEX_CHR_ZERO_TWO_THRESH.name))
      setValue(MALE_SEX_CHR_ZERO_TWO_THRESH.name, getDoubleValue(BIG_LOSS.name))
    result
  }

  def normalizationSelector = _normalizationSelector
  def normalizationSelector_=(value: NormalizationSelector) {
    _normalizationSelector = value
  }
  
  def gamma = _gamma
  def gamma_=(value: Double){ _gamma = value }

}
