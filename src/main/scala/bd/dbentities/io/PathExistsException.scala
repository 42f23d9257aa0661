package bd.dbentities.io

import java.io.IOException

/** A create met a key that already exists on the host. */
class PathExistsException(message: String) extends IOException(message)
