package legacy.bd.cgh.segment

/**
 * The log ratio and B-allele frequency of one merged copy-number/SNP region.
 */
class CNSnpValue(val cn: Double, val balleleFreq: Double)
