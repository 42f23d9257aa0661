package bd.domainentities.workflow

/** Imported by the Illumina file type and process, which need none of its conversions. */
object Implicits
