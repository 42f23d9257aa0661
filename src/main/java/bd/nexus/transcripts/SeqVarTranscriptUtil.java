/*
 * Picks one transcript to stand for a variant by trying sources in a fixed order: a transcript
 * named by a saved identifier, then transcripts the organism lists as canonical for their gene,
 * then a lone canonical flagged on the variant, and finally a ranking by interest level. Ranking
 * keeps every candidate tied at the highest level and breaks ties by the longest region in the
 * organism's transcript records, else the first tied candidate. IAETranscript.EMPTY is returned
 * instead of null.
 */
package bd.nexus.transcripts;

import bd.dbentities.io.iae.gson.IAETranscript;
import bd.dbentities.io.iae.gson.IAEVariant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.model.CanonicalGeneTranscriptData;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.data.organsim.GeneTranscriptRecord;

/**
 * Utility operation for getting a variant's "most interesting" transcripts.
 */
public class SeqVarTranscriptUtil {
    public static IAETranscript decideMostRelevantTranscript(
            String savedTranscriptDet, IAEVariant var, OrganismInfo org) {
        // Both canonical lists are built up front because the default-canonical step and the final
        // candidate pool both use them.
        List<IAETranscript> refseqCanons = getCanonical(var.getTranscriptsBySource().getRefSeq());
        List<IAETranscript> ensemblCanons = getCanonical(var.getTranscriptsBySource().getEnsembl());

        IAETranscript result = getSavedTranscript(savedTranscriptDet, var);
        // Each later step runs only when every earlier one produced null.
        if (result == null)
            result = matchUserDefinedCanonicalTranscript(org, var);

        if (result == null)
            // this variant's transcripts give us a canonical
            result = getDefaultCanonical(refseqCanons, ensemblCanons);

        // for non-canonicals, we use the most interesting transcript
        if (result == null) {
            List<IAETranscript> candidates = new ArrayList<>();
            // If RefSeq has two canonicals, the default-canonical step returns null, so ranking
            // runs over those canonicals plus any Ensembl ones, not over all transcripts.
            if (refseqCanons.isEmpty() && ensemblCanons.isEmpty()) {
                // if we have no canonicals, we should combine all transcripts
                candidates.addAll(var.getAllTranscripts());
            }
            else {
                // otherwise combine only the canonicals
                candidates.addAll(refseqCanons);
                candidates.addAll(ensemblCanons);
            }
            result = getMostInterestingTranscript(candidates, org);
        }

        if (result == null)
            return IAETranscript.EMPTY;
        else
            return result;
    }

    private static IAETranscript getSavedTranscript(
            String savedTranscriptOrNull,
            IAEVariant variant) {

        if (savedTranscriptOrNull == null)
            return null;
        else
            return findTranscriptName(
                    savedTranscriptOrNull, variant.getAllTranscripts());
    }


    private static IAETranscript findTranscriptName(
            String toFind, List<IAETranscript> list) {
        // Matching is exact, version included, and the first match in list order wins.
        for (IAETranscript t : list)
            if (toFind.equals(t.getTranscript()))
                return t;

        return null;
    }


    private static List<IAETranscript> getCanonical(List<IAETranscript> transcripts) {
        List<IAETranscript> result = new ArrayList<>();
        for (IAETranscript t : transcripts) {
            // The presence check excludes transcripts whose canonical flag was never set.
            if (t.hasIsCanonical() && t.getIsCanonical()) result.add(t);
        }
        return result;
    }

    private static IAETranscript getDefaultCanonical(
            List<IAETranscript> refseqCanons, List<IAETranscript> ensemblCanons) {
        // Only a single canonical is unambiguous: one RefSeq canonical wins whatever Ensembl
        // holds, and Ensembl is used only when RefSeq has none, so RefSeq 2 with Ensembl 1 gives
        // null.
        if (refseqCanons.size() == 1) return refseqCanons.get(0);
        else if (refseqCanons.isEmpty() && ensemblCanons.size() == 1)
            return ensemblCanons.get(0);

        return null;
    }

