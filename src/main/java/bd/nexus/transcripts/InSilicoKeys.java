/*
 * Turns the single-letter raw outputs of four in-silico predictors into internal keys, and those
 * keys into display labels or interest levels by delegating to SeqVarInterestLevels. Each
 * predictor has its own map, because the same letter means a different key per predictor: "D"
 * becomes "FATHMM_damaging" or "MetaSVM_damaging". Lookups are exact and case-sensitive, so "d"
 * matches nothing.
 */
package bd.nexus.transcripts;

import java.util.HashMap;
import java.util.Map;

public class InSilicoKeys {
    // These enum-like mappings link raw predictor values to their keys such that we can access levels for these predictions.
    private static final Map<String, String> fathmmRaw2Key = new HashMap<String, String>() {{
        put("D", "FATHMM_damaging");
        put("T", "FATHMM_tolerated");
    }};

    private static final Map<String, String> mutAssessorRaw2Key = new HashMap<String, String>() {{
        put("H", "MutationAssessor_high");
        put("M", "MutationAssessor_medium");
        put("L", "MutationAssessor_low");
        put("N", "MutationAssessor_neutral");
    }};

    private static final Map<String, String> metaSVMRaw2Key = new HashMap<String, String>() {{
        put("D", "MetaSVM_damaging");
        put("T", "MetaSVM_tolerated");
    }};

    private static final Map<String, String> metaLRRaw2Key = new HashMap<String, String>() {{
        put("D", "MetaLR_damaging");
        put("T", "MetaLR_tolerated");
    }};

    // Map raw predictor values to display labels; unknown values are returned as they are.
    private static String getLabelWithMap(String raw, Map<String, String> m) {
        String k = m.get(raw);
        // Passing true as sanitized skips lowercasing, so a mixed-case key such as
        // "MetaLR_tolerated" reaches the lookup unchanged.
        return (k != null) ? SeqVarInterestLevels.predictionOrConsequenceName(k, true) : raw;
    }

    public static String getFathmmLabel(String raw){
        return getLabelWithMap(raw, fathmmRaw2Key);
    }
    public static String getMutAssessorLabel(String raw){ return getLabelWithMap(raw, mutAssessorRaw2Key); }
    public static String getMetaSVMLabel(String raw){ return getLabelWithMap(raw, metaSVMRaw2Key); }
    public static String getMetaLRLabel(String raw){ return getLabelWithMap(raw, metaLRRaw2Key); }

    // Map raw predictor values to interest levels; unknown values are not interesting.
    private static InterestLevel getInterestWithMap(String raw, Map<String, String> m) {
        String k = m.get(raw);
        // For example, "H" maps to "MutationAssessor_high", which ranks VERY_INTERESTING; an
        // unmapped value such as "h" gives NOT_INTERESTING here without logging.
        return (k != null) ? SeqVarInterestLevels.calcInterestLevelOfInSilico(k) : InterestLevel.NOT_INTERESTING;
    }

    public static InterestLevel getFathmmInterest(String raw){
        return getInterestWithMap(raw, fathmmRaw2Key);
    }
    public static InterestLevel getMutAssessorInterest(String raw){ return getInterestWithMap(raw, mutAssessorRaw2Key); }
    public static InterestLevel getMetaSVMInterest(String raw){ return getInterestWithMap(raw, metaSVMRaw2Key); }
    public static InterestLevel getMetaLRInterest(String raw){ return getInterestWithMap(raw, metaLRRaw2Key); }

    // Access raw keys instead of display labels.
    public static String getFathmmKey(String raw){
        // Unmapped values, including null, return null, and SeqVarInterestLevels.calcInterestLevel
        // skips a null key before ranking.
        return fathmmRaw2Key.get(raw);
    }
    public static String getMutAssessorKey(String raw){
        return mutAssessorRaw2Key.get(raw);
    }
    public static String getMetaSVMKey(String raw){
        return metaSVMRaw2Key.get(raw);
    }
    public static String getMetaLRKey(String raw){
        return metaLRRaw2Key.get(raw);
    }
}
