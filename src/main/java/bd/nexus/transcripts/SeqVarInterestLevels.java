package bd.nexus.transcripts;

import bd.dbentities.SeqVarConsequence;
import bd.dbentities.SeqVarConstants;
import bd.dbentities.io.iae.gson.IAETranscript;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import scala.Option;

/**
 * An interpreter of the various consequences of a single sequence variant,
 * determining the level of interest of its transcripts.
 */
public class SeqVarInterestLevels {

    /**
     * These two constants are labels reserved for a missing list of transcripts or consequences;
     * both are never interesting.
     */
    public static final String NO_TRANSCRIPT_KEY = "no_transcripts";
    public static final String NO_CONSEQ_KEY = "no_consequences";

    /**
     * Represents a consequence-label's relative rank among all consequence labels.
     * Pairs an {@link InterestLevel} with an ordinal, the position of the label
     * in the ranking from least to most interesting.
     */
    public static class LabelRank {
        public final InterestLevel interestLevel;
        public final int ordinal;

        public LabelRank(InterestLevel interestLevel, int ordinal) {
            this.interestLevel = interestLevel;
            this.ordinal = ordinal;
        }
    }

    /**
     * An object that can compute {@link InterestLevel}s for {@link IAETranscript}s.
     */
    public interface InterestEmitter {
        InterestLevel getInterest(IAETranscript transcript);
    }

    /**
     * One or more spaces or dashes in a row become one underscore, so "splice - region" becomes
     * "splice_region". Existing underscores are left alone: "a_ b" becomes "a__b".
     */
    private static final Pattern REPLACED_SEPARATORS = Pattern.compile("[- ]+");
    private static final String UNIFORM_SEPARATOR = "_";

    /**
     * Replace all word-separators in the given string with a single underscore {@link #UNIFORM_SEPARATOR}.
     * Note that this function covers spaces in both the context of phrases and as multiple intra-word spaces.
     * Example: change <code>my favorite thing</code> to <code>my_favorite_thing</code>.
     * @param words a string of one or more words
     * @return the given string with all word-separators as underscores
     */
    public static String uniformWordSeparators(String words) {
        return REPLACED_SEPARATORS.matcher(words).replaceAll(UNIFORM_SEPARATOR);
    }

    /**
     * Check whether the given single-word and lowercased string is "reserved" internally to indicate class-specific labels.
     * That is, whether it's <code>no_transcripts</code> or <code>no_consequences</code>.
     * Words are assumed to separated by underscores.
     * Preprocess as follows: use {@link #uniformWordSeparators(String)},
     * then <code>String.toLowerCase()</code>
     * @param rankLabel ready-to-check label
     * @return true if reserved internally
     */
    private static boolean isReservedInternally(String rankLabel) {
        // Compared exactly, so the caller must normalize and lowercase first; "No Transcripts" is
        // not reserved here.
        return rankLabel.equals(NO_TRANSCRIPT_KEY) || rankLabel.equals(NO_CONSEQ_KEY);
    }

    // Declare interest lists on arrays. We specifically use arrays to preserve order.
    private static final String[] NOT_INTERESTING_TRANSCRIPT_LABELS = new String[]{
        NO_TRANSCRIPT_KEY, NO_CONSEQ_KEY,
        "transcript_variant", "tolerated", "tolerated_low_confidence", "benign",
        "MutationAssessor_neutral", "FATHMM_tolerated", "MetaSVM_tolerated", "MetaLR_tolerated",
        "intergenic_variant", "upstream_gene_variant", "downstream_gene_variant",
        "5_prime_UTR_variant", "3_prime_UTR_variant", "intron_variant",
        "non_coding_transcript_variant", "non_coding_transcript_exon_variant", "regulatory_region_variant",
        "feature_elongation", "feature_truncation", "regulatory_region_amplification",
        "TF_binding_site_variant", "TFBS_ablation", "TFBS_amplification",
        "mature_miRNA_variant", "NMD_transcript_variant", "coding_sequence_variant"
    };
    /**
     * The four arrays are ranked in sequence, least interesting first, and together must hold each
     * label once, or makeRankMap throws. PolyPhen and SIFT predictions are lowercased before
     * lookup, so only all-lowercase entries can match them. Consequence and in-silico keys are
     * looked up as written.
     */
    private static final String[] MAYBE_INTERESTING_TRANSCRIPT_LABELS = new String[]{
        "deleterious_low_confidence", "unknown", "MutationAssessor_low",
        "synonymous_variant", "stop_retained_variant", "start_retained_variant",
        "incomplete_terminal_codon_variant",
        "splice_region_variant", "transcript_truncation"
    };
    private static final String[] INTERESTING_TRANSCRIPT_LABELS = new String[]{
        "deleterious", "possibly_damaging", "MutationAssessor_medium", "FATHMM_damaging", "MetaSVM_damaging", "MetaLR_damaging",
        "protein_altering_variant", "missense_variant",
        "conservative_inframe_insertion", "inframe_insertion", "disruptive_inframe_insertion",
        "conservative_inframe_deletion", "inframe_deletion", "disruptive_inframe_deletion",
        "regulatory_region_ablation"
    };
    private static final String[] VERY_INTERESTING_TRANSCRIPT_LABELS = new String[]{
        "probably_damaging", "MutationAssessor_high",
        "stop_lost", "5_prime_UTR_premature_start_codon_gain_variant",
        "splice_acceptor_variant", "splice_donor_variant",
        "frameshift_variant", "stop_gained", "start_lost",
        "transcript_amplification", "transcript_ablation"
    };

