package bd.domainentities

/** The kind of data a sample type holds; a sample type names its class (SampleType.getSampleClass). */
sealed abstract class SampleClass(val name: String)

object SampleClass {
  val LOW_RES_WGS = "LOW_RES_WGS"

  class NGSSampleClass extends SampleClass("NGS")
  class GxASampleClass extends SampleClass("GXA")
  class MethCnSampleClass extends SampleClass("METH_CN")
  class LowResWgsSampleClass extends SampleClass(LOW_RES_WGS)
  /** Optical genome mapping together with array data. */
  class BnSampleClass(className: String = "BN") extends SampleClass(className)
  /** Optical genome mapping alone. */
  class BnOnlySampleClass extends BnSampleClass("BN_ONLY")

  /** Sample attributes of an optical genome mapping run. */
  object BnSampleClass {
    val JOB_ID = "Job ID"
    val N50 = "N50"
    val TOTAL_LENGTH = "Total Length"
    val MAP_RATE = "Map Rate"
    val AVERAGE_LABEL_DENSITY = "Average Label Density"
    val EFFECTIVE_COVERAGE = "Effective Coverage"
  }

  private val all = Seq(new NGSSampleClass, new GxASampleClass, new MethCnSampleClass, new LowResWgsSampleClass,
    new BnSampleClass, new BnOnlySampleClass)

  /** None for a name of no class (array sample types). */
  def sampleClassByName(name: String): Option[SampleClass] = all.find(_.name == name)
}
