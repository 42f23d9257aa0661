package legacy.bd.cgh.model

import scala.collection.JavaConverters._

/**
 * User-defined canonical transcripts per gene symbol, held without their version.
 */
class CanonicalGeneTranscriptData(canonicals: Map[String, Seq[String]]) {
  private val byGene = canonicals.map { case (gene, ts) => (gene, ts.map(_.split("\\.")(0))) }

  def lookupScala(gene: String): Seq[String] = byGene.getOrElse(gene, Nil)

  def lookup(gene: String): java.util.Collection[String] = lookupScala(gene).asJava
}
