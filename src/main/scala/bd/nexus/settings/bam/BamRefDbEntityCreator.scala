/*
 * Builds a BamReference database entity from a reference BAM file. The constructor reads the
 * file's header lines and parses them into an MsBamConfig, so an unreadable or malformed header
 * fails when the creator is built, not inside createRef. createRef names the reference after the
 * file and creates the entity with attributes taken from the config, the uploader and today's
 * date. It then copies the file to the server while reporting progress.
 */
package bd.nexus.settings.bam

import java.io.File
import java.text.SimpleDateFormat
import java.util.{ArrayList, Calendar}

import bd.LegacyImplicits._
import scala.collection.JavaConversions._
import scala.collection.immutable.TreeMap
import scala.collection.mutable.Buffer

import org.apache.commons.io.FilenameUtils

import bd.dbentities.core._
import bd.domainentities.core.{BamReference, CnRefBase}
import bd.nexus.msbam.{MsBamBinGroups, MsBamConfig, MsBamFileUtil}
import bd.nexus.msbam.MsBamBinGroups.FileFormat
import legacy.bd.framework.ProgressDone
import legacy.bd.util.CompletionException

class BamRefDbEntityCreator(username: String, refFile: File) {
        
    // read the headerLines from the file and create an object for them
    val headerLines: ArrayList[String] = MsBamFileUtil.headerLinesFromFile(refFile.toPath())
    /**
     * Parsed once from the same header lines that getFileFormat inspects; every attribute lookup
     * reuses this instance.
     */
    val config: MsBamConfig = MsBamConfig.fromLines(headerLines)
    
    /**
     * The entity is created in the database before the file is stored. Any exception from either
     * step is rethrown as a CompletionException that carries the file path and the original
     * message, but not the original exception as its cause.
     */
    def createRef(systemDataStore: DataStore, progress: ProgressDone, entityType: String): BamReference = {
        try {
            val name = BamRefDbEntityCreator.getRefName(refFile);
            
            // create a new BamReference
            val ref = new BamReference(systemDataStore, entityType, build, name)
    
            // create a set of attributes to assign to the source
            val formatVer = getFileFormat
            val attributes: TreeMap[String, Any] = makeAttributeTreeMap(formatVer)
    
            // create the source entity in the database
            ref.create(attributes)
            
            // copy the file to the server
            ref.storeRefFile(refFile, progress)
            
            // return new object
            ref
        } catch {
            case e: Exception => 
                throw new CompletionException(
                        "Could not create reference file " + refFile.getPath() + ": " + e.getMessage());
        }
    }
    
    def getFileFormat: Option[String] = {
        // Only the first header line is matched against the known magic headers. An unrecognised
        // line gives null, which becomes None.
        val format: FileFormat = MsBamBinGroups.FileFormat.fromMagicHeaderLine(headerLines.get(0));
        if (format != null) Some(format.getVersionString) else None
    }
        
    /**
     * TreeMap keeps the keys sorted. A missing format version is stored as an empty string. Bin
     * regions, BAM inputs and depth inputs are stored as bare file names, without directories.
     */
    private def makeAttributeTreeMap(fileFormat: Option[String]): TreeMap[String, Any] = {
        // construct the attributes
        TreeMap[String, Any]( 
            CnRefBase.NAME -> name,
            CnRefBase.UPLOADER -> username,
            CnRefBase.UPLOAD_DATE -> dateNow,
            CnRefBase.SPECIES_ATTR -> CnRefBase.SPECIES,
            CnRefBase.BUILD_ATTR -> build,
            BamReference.BAM_USED -> bamUsed,
            BamReference.DEPTH_USED -> depthUsed,
            BamReference.MIN_BIN_WIDTH -> config.getMinimumBinWidth(),
            BamReference.BIN_REGIONS -> config.getBinnableRegionsFile().toFile().getName(),
            BamReference.AVERAGE_READ_LEN -> config.getAverageReadLength(),
            BamReference.TARGET_NUCS_PER_BIN -> config.getTargetNucsPerBin(),
            BamReference.MIN_NUCS_PER_BIN -> config.getMinimumNucsPerBin(),
            BamReference.MAX_NEIGHBOR_BIN_GAP -> config.getMaximumNeighborBinGap(),
            BamReference.BIN_GROUP_OVERLAP -> config.getAllowBinGroupOverlap(),
            CnRefBase.REF_BUILDER_VER -> config.getBuilderVersion(),
            CnRefBase.REF_BUILDER_BUILD_NUM -> config.getBuilderBuildNumber(),
            CnRefBase.REF_FILE_FORMAT_VER -> fileFormat.getOrElse(""),
            BamReference.TOTAL_BIN_GROUPS -> config.getInfoTotalBinGroups()
        );
    }
    
    def name: String = BamRefDbEntityCreator.getRefName(refFile)
        
    def build: String = config.getGenomeBuild
    
    /**
     * Formats a hyphen-separated date: abbreviated weekday, abbreviated month, day of month
     * without padding, then four-digit year. It uses the default locale and time zone.
     */
    private def dateNow: String = new SimpleDateFormat("EEE-MMM-d-yyyy").format(Calendar.getInstance().getTime())
        
    private def bamUsed: Buffer[String] = {
        // JavaConversions turns the config's Java list into a Buffer, so map can run on it
        // directly.
        config.getBamInputFiles().map(f => {f.toFile().getName()})
    }
    
    private def depthUsed: Buffer[String] = {
        config.getRawDepthFiles().map(f => {f.toFile().getName()})
    }
        
}

object BamRefDbEntityCreator {
  
    /**
     * Strips the directory and the last extension, so "sample.ref.bam" becomes "sample.ref".
     */
    def getRefName(f: File): String = {
        FilenameUtils.getBaseName(f.getName())
    }  
    
}