    /**
     * Predictor names, used as keys of the three maps below.
     */
    public static final String POLY_PHEN = "PolyPhen";
    public static final String SIFT = "SIFT";
    public static final String FATHMM = "FATHMM";
    public static final String MUT_ASSESSOR = "Mutation Assessor";
    public static final String META_SVM = "MetaSVM";
    public static final String META_LR = "MetaLR";

    // Labels of each predictor, arranged from most interesting to least.
    public static final Map<String, ArrayList<String>> IN_SILICO_INTEREST_LEVELS = new HashMap<>();
    private static final Map<String, ArrayList<Double>> IN_SILICO_INTEREST_CUTOFFS = new HashMap<>();
    private static final Map<String, String> IN_SILICO_DISPLAY_NAMES = new HashMap<>();
    static {
        // Each list runs from most to least interesting, the reverse of the rank arrays above.
        IN_SILICO_INTEREST_LEVELS.put(POLY_PHEN, new ArrayList<>(Arrays.asList("probably_damaging", "possibly_damaging", "unknown", "benign")));
        IN_SILICO_INTEREST_LEVELS.put(SIFT, new ArrayList<>(Arrays.asList("deleterious", "deleterious_low_confidence", "tolerated_low_confidence", "tolerated")));
        IN_SILICO_INTEREST_LEVELS.put(FATHMM, new ArrayList<>(Arrays.asList("FATHMM_damaging", "FATHMM_tolerated")));
        IN_SILICO_INTEREST_LEVELS.put(MUT_ASSESSOR, new ArrayList<>(Arrays.asList("MutationAssessor_high", "MutationAssessor_medium", "MutationAssessor_low", "MutationAssessor_neutral")));
        IN_SILICO_INTEREST_LEVELS.put(META_SVM, new ArrayList<>(Arrays.asList("MetaSVM_damaging", "MetaSVM_tolerated")));
        IN_SILICO_INTEREST_LEVELS.put(META_LR, new ArrayList<>(Arrays.asList("MetaLR_damaging", "MetaLR_tolerated")));

        // Score cutoffs of each predictor, in the same direction as the rankings above.
        IN_SILICO_INTEREST_CUTOFFS.put(POLY_PHEN, new ArrayList<>(Arrays.asList(1D, 0.908, 0.446, 0.446, 0D)));
        // Each cutoff list holds one more value than its predictor has labels, ends included: four
        // PolyPhen labels, five cutoffs. Repeated values such as PolyPhen's 0.446 or SIFT's 0.05
        // are collapsed by getScoreBreakpoints.
        IN_SILICO_INTEREST_CUTOFFS.put(SIFT, new ArrayList<>(Arrays.asList(0D, 0.05, 0.05, 0.05, 1D)));
        IN_SILICO_INTEREST_CUTOFFS.put(FATHMM, new ArrayList<>(Arrays.asList(-16.13,  -1.5, 10.64)));
        IN_SILICO_INTEREST_CUTOFFS.put(MUT_ASSESSOR, new ArrayList<>(Arrays.asList(6.49,  3.5, 1.935, 0.8, -5.17)));
        IN_SILICO_INTEREST_CUTOFFS.put(META_SVM, new ArrayList<>(Arrays.asList(3D, 0D, -2D)));
        IN_SILICO_INTEREST_CUTOFFS.put(META_LR, new ArrayList<>(Arrays.asList(1D, 0.5, 0D)));

        // We only take care of exceptions to the rule of displaying the code as the display name.
        IN_SILICO_DISPLAY_NAMES.put(POLY_PHEN, "PolyPhen-2");
    }

