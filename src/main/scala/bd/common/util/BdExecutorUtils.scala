package bd.common.util

import java.util.concurrent.{ExecutionException, ExecutorService, Executors, Future}

object BdExecutorUtils {
  lazy val threadPool: ExecutorService = Executors.newCachedThreadPool { r: Runnable =>
    val t = new Thread(r)
    t.setDaemon(true)
    t
  }

  /** Waits for the result and rethrows the failure of the task itself. */
  def get[T](f: Future[T]): T =
    try f.get() catch { case e: ExecutionException if e.getCause != null => throw e.getCause }
}
