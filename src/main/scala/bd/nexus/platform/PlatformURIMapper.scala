package bd.nexus.platform

import java.net.URI

import bd.domainentities.core.DbURI

/** Translates an NGS file's URI between the client's form and the form stored on the host (the same text). */
object PlatformURIMapper {
  def dbUri(c: ClientURI): DbURI = DbURI(c.uri.toString)

  def clientUri(d: DbURI): ClientURI = ClientURI(new URI(d.uri))
}
