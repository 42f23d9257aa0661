/*
 * A chromosome name with start and end positions, equal by value.
 */
package bd.collections.genome

case class ChromRegion(chrom: String, start: Int, end: Int)
