package legacy.bd.math;

import org.apache.commons.math.distribution.HypergeometricDistributionImpl;

/**
 * Hypergeometric probabilities. N is the population size, n the sample size, B the number of
 * marked items in the population and b the number of marked items drawn (the overlap).
 */
public final class Probability {
    private Probability() {
    }

    /** P(X = b) for X ~ Hypergeometric(N, B, n). */
    public static double hypergeometricPdf(int N, int n, int B, int b) {
        return new HypergeometricDistributionImpl(N, B, n).probability(b);
    }

    /** One-tailed Fisher exact test for enrichment: P(X >= b) for X ~ Hypergeometric(N, B, n). */
    public static double oneTailedFischerExactTest(int N, int n, int B, int b) {
        return new HypergeometricDistributionImpl(N, B, n).upperCumulativeProbability(b);
    }
}
