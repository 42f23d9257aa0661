/*
 * Holds a gene name and transcript name with their chromosome region, all read-only.
 */
package legacy.bd.nexus.data.organsim

import legacy.bd.cgh.ChromosomeRegion

class GeneTranscriptRecord(val gene: String, val transcript: String, region: ChromosomeRegion) {
  def getRegion: ChromosomeRegion = region
}
