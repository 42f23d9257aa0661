/*
 * Corrects log ratios for a bias tied to bin width. getBinParam turns each bin group into a
 * rounded width. correctLogRatios takes those widths for every correctable bin, runs a partitioned
 * LOWESS against them and writes the results back into the per-chromosome arrays. The correction
 * and the capture bias are produced only when the widths hold more than 200 distinct values;
 * otherwise captureBias stays null and the arrays are left alone.
 */
package bd.nexus.msbam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.operations.SequentialLowessCorrection;
import legacy.bd.util.Algorithms;
import legacy.bd.util.Array;
import legacy.bd.util.Pair;

public class BinWidthCorrection extends AbstractBinCorrection {
	private final boolean controlIsMale;
	private final int minBinWidth;
	private final OrganismInfo organismInfo;
	private Double captureBias;

	BinWidthCorrection(boolean skipOutlierRemoval, boolean controlIsMale, int minBinWidth, OrganismInfo organismInfo) {
		super(skipOutlierRemoval);
		this.controlIsMale = controlIsMale;
		this.minBinWidth = minBinWidth;
		this.organismInfo = organismInfo;
	}
	
	@Override
	protected double getBinParam(MsBamBinGroup binGroup, String chromName) {
		// For a male control, sex-chromosome bins count at half their width before rounding.
		double coeff = controlIsMale && isSexChromosomeRegion(chromName, binGroup.getStart(), binGroup.getEnd()) ? 0.5 : 1.0;
		double adjustedBinWidth = coeff * (binGroup.getEnd() - binGroup.getStart() + 1);
		// Rounds to the nearest multiple of minBinWidth: with minBinWidth 500, a 1200-base group
		// gives 1200/500 = 2.4, rounded to 2, so 1000; on chrX with a male control it gives 600,
		// then 1.2, so 500.
		return minBinWidth * Math.round(adjustedBinWidth / minBinWidth);
	}
	
	private boolean isSexChromosomeRegion(String chromName, int start, int end) {
		// && binds tighter than ||, so any chrX region qualifies while chrY qualifies only outside
		// the PAR region.
		return chromName.equalsIgnoreCase("chrX") || 
			   chromName.equalsIgnoreCase("chrY") && !organismInfo.getPARRegionData().isPARRegion(chromName, start, end); 
	}

	Double getCaptureBias() {
		return captureBias;
	}

	@Override
	protected boolean correctLogRatios(double[] allLogRatios, 
			                           double[] allParams, 
			                           HashMap<String, double[]> logRatios, 
			                           MsBamBinGroups refBinGroups, 
			                           double smoothing, 
			                           List<String> chromsToCorrect) {
		long binWidths = Arrays.stream(allParams).distinct().count();
		
		/* 
		  Use systematic correction only if there are
		  more than 200 unique bin widths in bam
		  */ 
		boolean apply = binWidths > 200L;

		if(apply) {
			// Measured on allLogRatios as passed in, before the LOWESS step below.
			captureBias = computeCaptureBias(allLogRatios, allParams);
			
			Pair<double[], double[]> filteredRatiosAndParams = skipOutlierRemoval ? new Pair<>(allLogRatios, allParams) : 
				getFilteredRatiosAndParams(allLogRatios, allParams, chromsToCorrect);
			Map<Double, Double> medianLogRatiosPerBin = new MedianLrForEachParamVal().compute(filteredRatiosAndParams.first,
				                                                                              filteredRatiosAndParams.second);
			
			SequentialLowessCorrection.correctForSingleParamPartitioned(filteredRatiosAndParams.first,
		                                                               allLogRatios,
			                                                           filteredRatiosAndParams.second,
			                                                           allParams,
			                                                           smoothing);


			// correctedIndex walks allLogRatios and allParams in refBinGroups.byChromosome()
			// order, counting only chromosomes in chromsToCorrect and values accepted by
			// shouldCorrect, so those arrays must have been built in that order with that filter.
			int correctedIndex = 0;
			for(Map.Entry<String, ArrayList<MsBamBinGroup>> entry : refBinGroups.byChromosome()) {
				String chromName = entry.getKey();
				if(chromsToCorrect.contains(chromName)) {
					double[] chromLogRatios = logRatios.get(chromName);
					for(int r = 0; r < chromLogRatios.length; r++) {
						if(shouldCorrect(chromLogRatios[r])) {
							if(!Double.isNaN(allLogRatios[correctedIndex])) {
								chromLogRatios[r] = allLogRatios[correctedIndex];
							} else {
		                         // Where no corrected value came back, the median for this width
		                         // from the filtered data is subtracted instead; a width with no
		                         // median leaves the value unchanged.
		                         Double median = medianLogRatiosPerBin.get(allParams[correctedIndex]);
		                         if(median != null) {
		                        	 chromLogRatios[r] -= median;
		                         }
	                       }
	                       correctedIndex++;
	                    }
					}
				}
			}
		}
		
		return apply;
	}

	/*
	 * use bottom and top 5% of bins respectively to compute capture bias
	 */
	private double computeCaptureBias(double[] allLogRatios, double[] allParams) {
		// Copies keep the caller's arrays out of the sort below.
		double[] newValues = allLogRatios.clone();
		double[] newParams = allParams.clone();

		int[] sortedInds = Algorithms.sort(newParams);
		double[] sortedValues = Array.apply(newValues, sortedInds);
		
		// Five percent rounded down: 1000 bins give the 50 narrowest and the 50 widest. This runs
		// only with over 200 distinct widths, so each group holds at least 10 values.
		int groupSize = (int)(sortedValues.length * 0.05);
		double[] smallBins = Array.subArray(sortedValues, 0, groupSize);
		double[] largeBins = Array.subArray(sortedValues, sortedValues.length - groupSize, groupSize);
		
		return Array.finiteMedian(largeBins) - Array.finiteMedian(smallBins);
	}
}
