package bd.dbentities.io.ivg

import java.io.InputStream

import bd.common.io.Outputable

/** A stored .ivg probe file. */
class IvgDataStream(val data: Outputable) {
  /** A fresh stream over the file's bytes. */
  def inputStream(): InputStream = data.toStreamable().inputStream()
}
