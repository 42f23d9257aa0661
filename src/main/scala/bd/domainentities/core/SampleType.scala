package bd.domainentities.core

import bd.dbentities.core.{DataStore, LPath}

/**
 * A sample type defined in the system store under sampleTypes:name: its attributes, its
 * classification rules (rules:ruleName, the script as the blob) and its event classification
 * models (models:modelName).
 */
class SampleType(ds: DataStore, val name: String) {
  import SampleType._

  private val path = LPath(SAMPLE_TYPES, name)
  private lazy val attrs = ds.attributes(path)

  private def attr(key: String): String = attrs.getOrElse(key, "")

  def getOrganism: String = attr("organism")
  def getBuild: String = attr("build")
  def getManufacturer: String = attr("manufacturer")
  def getPlatform: String = attr("platform")
  def getSampleClass(): String = attr("sampleClass")
  def getTestType: String = attr("testType")
  def getSvDataType: String = attr("svDataType")
  def getSNVDataType(): String = attr("snvDataType")
  def getIncludeChrM: Boolean = attr("includeChrM") == "true"
  def shouldRunHrd: Boolean = attr("runHrd") == "true"

  /** Null when no rule is selected. */
  def getSelectedClassificationRule: String = attrs.get("selectedClassificationRule").orNull

  /** Rule name to script. */
  def getClassificationRules: Map[String, String] = {
    val rules = path ++ Seq("rules")
    ds.subDataStore(rules).keys("").flatMap(r => ds.stream(rules ++ Seq(r)).map(o => r -> new String(StoredTables.bytes(o), "UTF-8"))).toMap
  }

  def getEventClassificationModels: Array[EventClassificationModel] =
    ds.subDataStore(path ++ Seq("models")).keys("").map(EventClassificationModel).toArray
}

object SampleType {
  private val SAMPLE_TYPES = "sampleTypes"

  def listNamesForBuild(ds: DataStore, build: String): Array[String] =
    ds.subDataStore(LPath(SAMPLE_TYPES)).keys("").filter(new SampleType(ds, _).getBuild == build).toArray

  case class EventClassificationModel(name: String)
}
