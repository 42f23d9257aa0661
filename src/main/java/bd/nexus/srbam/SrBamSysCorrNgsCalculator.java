package bd.nexus.srbam;

/** Systematic correction for NGS self-reference results. */
public class SrBamSysCorrNgsCalculator extends SrBamSysCorrCalculator {
}
