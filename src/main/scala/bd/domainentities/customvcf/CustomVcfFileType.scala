package bd.domainentities.customvcf

/** A user-defined VCF type: the INFO fields it reads, each with its attributes. */
class CustomVcfFileType(val name: String, fields: Map[String, Map[String, String]]) {
  /** The INFO field IDs. */
  def listFields: Seq[String] = fields.keys.toSeq.sorted

  def getFieldEnabled(id: String): Boolean = fields(id).get("enabled").exists(_.toBoolean)

  /** A reserved field is read by the annotation parsers, not as a custom field. */
  def getFieldReserved(id: String): Boolean = fields(id).get("reserved").exists(_.toBoolean)

  /** The name the field is stored under. */
  def getFieldName(id: String): String = fields(id).getOrElse("name", id)

  /** The VCF type of the field: Integer, Float, String, Flag or Character. */
  def getFieldTypeString(id: String): String = fields(id).getOrElse("type", "String")
}
