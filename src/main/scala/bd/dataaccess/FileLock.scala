package bd.dataaccess

import java.io.{File, RandomAccessFile}
import java.nio.channels.OverlappingFileLockException

/** An OS lock on a local file, held by at most one process at a time. */
class FileLock(file: File) {
  private val channel = new RandomAccessFile(file, "rw").getChannel
  private var lock: java.nio.channels.FileLock = _

  /** False when another process (or this one) already holds the lock. */
  def tryLock(): Boolean = {
    lock = try channel.tryLock() catch { case _: OverlappingFileLockException => null }
    lock != null
  }

  /** Releases the lock, if held, and closes the file. */
  def destroy(): Unit = {
    if (lock != null) lock.release()
    channel.close()
  }
}
