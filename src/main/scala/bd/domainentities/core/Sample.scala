package bd.domainentities.core

import java.text.SimpleDateFormat
import java.util.Date

import bd.dbentities.core.{DataStore, LPath}
import legacy.bd.cgh.model.Gender

import scala.collection.JavaConverters._

/**
 * One sample of a project, kept under its key on the host: the sample record (its attributes:
 * sample type, staging, lock and duplicate flags), its factors (the attributes of the factors key)
 * and its DNA data (the dna key).
 */
class Sample(ds: DataStore, val name: String) {
  import Sample._

  private lazy val dna = new DNASampleData(ds.subDataStore(LPath(DNA)))
  private var factors: Option[Map[String, String]] = None

  def dnaData(): DNASampleData = dna

  private def attr(key: String): String = ds.attributes(LPath()).getOrElse(key, "")

  def exists: Boolean = ds.exists(LPath())

  /** Creates the sample record; PathExistsException when the sample exists. */
  def create(): Unit = create("")

  def create(sampleType: String): Unit = ds.create(LPath(), Map(SAMPLE_TYPE -> sampleType))

  def delete(): Unit = ds.delete(LPath())

  /** "" when the sample has no type. */
  def sampleType: String = attr(SAMPLE_TYPE)

  def isDuplicate: Boolean = attr(DUPLICATE) == "true"

  def stage(user: String, host: String): Unit = ds.updateAttributes(LPath(), Map(STAGED_BY -> user, STAGED_HOST -> host))

  /** Ends the staging. Every caller passes false; no use of the flag is known. */
  def unStage(flag: Boolean): Unit = ds.updateAttributes(LPath(), Map(STAGED_BY -> null, STAGED_HOST -> null))

  def isStaged: Boolean = isStagedBySomebody.isDefined

  /** The user and host that staged the sample. */
  def isStagedBySomebody: Option[(String, String)] = {
    val attrs = ds.attributes(LPath())
    attrs.get(STAGED_BY).map(_ -> attrs.getOrElse(STAGED_HOST, ""))
  }

  def getLockedBy: Option[String] = Some(attr(LOCKED_BY)).filter(_.nonEmpty)

  def isLocked: Boolean = getLockedBy.isDefined

  def isUnderReview: Boolean = dna.getAttributeVal(DNASampleData.WF_STAGE) == WorkflowStage.UNDER_REVIEW

  def hasArrayData: Boolean = dna.hasArrayData

  def hasSeqVarData: Boolean = dna.seqvarData.exists

  def resetCnAndSv(): Unit = dna.deleteCnAndSv()

  /** Reads the factors from the host again. */
  def loadFactors(): Unit = factors = Some(ds.attributes(LPath(FACTORS)))

  private def currentFactors: Map[String, String] = {
    if (factors.isEmpty) loadFactors()
    factors.get
  }

  /** "" when the factor is not set. */
  def factorValue(factor: String): String = currentFactors.getOrElse(factor, "")

  def factorNames: java.util.Set[String] = currentFactors.keySet.asJava

  def updateFactors(values: Map[String, String]): Unit = {
    ds.updateAttributes(LPath(FACTORS), values)
    factors = None
  }

  def gender: Option[Gender] = toGender(factorValue(GENDER))

  def controlGender: Option[Gender] = toGender(factorValue(CONTROL_GENDER))

  def isMale: Boolean = gender.contains(Gender.Male)

  def isFemale: Boolean = gender.contains(Gender.Female)

  def serverDateString: String = dateString

  def serverTimeStamp: Long = System.currentTimeMillis
}

object Sample {
  val GENDER = "Gender"
  val CONTROL_GENDER = "Control Gender"
  val MALE = "Male"
  val FEMALE = "Female"
  /** Comma-separated "HP:x|expressivity" entries. */
  val PHENOTYPES = "Phenotypes"

  private[core] val DNA = "dna"
  private val FACTORS = "factors"
  private val SAMPLE_TYPE = "sampleType"
  private val DUPLICATE = "duplicate"
  private val STAGED_BY = "stagedBy"
  private val STAGED_HOST = "stagedHost"
  private val LOCKED_BY = "lockedBy"

  private def toGender(value: String): Option[Gender] =
    if (value.equalsIgnoreCase(MALE)) Some(Gender.Male)
    else if (value.equalsIgnoreCase(FEMALE)) Some(Gender.Female)
    else None

  /** The processing machine's clock stands in for the host's. */
  private[core] def dateString: String = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date)
}
