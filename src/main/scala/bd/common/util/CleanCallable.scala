package bd.common.util

import java.util.concurrent.Callable

/** A callable that throws no checked exceptions. */
abstract class CleanCallable[T] extends Callable[T] {
  def cleanCall(): T

  override def call(): T = cleanCall()
}
