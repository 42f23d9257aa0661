/*
 * Fits log ratio against selected bin parameters by least squares and subtracts the fit from each
 * bin. Parameters that are constant over all bins are dropped first. Each remaining parameter is
 * standardized and given linear and squared terms beside an intercept. Normal equations are
 * accumulated over finite-log-ratio bins of diploid chromosomes and solved by Gaussian
 * elimination. Every finite bin genome-wide then receives its residual; when the fit is skipped or
 * singular, the corrected value equals the raw log ratio.
 */
package bd.nexus.srbam;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

import bd.dbentities.core.ResourceStore;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Systematic correction of self-reference log ratios: a least-squares model of the log ratio on
 * each selected parameter (linear and quadratic terms), fitted on the bins of the diploid
 * chromosomes; the residual becomes the corrected log ratio.
 */
public class SrBamSysCorrCalculator {
    private static final Logger LOGGER = Logger.getLogger(SrBamSysCorrCalculator.class.getName());

    /** Sets the corrected log ratio of every bin with a finite log ratio. */
    public void correct(ResourceStore resourceStore, OrganismInfo organism, HashSet<String> diploidChromosomes,
                        SrBamBinGroups binGroups) {
        calculateCorrectedLogRatios(resourceStore, organism, diploidChromosomes, SrBamSysCorrType.values(), binGroups);
    }

    void calculateCorrectedLogRatios(ResourceStore resourceStore, OrganismInfo organism,
                                     HashSet<String> diploidChromosomes, SrBamSysCorrType[] sysCorrTypes,
                                     SrBamBinGroups binGroups) {
        ArrayList<String> warnings = new ArrayList<>();
        // Selection scans all bins, including non-diploid ones, so a kept type may still be
        // constant over the fitted bins; its scale then falls back to 1.
        List<SrBamSysCorrType> types = selectParamsForLeastSquaresSysCorr(sysCorrTypes, binGroups, warnings).getSelectedTypes();
        // One intercept plus a linear and a squared term per selected type, e.g. two types give 5
        // coefficients.
        int nCoef = 1 + 2 * types.size();
        double[][] xtx = new double[nCoef][nCoef];
        double[] xty = new double[nCoef];
        List<ArrayList<SrBamBinGroup>> byChrom = binGroups.ofEachChromosome();
        ArrayList<SrBamBinGroup> fitGroups = new ArrayList<>();
        for (int c = 0; c < byChrom.size(); c++) {
            // Chromosome index c is mapped to its name in the organism table; only names in
            // diploidChromosomes contribute bins to the fit.
            if (!diploidChromosomes.contains(organism.getChromosomeByNumber(c))) continue;
            for (SrBamBinGroup group : byChrom.get(c)) {
                if (Double.isFinite(group.getLogRatio())) fitGroups.add(group);
            }
        }
        // Parameters are standardized over the fitted bins so that the normal equations stay well scaled.
        double[][] scale = new double[types.size()][2];
        for (int k = 0; k < types.size(); k++) {
            SrBamSysCorrType type = types.get(k);
            double mean = fitGroups.stream().mapToDouble(g -> g.getParam(type)).average().orElse(0);
            double var = fitGroups.stream().mapToDouble(g -> Math.pow(g.getParam(type) - mean, 2)).average().orElse(0);
            // Population mean and standard deviation per type; orElse(0) covers an empty fit set,
            // and zero variance keeps a scale of 1. For example, values 0.4, 0.5 and 0.6 give mean
            // 0.5 and sd about 0.0816.
            scale[k] = new double[] {mean, var > 0 ? Math.sqrt(var) : 1};
        }
        // X'X and X'y are summed bin by bin, so the full design matrix is never stored.
        for (SrBamBinGroup group : fitGroups) {
            double[] x = terms(group, types, scale);
            for (int i = 0; i < nCoef; i++) {
                xty[i] += x[i] * group.getLogRatio();
                for (int j = 0; j < nCoef; j++) xtx[i][j] += x[i] * x[j];
            }
        }
        // The fit needs more than twice as many bins as coefficients, e.g. at least 11 bins for 5
        // coefficients. solve also returns null on a singular matrix, and both cases produce the
        // same warning.
        double[] coef = fitGroups.size() > 2 * nCoef ? solve(xtx, xty) : null;
        if (coef == null) warnings.add("Too few bins for systematic correction; log ratios left uncorrected");
        // Warnings from selection and from the fit attempt are logged together at this point.
        warnings.forEach(LOGGER::warning);
        for (ArrayList<SrBamBinGroup> groups : byChrom) {
            for (SrBamBinGroup group : groups) {
                // Bins with a non-finite log ratio keep whatever corrected value they had, NaN if
                // never set, so hasCorrectedLogRatio stays false for them.
                if (!Double.isFinite(group.getLogRatio())) continue;
                double predicted = 0;
                if (coef != null) {
                    // Means and scales from the diploid fit are applied to every bin, so
                    // non-diploid chromosomes are corrected with the diploid model.
                    double[] x = terms(group, types, scale);
                    for (int i = 0; i < nCoef; i++) predicted += coef[i] * x[i];
                }
                group.setCorrectedLogRatio(group.getLogRatio() - predicted);
            }
        }
    }

