/*
 * Resets the canonical flags on a variant's transcripts from the organism's
 * gene-to-canonical-transcript data. Transcripts are grouped by HGNC gene, and IDs are compared
 * without their version suffix.
 */
package bd.nexus.datatype

import scala.collection.JavaConversions._
import bd.dbentities.io.iae.gson.{IAETranscript, IAEVariant}
import legacy.bd.cgh.model._

object TranscriptTransformer
{

    def overrideCanonical(variant: IAEVariant, org: OrganismInfo): Unit =
    {
        val transcripts = variant.getAllTranscripts.toSeq
        val gcData = org.getGeneCanonicalTranscript
        val genes = groupGenes(transcripts)
        genes.foreach{case(g,ts) => transformGene(g, ts, gcData)}
    }

    private def transformGene(g: String, ts: Seq[IAETranscript], cData: CanonicalGeneTranscriptData): Unit =
    {
        // A version is stripped from both sides, so "NM_000059.4" and "NM_000059.7" both match
        // "NM_000059".
        val ourCanons = cData.lookupScala(g).map(stripTranscriptVersion).toSet
        val matches = ts.filter(t => ourCanons.contains(stripTranscriptVersion(t.getTranscript)))
        // If no transcript of the gene matches, every existing flag for that gene is left
        // untouched.
        if(matches.nonEmpty)
        {
            val matchesNot = ts.filterNot(t => ourCanons.contains(stripTranscriptVersion(t.getTranscript)))
            matches.foreach(_.setIsCanonical(true))
            matchesNot.foreach(_.setIsCanonical(false))
        }
    }

    /**
     * An ID without a dot is returned whole.
     */
    private def stripTranscriptVersion(t: String): String = t.split("\\.")(0)

    /**
     * Transcripts with a null HGNC symbol are dropped here, so their flags are never changed.
     */
    private def groupGenes(trans: Seq[IAETranscript]): Map[String, Seq[IAETranscript]] = trans.filter(_.getHgnc != null).groupBy(_.getHgnc)
}
