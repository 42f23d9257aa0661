/*
 * Runs QC on a sample and stores the QC value as the sample's quality attribute. It then reads the
 * CN and LOH text files streamed from the sample data through a TuscanCallReader, and stores
 * segments, CN calls and SNP calls. The two files are read one after the other through the same
 * reader variable, and the finally block closes whichever one is still open.
 */
package bd.nexus.settings

import java.io.{BufferedReader, InputStreamReader}

import bd.collections.genome.GenomeData
import bd.domainentities.core.{DNASampleData, Sample}
import bd.nexus.datatype.AffyOncoScanFileType
import bd.nexus.operations.QCStep
import bd.nexus.{DNAProcess, DNAProcessResult}
import legacy.bd.cgh.model._
import legacy.bd.nexus.operations.QCOperation

import scala.collection.JavaConversions._

class AffyTuscanProcess(threshold: Int, qcOp: QCOperation) extends DNAProcess {

  override def run(gd: (GenomeData, GenomeData), sample: Sample, organism: OrganismInfo): DNAProcessResult = {

    // QC looks only at the first GenomeData of the pair.
    val qcValue = QCStep.execute(qcOp, gd._1, organism)

    sample.dnaData.updateAttributes(Map[String,AnyRef](DNASampleData.QUALITY -> qcValue.toString))

    val callReader = new TuscanCallReader(threshold)

    var reader:BufferedReader = null
    var lohGd:GenomeData = null

      try {

        reader = getReader(AffyOncoScanFileType.RAW + AffyOncoScanFileType.OSCHP_ASCATCN + ".txt", sample)

        val (callsGd: GenomeData, segmentsGd: GenomeData) = callReader.extractCnCalls(sample, reader, organism)

        reader.close()
        reader = getReader(AffyOncoScanFileType.RAW + AffyOncoScanFileType.OSCHP_LOH + ".txt", sample)

        lohGd = callReader.extractZygosityCalls(sample, reader, organism)

        sample.dnaData.storeSegments( segmentsGd )

        val cnGenomeData = sample.dnaData.storeCalls( callsGd, organism.autosomeSize )
        // SNP calls are stored from both the LOH calls and the CN calls, so both files must have
        // been read before this step.
        val snpGenomeData = sample.dnaData.storeSNPCalls( lohGd, callsGd, organism.autosomeSize  )

        return new DNAProcessResult( Some(cnGenomeData), Some(snpGenomeData))

      }
      finally
        if (reader != null)
          reader.close()

  }

  private def getReader(fileName:String, sample:Sample): BufferedReader = {

    val streamable = sample.dnaData.streamFile( fileName ).toStreamable

    new BufferedReader( new InputStreamReader( streamable.inputStream() ))

  }

}
