package bd.domainentities.core

import scala.collection.JavaConverters._
import scala.collection.concurrent.TrieMap

import bd.dbentities.core.ResourceStore
import legacy.bd.cgh.model.{CanonicalGeneTranscriptData, ChromosomeInfo, OrganismInfo}
import legacy.bd.util.CompletionException

/**
 * Builds, once per species, build and chrM choice, the OrganismInfo of the tab-separated resource
 * files in Organisms/species/build/ of the logged-in user's resource store:
 * chromosomes.txt (name, length, centromere position, true when acrocentric; in index order),
 * genes.txt (chromosome, start, end, gene symbol), transcripts.txt (chromosome, start, end, gene
 * symbol, transcript) and canonical_transcripts.txt (gene symbol, transcript). Only the chromosome
 * table is required; the telomere and centromere files need only be present.
 */
object SimpleOrganismInfo {
  private val cache = TrieMap[(String, String, Boolean), OrganismInfo]()

  def getOrganismInfo(organism: String, build: String, includeChrM: Boolean): OrganismInfo =
    cache.getOrElseUpdate((organism, build, includeChrM), load(NexusUser.user.resourceStore, organism, build, includeChrM))

  private def load(rs: ResourceStore, organism: String, build: String, includeChrM: Boolean): OrganismInfo = {
    val dir = Seq(ResourceStore.ORGANISMS_DIR, organism, build).mkString("/")
    def rows(file: String): Option[Seq[Array[String]]] = rs.stream(dir + "/" + file).map(o =>
      new String(StoredTables.bytes(o), "UTF-8").split("\r?\n").filter(_.trim.nonEmpty).map(_.split("\t")).toSeq)

    val chromosomes = rows("chromosomes.txt").getOrElse(throw new CompletionException(s"No organism $organism $build on the server"))
      .map(r => new ChromosomeInfo(r(0), r(1).toInt, r(2).toInt, r(3).toBoolean)).filter(c => includeChrM || !c.isM)
    val canonicals = rows("canonical_transcripts.txt").getOrElse(Nil).groupBy(_(0)).map { case (g, rs) => g -> rs.map(_(1)) }
    val files = rs.getFileNames(dir)
    new OrganismInfo(organism, build, chromosomes.toArray, rows("genes.txt").getOrElse(Nil).asJava,
      rows("transcripts.txt").getOrElse(Nil).asJava, new CanonicalGeneTranscriptData(canonicals),
      files.contains(ExtraChromStructure.TELOMERES_FILE) && files.contains(ExtraChromStructure.CENTROMERES_FILE))
  }
}
