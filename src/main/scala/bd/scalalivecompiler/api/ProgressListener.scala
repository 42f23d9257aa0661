package bd.scalalivecompiler.api

/** Told how far a compile has got. */
trait ProgressListener {
  def onProgress(current: Int, total: Int): Unit
}
