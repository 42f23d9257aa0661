package bd.collections.primitive

/**
 * A column type. A value added to a table is converted to the column's type (a Number or a String
 * in, the stored value out), and the column is stored in a PrimitiveBuffer.
 */
trait Format[T] {
  def convert(v: Any): T
  def newBuffer(initialCapacity: Int): PrimitiveBuffer[T]
}

class IntFormat extends Format[Int] {
  def convert(v: Any): Int = v match {
    case n: Number => n.intValue
    case s: String => s.trim.toInt
  }
  def newBuffer(initialCapacity: Int) = new PrimitiveBuffer[Int](initialCapacity)
}

/**
 * Stores values as float, so a Double keeps only float precision. An empty or unparsable string
 * gives NaN.
 */
class FloatFormat extends Format[Float] {
  def convert(v: Any): Float = v match {
    case n: Number => n.floatValue
    case s: String => try s.trim.toFloat catch { case _: NumberFormatException => Float.NaN }
  }
  def newBuffer(initialCapacity: Int) = new PrimitiveBuffer[Float](initialCapacity)
}

class DoubleFormat extends Format[Double] {
  def convert(v: Any): Double = v match {
    case n: Number => n.doubleValue
    case s: String => try s.trim.toDouble catch { case _: NumberFormatException => Double.NaN }
  }
  def newBuffer(initialCapacity: Int) = new PrimitiveBuffer[Double](initialCapacity)
}

class StringFormat extends Format[String] {
  def convert(v: Any): String = v match {
    case s: String => s
    case x => String.valueOf(x)
  }
  def newBuffer(initialCapacity: Int) = new PrimitiveBuffer[String](initialCapacity)
}
