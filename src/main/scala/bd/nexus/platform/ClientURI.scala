package bd.nexus.platform

/** An NGS file as the client names it. */
case class ClientURI(uri: java.net.URI)
