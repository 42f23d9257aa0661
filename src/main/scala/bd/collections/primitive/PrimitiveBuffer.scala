package bd.collections.primitive

import scala.reflect.ClassTag

/**
 * A growable buffer backed by an array of the element's primitive type.
 */
class PrimitiveBuffer[T: ClassTag](initialCapacity: Int) {
  private var data = new Array[T](math.max(initialCapacity, 16))
  private var n = 0

  def append(v: T): Unit = {
    if (n == data.length) {
      val grown = new Array[T](n * 2)
      Array.copy(data, 0, grown, 0, n)
      data = grown
    }
    data(n) = v
    n += 1
  }

  def length: Int = n

  /**
   * A copy of the values appended so far, trimmed to their count.
   */
  def extract(): Array[T] = {
    val result = new Array[T](n)
    Array.copy(data, 0, result, 0, n)
    result
  }
}

object PrimitiveBuffer {
  class ofDouble(initialCapacity: Int) extends PrimitiveBuffer[Double](initialCapacity)
}
