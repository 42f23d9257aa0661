/*
 * Defines the Affymetrix CEL file type, which supplies an AffyCelFileProcess, a fixed gamma of
 * 0.558 and a sample creator that checks the file against the selected platform before storing raw
 * data. The creator reads the chip type from the CEL header and requires a matching .cnf resource
 * before delegating to the default store.
 */
package bd.nexus.datatype

import bd.domainentities.core.{NexusUser, Project, Sample}
import java.io.File
import legacy.bd.framework.ProgressDone
import bd.nexus.process._
import affycel.AffyCelFileProcess

object AffyCelFileType {
  val NAME = "Affymetrix CEL"
}
class AffyCelFileType extends AbstractFileProcessingType(AffyCelFileType.NAME) with FileProcessingType {
  def getProcess(): FileProcess = new AffyCelFileProcess 
  override def gammaForPlatform(): Double = 0.558
  override def getDNASampleCreator(manufacturer: String, platform: String, organism: String, build: String, user: String,
                          host: String, project: Project) = new AffyCelDNASampleCreator(this, manufacturer,
            platform, organism, build, user, host, project)
}

class AffyCelDNASampleCreator(fileProcessingType: FileProcessingType, manufacturer: String, platform: String,
                              organism: String, build: String, user: String, host: String, project: Project)
  extends DefaultDNASampleCreator(fileProcessingType, manufacturer, platform, organism, build, user, host, project) {

  override def storeRawData(sample: Sample, file: File, progress: ProgressDone):Boolean = {
    try {
      val header = new bd.nexus.io.affycel.CelHeader(file)
      val chipType = header.chipType
      // the chip type's .cnf file must exist for the selected platform
      val platformPath = bd.nexus.resource.NexusResources.pathToPlatform(organism, build, manufacturer, platform)
      val resourceFiles = NexusUser.user.resourceStore.getFileNames(platformPath)
      // A chip type of X passes only if the platform folder lists X.cnf. The check runs before
      // super.storeRawData, so nothing is stored when the wrong platform was chosen.
      if (!resourceFiles.contains(chipType + ".cnf")) {
        throw new legacy.bd.util.CompletionException("Unable to locate \n" + platformPath + "/" + chipType + ".cnf\n"
          + "Wrong platform was selected for the file " + file.getName)
      }
      super.storeRawData(sample, file, progress)
    }catch {
      // Runtime exceptions propagate to the caller unchanged. Any other exception is recorded as a
      // problem under the sample name, and the method returns false instead.
      case ex: java.lang.RuntimeException => throw ex //rethrow
      case ex: Exception => {
        this.addProblem(sample.name, ex.getMessage);
        false }
    }
  }

}
