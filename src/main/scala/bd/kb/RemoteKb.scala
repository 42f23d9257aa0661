package bd.kb

import bd.dataaccess.http.HttpClient

/** The host's knowledge base of classified regions. */
class RemoteKb(private[kb] val client: HttpClient)