    // Lazy initialization
    private static final HashMap<String, LabelRank> LABEL_RANK_MAP = new LinkedHashMap<>();

    public static String getDisplayName(String predictor) {
        // Predictors with no entry display their own code, so SIFT shows as "SIFT" while PolyPhen
        // shows as "PolyPhen-2".
        return IN_SILICO_DISPLAY_NAMES.getOrDefault(predictor, predictor);
    }

    public static List<Double> getScoreBreakpoints(String predictor) {
        // The predictor must be one of the six names above; for any other, get returns null and
        // stream() throws NullPointerException.
        final ArrayList<Double> cutoffs = IN_SILICO_INTEREST_CUTOFFS.get(predictor);
        // Duplicates are dropped keeping first-seen order: PolyPhen gives [1.0, 0.908, 0.446, 0.0]
        // and SIFT gives [0.0, 0.05, 1.0].
        return cutoffs.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Get a mapping from consequence label to rank (an {@link LabelRank}).
     * At first invocation, calls {@link #makeRankMap()} to lazily initialize
     * the rank mapping within {@link #LABEL_RANK_MAP}.
     * @return ready rank mapping indexed by label
     */
    public static synchronized Map<String, LabelRank> getLabelRankMap() {
        // Emptiness doubles as the not-yet-built flag. makeRankMap adds at least the two reserved
        // keys, so the map is built once. The live map is returned, not a copy.
        if (LABEL_RANK_MAP.isEmpty()) {
            makeRankMap();
        }
        return LABEL_RANK_MAP;
    }

    /**
     * Details the ranked label mapping in {@link #getLabelRankMap()}.
     */
    private static void makeRankMap() {
        // The index keeps counting across all four arrays, so ordinal is a global rank. The 28
        // not-interesting labels take 0 to 27, and "deleterious_low_confidence" gets 28.
        // LABEL_RANK_MAP is a LinkedHashMap, so iteration follows this same order.
        int index = 0;
        for (String label: NOT_INTERESTING_TRANSCRIPT_LABELS) {
            // put returns the earlier rank when a label repeats, within or across arrays.
            if (LABEL_RANK_MAP.put(label, new LabelRank(InterestLevel.NOT_INTERESTING, index++)) != null) {
                throw new IllegalStateException("Duplicate label (" + label + ")");
            }
        }
        for (String label: MAYBE_INTERESTING_TRANSCRIPT_LABELS) {
            if (LABEL_RANK_MAP.put(label, new LabelRank(InterestLevel.MAYBE_INTERESTING, index++)) != null) {
                throw new IllegalStateException("Duplicate label (" + label + ")");
            }
        }
        for (String label: INTERESTING_TRANSCRIPT_LABELS) {
            if (LABEL_RANK_MAP.put(label, new LabelRank(InterestLevel.INTERESTING, index++)) != null) {
                throw new IllegalStateException("Duplicate label (" + label + ")");
            }
        }
        for (String label : VERY_INTERESTING_TRANSCRIPT_LABELS) {
            if (LABEL_RANK_MAP.put(label, new LabelRank(InterestLevel.VERY_INTERESTING, index++)) != null) {
                throw new IllegalStateException("Duplicate label (" + label + ")");
            }
        }
    }

    /**
     * Calculates the level of interest of PolyPhen-2's predictions.
     * For comprehensiveness, if the label is unrecognised, we explain the reason(s) in a log warning.
     * @param polyPhenPrediction any one of PolyPhen-2's possible predictions,
     *                           with words separated by an arbitrary number of spaces and or dashes.
     *                           Comparison is case insensitive.
     * @return relevant level of interest
     */
    public static InterestLevel calcInterestLevelOfPolyPhenPrediction(String polyPhenPrediction) {
        // "Probably  Damaging" becomes "probably_damaging"; the raw form is kept only for the
        // warning text.
        final String uniformLabel = uniformWordSeparators(polyPhenPrediction).toLowerCase();
        return calcInterestLevelOfTranscriptLabel(polyPhenPrediction, uniformLabel, "PolyPhen-2 prediction");
    }

    /**
     * Calculates the level of interest of SIFT's predictions.
     * For comprehensiveness, if the label is unrecognised, we explain the reason(s) in a log warning.
     * @param siftPrediction a SIFT prediction, with words separated by spaces and or dashes.
     *                       Comparison is case insensitive.
     * @return relevant level of interest
     */
    public static InterestLevel calcInterestLevelOfSiftPrediction(String siftPrediction) {
        final String uniformLabel = uniformWordSeparators(siftPrediction).toLowerCase();
        return calcInterestLevelOfTranscriptLabel(siftPrediction, uniformLabel, "SIFT prediction");
    }

    /**
     * Return the display name of a consequence or prediction. This function handles both black-box
     * predictions and consequences so that they can be displayed in a uniform way.
     *
     * @param prediction the value of the prediction or consequence
     * @param sanitized if the value of the predicted or consequence is guaranteed to be in lowercase
     *                  separated by an underscore
     * @return the display name of the predicted value or the given value if there is no display name
     */
    public static String predictionOrConsequenceName(String prediction, boolean sanitized) {
        // With sanitized true the string is looked up exactly as given, which lets mixed-case
        // in-silico keys such as "FATHMM_damaging" through unchanged.
        if (!sanitized) {
            prediction = uniformWordSeparators(prediction).toLowerCase();
        }
        // Reserved labels are returned as they are, without lookup or warning.
        if (isReservedInternally(prediction)) {
            return prediction;
        } else {
            // Consequences are tried before predictions, so a string known as both gets the
            // consequence's display name.
            Option<SeqVarConsequence> conseqOpt = SeqVarConstants.getSeqVarConsequence(prediction);
            if (conseqOpt.isDefined()) {
                return conseqOpt.get().getDisplayName();
            }
            Option<SeqVarConsequence> predOpt = SeqVarConstants.getSeqVarPrediction(prediction);
            if (predOpt.isDefined()) { // the given search string is a predictor
                return predOpt.get().getDisplayName();
            }
            // else it's an unrecognized label usage.
            // Use it anyhow, but log the mismatch as a warning.
            final String msg = "Unrecognized prediction or consequence: " + prediction;
            Logger.getLogger(InterestLevel.class.getPackage().getName()).log(Level.WARNING, msg);
            return prediction;
        }
    }


    /**
     * Returns the display source of a consequence or prediction. This function works the
     * same way as {@link #predictionOrConsequenceName} by handling both black-box
     * predictions and consequences in a uniform way.
     *
     * @param prediction the value of the prediction or consequence
     * @param sanitized if the value of the prediction or consequence is guaranteed to be in
     *                  lowercase separated by an underscore
     * @return the display source of the prediction or consequence (empty if none is found)
     */
    public static String predictionOrConsequenceSource(String prediction, boolean sanitized) {
        final String DEFAULT_SRC = "";
        if (!sanitized) {
            prediction = uniformWordSeparators(prediction).toLowerCase();
        }
        if (isReservedInternally(prediction)) {
            return DEFAULT_SRC;
        } else {
            final Option<SeqVarConsequence> conseqDef = SeqVarConstants.getSeqVarConsequence(prediction);
            // Consequences have no source; an empty string is returned without a warning.
            if (conseqDef.isDefined()) {
                return DEFAULT_SRC;
            }
            final Option<SeqVarConsequence> predOpt = SeqVarConstants.getSeqVarPrediction(prediction);
            if (predOpt.isDefined()) { // the given search string is a predictor
                Option<String> srcOpt = predOpt.get().getSource();
                if (srcOpt.isDefined()) {
                    return srcOpt.get();
                }
            }
            // else it's an unrecognized label usage, or a predictor without a source.
            // Log the mismatch as a warning.
            final String msg = "Unrecognized prediction or consequence: " + prediction;
            Logger.getLogger(InterestLevel.class.getPackage().getName()).log(Level.WARNING, msg);
            return DEFAULT_SRC;
        }
    }

    /**
     * Calculates the level of interest of a SO-consequence label.
     * For comprehensiveness, if the label is unrecognised, we explain the reason(s) in a log warning.
     * @param consequence a SO-consequence label in all-lowercase, like <pre>missense_variant</pre>.
     * @return relevant level of interest
     */
    public static InterestLevel calcInterestLevelOfConsequence(String consequence) {
        // No normalization here: the label must match the rank arrays exactly, case included, e.g.
        // "5_prime_UTR_variant".
        return calcInterestLevelOfTranscriptLabel(consequence, consequence, "transcript consequence");
    }

    /**
     * Calculates the level of interest of a particular In-Silico tool's predictions.
     * Actually, this is just an alias for {@link #calcInterestLevelOfTranscriptLabel},
     * whose name's imprecise for In-Silico predictions.
     * For comprehensiveness, if the label is unrecognized, we explain the reason(s) in a log warning.
     * @param pred an In-Silico prediction key, like <pre>FATHMM_damaging</pre>.
     * @return relevant level of interest
     */
    public static InterestLevel calcInterestLevelOfInSilico(String pred) {
        return calcInterestLevelOfTranscriptLabel(pred, pred, "In-Silico prediction");
    }

    /**
     * Calculates the one level of interest that's highest among the levels corresponding to
     * the PolyPhen-2 prediction, SIFT prediction, all the consequences, FATHMM prediction,
     * and/or Mutation Assessor prediction of the input transcript.
     * @param transcript the given transcript whose features are being processed
     * @return highest level of interest of this transcript.
     */
    public static InterestLevel calcInterestLevel(IAETranscript transcript) {
        // Starting at NOT_INTERESTING and taking only strictly higher ordinals, the result is
        // never UNKNOWN. A transcript with nothing recognized stays NOT_INTERESTING.
        InterestLevel highestInterestLevel = InterestLevel.NOT_INTERESTING;
        final String polyPhenPrediction = transcript.getPolyPhenPrediction();
        if (polyPhenPrediction != null) {
            final InterestLevel interestLevel = calcInterestLevelOfPolyPhenPrediction(polyPhenPrediction);
            if (interestLevel.ordinal() > highestInterestLevel.ordinal()) {
                highestInterestLevel = interestLevel;
            }
        }
        final String siftPrediction = transcript.getSiftPrediction();
        if (siftPrediction != null) {
            final InterestLevel interestLevel = calcInterestLevelOfSiftPrediction(siftPrediction);
            if (interestLevel.ordinal() > highestInterestLevel.ordinal()) {
                highestInterestLevel = interestLevel;
            }
        }
        // getConsequence must not return null; an empty list adds nothing.
        for (String consequence : transcript.getConsequence()) {
            final InterestLevel interestLevel = calcInterestLevelOfConsequence(consequence);
            if (interestLevel.ordinal() > highestInterestLevel.ordinal()) {
                highestInterestLevel = interestLevel;
            }
        }

        // Check FATHMM's predictions.
        final String fathmmPrediction = transcript.getFathmmPrediction();
        if (fathmmPrediction != null) {
            // Unmapped raw values give a null key and are skipped without a warning.
            final String predKey = InSilicoKeys.getFathmmKey(fathmmPrediction);
            if (predKey != null) {
                final InterestLevel interestLevel = calcInterestLevelOfInSilico(predKey);
                if (interestLevel.ordinal() > highestInterestLevel.ordinal()) {
                    highestInterestLevel = interestLevel;
                }
            }
        }

        // Check Mutation Assessor's predictions.
        final String mutasPred = transcript.getMutationAssessorPrediction();
        if (mutasPred != null) {
            final String predKey = InSilicoKeys.getMutAssessorKey(mutasPred);
            if (predKey != null) {
                final InterestLevel interestLevel = calcInterestLevelOfInSilico(predKey);
                if (interestLevel.ordinal() > highestInterestLevel.ordinal()) {
                    highestInterestLevel = interestLevel;
                }
            }
        }
        return highestInterestLevel;
    }

    /**
     * Return the relevant level of interest via a lookup.
     * If the label isn't recognized, we print a logging warning and give "not interesting."
     * @param rawLabel the label in its original state, whatever that might be
     * @param uniformLabel the label in a uniform state
     * @param labelDescription for the case of an unrecognized label, simple but meaningful description of the type of label
     * @return the relevant level of interest
     */
    private static InterestLevel calcInterestLevelOfTranscriptLabel(
        String rawLabel, String uniformLabel, String labelDescription) {
        // Exact lookup on the uniform form; the first call builds the rank map.
        final LabelRank labelRank = getLabelRankMap().get(uniformLabel);
        final InterestLevel interestLevel;
        if (labelRank == null) {
            // Unrecognized labels fall back to NOT_INTERESTING. The warning shows both forms, e.g.
            // "Unrecognized SIFT prediction: foo_bar (Foo Bar)".
            interestLevel = InterestLevel.NOT_INTERESTING;
            // Log the unrecognized label as a warning.
            final String msg = "Unrecognized " + labelDescription + ": " + uniformLabel + " (" + rawLabel + ")";
            Logger.getLogger(InterestLevel.class.getPackage().getName())
                .log(Level.WARNING, msg);
        } else {
            interestLevel = labelRank.interestLevel;
        }
        return interestLevel;
    }

    /**
     * Get ready-to-use interest-based comparator of {@link InterestLevel}s,
     * implying all enumerated values are relevant to ranking.
     * Ranking is from least to most interesting.
     * @return ready comparator
     */
    static Comparator<InterestLevel> interestComparator() {
        // Orders the same way as InterestLevel.compare, with UNKNOWN lowest.
        return Comparator.comparingInt(Enum::ordinal);
    }
}
