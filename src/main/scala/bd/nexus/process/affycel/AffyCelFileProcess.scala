/*
 * Turns a sample's uploaded CEL file into copy-number ratio and SNP genome data, parsing it only
 * when the stored raw ratios or raw SNPs are missing. run copies the first stored file to a temp
 * file. store then parses it through a CelReference that loads the chip's .cnf reference from the
 * resource store, and saves both results as raw data. Later runs read those stored entries
 * directly. withResourceStore must be called first, because store calls resourceStore.get.
 */
package bd.nexus.process.affycel

import java.io.{File, ByteArrayInputStream}

import bd.collections.genome.GenomeData
import bd.common.io.IOUtil
import bd.common.util.FileUtil
import bd.dbentities.core.IData
import bd.domainentities.core.{DNASampleData, Sample}
import bd.nexus.{SampleDataConverter, TblValuedRegionConverter}
import bd.nexus.io.affycel.CelReference
import bd.nexus.process.FileProcess
import legacy.bd.cgh.model.{OrganismInfo, ValuedRegionList}
import legacy.bd.framework.{ProgressDone, AbsorbingProgressDone}
import legacy.bd.util.Pair

class AffyCelFileProcess extends FileProcess {

    override def run(sample: Sample, orgInfo: OrganismInfo): (GenomeData, GenomeData) = {
        val keys = sample.dnaData.dataStore.keys("")
        // If either raw entry is missing, both are rebuilt, since store writes ratios and SNPs
        // together.
        if (!keys.contains(DNASampleData.RAW_RATIOS) || !keys.contains(DNASampleData.RAW_SNPS)) {//preprocess raw data
            val tmpFile = FileUtil.createPaddedTempFile(sample.name, ".cel")
            try {//create file for the CEL parser
                // Only the first listed file is parsed.
                val outputable = sample.dnaData.streamFile(sample.dnaData.listFilenames()(0))
                outputable.writeTo(tmpFile)
                store(orgInfo, sample, tmpFile, new AbsorbingProgressDone)
            }
            finally tmpFile.delete()
        }
        (toGD(sample.dnaData.retrieveIData(DNASampleData.RAW_RATIOS)), toGD(sample.dnaData.retrieveIData(DNASampleData.RAW_SNPS)))
    }

    private def store(orgInfo: OrganismInfo, sample: Sample, file: File, progress: ProgressDone) {
        val pref = sample.name + ": "
        progress.setText("Parsing " + file.getName)
        val celReference: CelReference = new CelReference {
            override def getReferenceInputStream(chipType: String): ByteArrayInputStream = {
                val cnfPath = sample.dnaData.getPathToPlatform + "/" + chipType + ".cnf"
                // The reference path is the platform path plus the chip type with .cnf. A missing
                // resource aborts with a RuntimeException.
                val streamable = resourceStore.get.stream(cnfPath).getOrElse(throw new RuntimeException("?Where is " + cnfPath))
                // The stream is read fully into memory using the declared data length before the
                // resource is released.
                val arrayStream = IOUtil.createByteInputStream(streamable.toStreamable.inputStream(), streamable.dataLength.toInt)
                streamable.release()
                arrayStream
            }
        }
        celReference.setId(sample.name + ": ")
        progress.setText("Creating snps and ratios")
        var cnSnp: Pair[_, _] = celReference.process(orgInfo, file, progress)
        progress.setText(pref + "Ratios to structured")
        val cnGenomeData = TblValuedRegionConverter.fromDoubleAsFloat(cnSnp.first.asInstanceOf[ValuedRegionList[Double]])
        progress.setText(pref + "Storing ratios")
        sample.dnaData.storeIData(DNASampleData.RAW_RATIOS, IData.toIData(Some(cnGenomeData.chroms)))
        val snpValuedRegions: ValuedRegionList[Double] = cnSnp.second.asInstanceOf[ValuedRegionList[Double]]
        // Clearing the pair leaves snpValuedRegions as the only local hold on the SNP list, so the
        // parsed copy-number list is no longer referenced from here.
        cnSnp = null
        progress.setText(pref + "snps to structured")
        val snpGenomeData = TblValuedRegionConverter.fromDoubleAsFloat(snpValuedRegions)
        progress.setText(pref + "Storing snps")
        sample.dnaData.storeIData(DNASampleData.RAW_SNPS, IData.toIData(Some(snpGenomeData.chroms)))
    }

    /**
     * No probes are reported as discarded.
     */
    def discardedPercent() = 0F

    /**
     * Rebuilds genome data from a stored raw entry with the double header. .get throws if the
     * conversion yields None.
     */
    private def toGD(data: IData) = GenomeData.fromAnyData(SampleDataConverter.doubleHeader, data.natural).get

}
