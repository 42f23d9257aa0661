package bd.nexus.io.vcf.custom

/** A user-defined INFO field: its VCF ID, the name it is stored under and its VCF type. */
case class InfoFieldParameter(id: String, name: String, typeString: String)
