package bd.dbentities.io

import java.io.IOException

/** The host cannot be reached (no connection, timeout, or the host answers that it is unavailable). */
class FailedHttpConnection(message: String) extends IOException(message)
