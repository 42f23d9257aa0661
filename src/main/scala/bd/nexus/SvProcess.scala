/*
 * Contract for one processing step on a sample, given an SV temp-file path and organism.
 */
package bd.nexus

import java.nio.file.Path

import bd.domainentities.core.Sample
import legacy.bd.cgh.model.OrganismInfo

trait SvProcess {
  def run(sample: Sample, svTempFile: Path, organism:OrganismInfo)
}