    /**
     * Read the variant and try to use the user-defined canonical transcripts
     * to find a suitable transcript.
     */
    private static IAETranscript matchUserDefinedCanonicalTranscript(
                OrganismInfo org, IAEVariant variant) {
        CanonicalGeneTranscriptData canons = org.getGeneCanonicalTranscript();

        Map<String, Map<String, IAETranscript>> consolidatedTranscripts = new HashMap<>();

        for (IAETranscript transcript : variant.getAllTranscripts()) {
            String gene = transcript.getHgnc();
            // Groups transcripts by gene, then by versionless name, so a later transcript with the
            // same versionless name overwrites an earlier one.
            Map<String, IAETranscript> geneTranscripts = consolidatedTranscripts.getOrDefault(gene, new HashMap<>());
            geneTranscripts.put(transcript.getTranscriptWithoutVer(), transcript);
            // A new gene's map is stored only the first time; for a known gene the existing map
            // was already updated in place.
            consolidatedTranscripts.putIfAbsent(gene, geneTranscripts);
        }

        List<IAETranscript> allMatchedTranscripts = new ArrayList<>();
        for (Map.Entry<String, Map<String, IAETranscript>> entry : consolidatedTranscripts.entrySet()) {
            // Canonical names are compared against versionless keys, so a versioned entry in the
            // lookup would not match.
            Collection<String> canonicalTranscripts = canons.lookup(entry.getKey());
            Map<String, IAETranscript> eventTranscripts = entry.getValue();
            for (String canon : canonicalTranscripts) {
                if (eventTranscripts.containsKey(canon)) {
                    allMatchedTranscripts.add(eventTranscripts.get(canon));
                }
            }
        }
        // Matches from different genes compete in one ranking; no matches gives null.
        return getMostInterestingTranscript(allMatchedTranscripts, org);
    }


    private static IAETranscript getMostInterestingTranscript(List<IAETranscript> candidates, OrganismInfo org) {
        List<IAETranscript> mostImportant = getMostInterestingTranscripts(candidates);
        IAETranscript result = null;

        if (!mostImportant.isEmpty()) {
            // if there's one transcript, let's just return that
            // otherwise, let's return the longest (if there is one) otherwise the first one of the list
            if ((result = getLongestTranscript(mostImportant, org))==null)
                result = mostImportant.get(0);
        }
        return result;
    }

    private static List<IAETranscript> getMostInterestingTranscripts(List<IAETranscript> candidates) {
        return getMostInterestingTranscripts(candidates, SeqVarInterestLevels::calcInterestLevel);
    }

	private static List<IAETranscript> getMostInterestingTranscripts(
			List<IAETranscript> candidates,
			SeqVarInterestLevels.InterestEmitter emitter) {

		Comparator<InterestLevel> cmp =
            SeqVarInterestLevels.interestComparator();

		Iterator<IAETranscript> candidateIterator = candidates.iterator();

		List<IAETranscript> resultList = new ArrayList<>();
		// Candidates equal to NOT_INTERESTING are kept until a higher one appears; lower ones are
		// never added.
		InterestLevel highestInterest = InterestLevel.NOT_INTERESTING;

		while (candidateIterator.hasNext()) {
			IAETranscript currentTranscript = candidateIterator.next();
			InterestLevel currentInterest = emitter.getInterest(currentTranscript);
			// Transcripts without an interest level are left out entirely.
			if (currentInterest == null)
			    continue;

			int cmpResult = cmp.compare(currentInterest, highestInterest);
			if (cmpResult == 0)
				resultList.add(currentTranscript);
			else if (cmpResult > 0) {
				// A higher level discards earlier ties, so the list always holds one level in
				// input order.
				resultList.clear();
				resultList.add(currentTranscript);
				highestInterest = currentInterest;
			} // else ignore
		}

		return resultList;
	}

    private static IAETranscript getLongestTranscript(List<IAETranscript> transcripts, OrganismInfo organismInfo) {
        IAETranscript result = null;
        // Starting at zero with a strict comparison means zero-length regions never win and the
        // earlier transcript keeps a tie.
        double longest = 0;

        for (IAETranscript t : transcripts) {
            // let's get the longest one
            if (organismInfo.getGeneNames().contains(t.getHgnc())) {
                GeneTranscriptRecord record =
                    organismInfo.getTranscriptRecordOrNull(
                        t.getHgnc(),
                        stripTranscriptVersion(t.getTranscript()));

                if (record != null) {
                    double tlen = record.getRegion().length();
                    if (tlen > longest) {
                        longest = tlen;
                        result = t;
                    }
                }
            }
        }
        return result;
    }

    private static String stripTranscriptVersion(String transcriptName) {
        // Keeps the text before the first dot, so "NM_000546.6" becomes "NM_000546" and a name
        // without a dot is returned whole.
        return transcriptName.split("\\.")[0];
    }
}
