package bd.dbentities

/** The test type of a sample type. */
sealed abstract class SampleTestType(val name: String)

object SampleTestType {
  case object CONSTITUTIONAL extends SampleTestType("Constitutional")
  case object ONCOLOGY extends SampleTestType("Oncology")

  /** By name, ignoring case; any other text (also "") is constitutional. */
  def fromString(name: String): SampleTestType =
    if (ONCOLOGY.name.equalsIgnoreCase(name)) ONCOLOGY else CONSTITUTIONAL
}
