/*
 * An aneusomy step that does nothing: it passes 0.0 to AneusomyOperation and always returns None,
 * whatever sample or probes it gets.
 */
package bd.nexus.operations

import bd.collections.genome.GenomeData
import bd.domainentities.core.AneusomyCalls
import bd.domainentities.core.Sample
import legacy.bd.cgh.model.OrganismInfo

class EmptyAneusomyOperation extends AneusomyOperation(0.0) {

  override def execute(sample: Sample, probes: GenomeData, org: OrganismInfo): Option[AneusomyCalls] = None

}
