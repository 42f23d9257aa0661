package bd.nexus.platform

import java.io.{File, InputStream}

import htsjdk.samtools.SamInputResource

/** Opens NGS files (BAM/CRAM, VCF) named by client URIs. */
trait NgsDataProvider {
  def createSamInputResource(u: ClientURI): SamInputResource

  def createInputStream(u: ClientURI): InputStream
}

/** Local files and http(s) URLs. */
object StaticNgsDataProvider extends NgsDataProvider {
  /** A local BAM/CRAM gets its index (.bai, .crai) when one lies beside it. */
  def createSamInputResource(u: ClientURI): SamInputResource = u.uri.getScheme match {
    case "file" =>
      val f = new File(u.uri)
      val res = SamInputResource.of(f)
      val index = Seq(".bai", ".crai").map(e => new File(f.getPath + e)) :+ new File(f.getPath.replaceAll("\\.bam$", ".bai"))
      index.find(i => i.exists && i != f).fold(res)(res.index)
    case _ => SamInputResource.of(u.uri.toURL)
  }

  def createInputStream(u: ClientURI): InputStream = u.uri.toURL.openStream()
}
