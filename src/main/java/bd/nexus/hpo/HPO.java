/*
 * Static text helpers for phenotype search and for the comma-separated phenotype factor strings.
 * tokenize and score rank phenotype text against a tokenized query. The other three methods
 * convert between ID sets and the factor format, and all of them share the comma separator.
 */
package bd.nexus.hpo;

import bd.common.util.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Tokenizing and scoring for HPO search.
 *
 */
public class HPO {

    private static final String PHENOTYPE_FACTOR_SEPARATOR = ",";
    
    /**
     * Splits only on single spaces, so repeated spaces give empty-string tokens. Counts are per
     * lowercased token, e.g. "Short short arm" gives {arm=1, short=2}.
     */
    static Map<String,Integer> tokenize(String target) {
        // Tokenize and count
        String[] tokens = target.toLowerCase().split("[ ]");
        Map<String, Integer> counts = new TreeMap<>();
        for (String x : tokens) {
            Integer count = counts.get(x);
            if (count == null) {
                count = 1;
            } else {
                count += 1;
            }
            counts.put(x, count);
        }
        return counts;
    }

    /**
     * An exact token match adds targetCount*queryCount. A query token missing from the target
     * instead adds (query length / target length) * (targetCount + queryCount) for each target
     * token containing it. The square root of the sum is returned. Query keys are compared as
     * given, so they must already be lowercased. Example: query {arm=1} against "arms" adds
     * 3/4*(1+1)=1.5, giving about 1.22.
     */
    static double score(String target, Map<String, Integer> query) {
        if (target == null)
            return 0.0;
        Map<String, Integer> targetCounts = tokenize(target);
        double score = 0.0;

        for (Map.Entry<String, Integer> entry : query.entrySet()) {
            String queryToken = entry.getKey();
            Integer queryCount = entry.getValue();
            Integer targetCount = targetCounts.get(queryToken);
            if (targetCount != null) {
                // Simple dot product
                score += targetCount * queryCount;
            } else {
                for (String x : targetCounts.keySet()) {
                    // Partial match bonus
                    if (x.contains(queryToken)) {
                        double targetLength = x.length();
                        double queryLength = queryToken.length();
                        targetCount = targetCounts.get(x);
                        score += queryLength / targetLength * (targetCount + queryCount);
                    }
                }
            }
        }

        // Normalize for length
        score = Math.sqrt(score);
        return score;

    }

    /**
     * Given a String of format "HPO:ID1,HPO:ID2|E" creates Map
     * as {"HPO:ID1" -> E, "HPO:ID2" -> 1}.
     * A missing or unparsable expressivity defaults to 1.
     *
     * @param factorStr the phenotype expressivity factor
     * @return map from phenotype ID to expressivity
     */
    public static Map<String, Integer> parsePhenotypeExpressivityFactor(String factorStr) {
        final String FIRST_SPLIT_REGEX = PHENOTYPE_FACTOR_SEPARATOR;
        final String SECOND_SPLIT_REGEX = "\\|";
        Map<String, Integer> result = new TreeMap<>();
        // Each part may carry a "|E" suffix, and a repeated ID keeps the last expressivity seen.
        // Example: "HP:1|3, HP:2|x" gives {HP:1=3, HP:2=1}.
        String[] firstSplit = factorStr.split(FIRST_SPLIT_REGEX);
        for (String f : firstSplit) {
            f = f.trim(); // tolerate whitespace around the phenotype ID
            String[] pairOrNot = f.split(SECOND_SPLIT_REGEX);
            String hpoId = pairOrNot[0];
            int expressivity;
            if (pairOrNot.length > 1) {
                try {
                    expressivity = Integer.parseInt(pairOrNot[1]);
                } catch (NumberFormatException nfe) {
                    expressivity = 1;
                }
            } else {
                expressivity = 1;
            }
            result.put(hpoId, expressivity);
        }
        return result;
    }

    /**
     * Joins with the same separator that deserializePhenotypeIds splits on.
     */
    public static String serializePhenotypeIds(Set<String> phenotypes) {
        return String.join(PHENOTYPE_FACTOR_SEPARATOR, phenotypes);
    }
    public static Set<String> deserializePhenotypeIds(String phenotypesFactor) {
        if (StringUtil.emptyOrNull(phenotypesFactor))
            return Collections.emptySet();
        // Unlike parsePhenotypeExpressivityFactor, parts are not trimmed. An inner empty part, as
        // in "a,,b", becomes an empty-string ID, while trailing empty parts are dropped by split.
        String[] phenoIds = phenotypesFactor.split(PHENOTYPE_FACTOR_SEPARATOR);
        return new HashSet<>(Arrays.asList(phenoIds));
    }


}
