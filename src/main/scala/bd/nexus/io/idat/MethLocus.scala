package bd.nexus.io.idat

/**
 * A methylation locus of the platform manifest. Infinium I loci have two addresses (unmethylated
 * A, methylated B) read in one colour (red when red); Infinium II loci have address A only (B is
 * 0), read in green (methylated) and red (unmethylated).
 */
case class MethLocus(name: String, chromosome: String, position: Int, addressA: Int, addressB: Int, red: Boolean)
