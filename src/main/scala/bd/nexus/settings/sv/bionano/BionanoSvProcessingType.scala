package bd.nexus.settings.sv.bionano

import bd.nexus.SvProcess
import bd.nexus.process.ogm.OgmSvProcess

/**
 * SV processing of OGM samples: their SV VCF through OgmSvProcess.
 */
class BionanoSvProcessingType {
  def getProcess: SvProcess = new OgmSvProcess
}
