/*
 * A chromosome region from "from" to "to" holding a Double value.
 */
package legacy.bd.cgh

import legacy.bd.cgh.model.OrganismInfo

class DoubleRegion(organism: OrganismInfo, chromosome: Int, from: Double, to: Double, value: Double)
  extends ValuedRegion[Double](new ChromosomeRegion(organism, chromosome, from, to), value)