    /**
     * Builds the row [1, v1, v1², v2, v2², ...], where v is the parameter minus its mean divided
     * by its scale. For example, 0.6 with mean 0.5 and scale 0.1 gives v = 1 and terms 1 and 1.
     */
    private static double[] terms(SrBamBinGroup group, List<SrBamSysCorrType> types, double[][] scale) {
        double[] x = new double[1 + 2 * types.size()];
        x[0] = 1;
        for (int k = 0; k < types.size(); k++) {
            double v = (group.getParam(types.get(k)) - scale[k][0]) / scale[k][1];
            x[1 + 2 * k] = v;
            x[2 + 2 * k] = v * v;
        }
        return x;
    }

    /** Gaussian elimination with partial pivoting; null when the system is singular. */
    private static double[] solve(double[][] a, double[] b) {
        int n = b.length;
        for (int col = 0; col < n; col++) {
            int pivot = col;
            // Partial pivoting picks the row at or below the diagonal with the largest absolute
            // value in this column, which limits round-off.
            for (int r = col + 1; r < n; r++) if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) pivot = r;
            // A pivot below 1e-12 marks the system singular, and the caller then leaves log ratios
            // uncorrected.
            if (Math.abs(a[pivot][col]) < 1e-12) return null;
            // Rows of a and entries of b are swapped together so each equation stays paired with
            // its right-hand side; both arrays are changed in place.
            double[] row = a[col]; a[col] = a[pivot]; a[pivot] = row;
            double t = b[col]; b[col] = b[pivot]; b[pivot] = t;
            for (int r = col + 1; r < n; r++) {
                double f = a[r][col] / a[col][col];
                // Starting at col is enough because earlier columns are already zero below the
                // diagonal.
                for (int k = col; k < n; k++) a[r][k] -= f * a[col][k];
                b[r] -= f * b[col];
            }
        }
        double[] x = new double[n];
        // Back substitution on the upper-triangular result, solving the last unknown first.
        for (int r = n - 1; r >= 0; r--) {
            double s = b[r];
            for (int k = r + 1; k < n; k++) s -= a[r][k] * x[k];
            x[r] = s / a[r][r];
        }
        return x;
    }

    /** Selects the types whose parameter varies over the bins; a warning for each one left out. */
    SysCorrParamsSelector selectParamsForLeastSquaresSysCorr(SrBamSysCorrType[] sysCorrTypes,
                                                             SrBamBinGroups allBinGroups, ArrayList<String> warnings) {
        boolean[] isSelected = new boolean[sysCorrTypes.length];
        for (int t = 0; t < sysCorrTypes.length; t++) {
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            for (ArrayList<SrBamBinGroup> groups : allBinGroups.ofEachChromosome()) {
                for (SrBamBinGroup group : groups) {
                    min = Math.min(min, group.getParam(sysCorrTypes[t]));
                    max = Math.max(max, group.getParam(sysCorrTypes[t]));
                }
            }
            // A type is kept only if its parameter takes at least two distinct values. With no
            // bins, min stays +infinity and max stays -infinity, so every type is dropped. A NaN
            // parameter makes min and max NaN, which drops the type as well.
            isSelected[t] = max > min;
            if (!isSelected[t]) warnings.add("No variation of " + sysCorrTypes[t] + "; not corrected for");
        }
        return createSysCorrParamsSelector(sysCorrTypes, isSelected);
    }

    /**
     * Package-visible and overridable, so a subclass can return its own selector.
     */
    SysCorrParamsSelector createSysCorrParamsSelector(SrBamSysCorrType[] sysCorrTypes, boolean[] isSelected) {
        return new SysCorrParamsSelector(sysCorrTypes, isSelected);
    }
}
