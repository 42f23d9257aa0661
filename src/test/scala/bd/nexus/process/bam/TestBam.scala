package bd.nexus.process.bam

import java.io.File
import java.nio.file.Files

import scala.collection.JavaConverters._

import bd.dbentities.core.LPath
import bd.domainentities.core.{NexusUser, Project, Sample, StandInHost}
import bd.nexus.platform.{ClientURI, PlatformURIMapper}
import htsjdk.samtools._

/** Small BAM files of 50-base single reads: mapping quality 60, base quality 30. */
object TestBam {
  /** A read: chromosome, start, the base at each reference position, whether it is a duplicate. */
  case class Read(chrom: String, start: Int, base: Int => Char = _ => 'A', duplicate: Boolean = false)

  def write(file: File, chroms: Seq[(String, Int)], reads: Seq[Read]): File = {
    val header = new SAMFileHeader
    header.setSequenceDictionary(new SAMSequenceDictionary(chroms.map { case (n, l) => new SAMSequenceRecord(n, l) }.asJava))
    header.setSortOrder(SAMFileHeader.SortOrder.coordinate)
    val writer = new SAMFileWriterFactory().makeBAMWriter(header, false, file)
    for ((read, i) <- reads.zipWithIndex) {
      val rec = new SAMRecord(header)
      rec.setReadName("r" + i)
      rec.setReferenceName(read.chrom)
      rec.setAlignmentStart(read.start)
      rec.setCigarString("50M")
      rec.setReadString((read.start until read.start + 50).map(read.base).mkString)
      rec.setBaseQualityString("?" * 50)
      rec.setMappingQuality(60)
      rec.setDuplicateReadFlag(read.duplicate)
      writer.addAlignment(rec)
    }
    writer.close()
    file
  }

  def project: Project = new Project(NexusUser.user.dataStore.subDataStore(LPath("user", "bob")), "p1")

  /**
   * A new male sample of project p1 whose BAM (by URI) holds, per 10 kb, 20, 20 and 20 reads on
   * chr1 (the third bin is masked in the stand-in's resources), 40 (and a duplicate) and 20 on chr2,
   * 10 on chrX; at the stand-in's SNPs G in half the reads at chr1:5000, A at chr1:15020, T in a
   * quarter at chr2:5000.
   */
  def ngsSample(host: StandInHost, name: String): Sample = {
    val s = project.sample(name)
    s.create()
    s.updateFactors(Map(Sample.GENDER -> Sample.MALE))
    s.dnaData.bamData.fileDbURI = Some(PlatformURIMapper.dbUri(ClientURI(ngsBam(host, name).toURI)))
    s.dnaData.bamData.saveBamFileURI()
    s
  }

  /** The BAM of ngsSample. */
  def ngsBam(host: StandInHost, name: String): File = {
    val reads = (0 until 20).map(k => Read("chr1", 4960 + k, p => if (p == 5000 && k % 2 == 0) 'G' else 'A')) ++
      (0 until 20).map(k => Read("chr1", 15000 + k)) ++ (0 until 20).map(k => Read("chr1", 25000 + k)) ++
      (0 until 40).map(k => Read("chr2", 4960 + k / 2, p => if (p == 5000 && k < 10) 'T' else 'C')) ++
      Seq(Read("chr2", 4960, duplicate = true)) ++ (0 until 20).map(k => Read("chr2", 15000 + k)) ++
      (0 until 10).map(k => Read("chrX", 5000 + k))
    write(Files.createTempFile(host.folder, name, ".bam").toFile,
      Seq("chr1" -> 249250621, "chr2" -> 243199373, "chrX" -> 155270560), reads)
  }
}
