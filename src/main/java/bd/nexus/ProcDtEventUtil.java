/*
 * Converts call data into event objects. Copy-number and SNP calls, held either as a
 * per-chromosome ValuedGenome or as a flat ValuedRegionList, become one CnDtEvent or SnpDtEvent
 * per region. A single sequence variant becomes a SeqvarDtEvent. For a variant, the call region
 * and its integer value are built first, and then the most relevant transcript decides the
 * affected-gene list and transcript id that go with it.
 */
package bd.nexus;

import bd.dbentities.SeqVarConstants;
import bd.dbentities.io.iae.gson.IAETranscript;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.eventautomaticclassification.api.CnDtEvent;
import bd.nexus.eventautomaticclassification.api.SeqvarDtEvent;
import bd.nexus.eventautomaticclassification.api.SnpDtEvent;
import bd.nexus.transcripts.SeqVarTranscriptUtil;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;

public class ProcDtEventUtil {

    /**
     * Walks chromosomes in the order availableChromosomes returns them, and the regions of each in
     * iteration order, so the output is grouped by chromosome; size() only sets the initial
     * capacity.
     */
    public static List<CnDtEvent> asCnDtEventList(ValuedGenome<Integer> cnCallsVg) {
        List<CnDtEvent> cnEvents = new ArrayList<>(cnCallsVg.size());
        for (Integer chromIndex : cnCallsVg.availableChromosomes()) {
            for (ValuedRegion<Integer> cnCallVr : cnCallsVg.get(chromIndex)) {
                cnEvents.add(new CnDtEvent(cnCallVr));
            }
        }

        return cnEvents;
    }

    /**
     * Same traversal as the copy-number version but producing SnpDtEvent objects; an empty genome
     * gives an empty list.
     */
    public static List<SnpDtEvent> asSnpDtEventList(ValuedGenome<Integer> snpCallsVg) {
        List<SnpDtEvent> snpEvents = new ArrayList<>(snpCallsVg.size());
        for (Integer chromIndex : snpCallsVg.availableChromosomes()) {
            for (ValuedRegion<Integer> snpCallVr : snpCallsVg.get(chromIndex)) {
                snpEvents.add(new SnpDtEvent(snpCallVr));
            }
        }

        return snpEvents;
    }

    /**
     * One event per region, in list order.
     */
    public static List<CnDtEvent> asCnDtEventList(ValuedRegionList<Integer> cnCallsVrl) {
        List<CnDtEvent> cnEvents = new ArrayList<>(cnCallsVrl.size());
        for (ValuedRegion<Integer> cnCallVr : cnCallsVrl) {
            cnEvents.add(new CnDtEvent(cnCallVr));
        }

        return cnEvents;
    }

    public static List<SnpDtEvent> asSnpDtEventList(ValuedRegionList<Integer> snpCallsVrl) {
        List<SnpDtEvent> snpEvents = new ArrayList<>(snpCallsVrl.size());
        for (ValuedRegion<Integer> snpCallVr : snpCallsVrl) {
            snpEvents.add(new SnpDtEvent(snpCallVr));
        }

        return snpEvents;
    }

    public static SeqvarDtEvent asDtEvent(OrganismInfo organism, int chromIndex, IAEVariant variant) {
        ValuedRegion<Integer> callVr = createSeqVarCallRegion(organism, chromIndex, variant);
        // The result is compared by identity with the EMPTY sentinel, so only that exact instance
        // counts as no transcript; in that case the event carries an empty gene list and an empty
        // transcript id.
        IAETranscript transcript = SeqVarTranscriptUtil.decideMostRelevantTranscript("", variant, organism);
        ValuedRegionList<String> affectedGenes;
        String transcriptId;
        if (transcript == IAETranscript.EMPTY) {
            affectedGenes = ValuedRegionLists.createEmpty(organism);
            transcriptId = "";
        } else {
            affectedGenes = createSeqVarAffectedGenes(organism, callVr, transcript);
            transcriptId = transcript.getTranscript();
        }
        return new SeqvarDtEvent(callVr, affectedGenes, transcriptId);
    }

    private static ValuedRegion<Integer> createSeqVarCallRegion(OrganismInfo organism, int chromIndex, IAEVariant variant) {
        // When the variant's begin lies after its end, the region starts at the end, e.g. begin
        // 120 and end 100 give the region 100..100.
        ChromosomeRegion callRegion = SeqVarChromRegionUtil.createRegion(organism, chromIndex, variant);
        // The region's value is the numeric code of the event kind looked up from the variant's
        // type.
        int callValue = SeqVarConstants.getSeqVarEventOrThrow(variant.getVariantType()).value();
        return ValuedRegions.create(callRegion, callValue);
    }

    private static ValuedRegionList<String> createSeqVarAffectedGenes(OrganismInfo organism, ValuedRegion<Integer> callVr, IAETranscript transcript) {
        ValuedRegionListBuilder<String> genes = ValuedRegionLists.create(organism);
        // The gene list holds at most one entry, the call region valued with the transcript's HGNC
        // symbol, and stays empty when the transcript has none.
        if (transcript.hasHgnc()) {
            genes.add(ValuedRegions.create(callVr.getRegion(), transcript.getHgnc()));
        }
        return genes.extract();
    }

}
