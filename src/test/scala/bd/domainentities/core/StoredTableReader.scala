package bd.domainentities.core

import bd.collections.genome.GenomeData

/** A stored table of a sample's DNA data, for tests outside this package. */
object StoredTableReader {
  def apply(dna: DNASampleData, key: String): Option[GenomeData] = dna.table(key)
}
