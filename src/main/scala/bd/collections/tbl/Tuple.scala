package bd.collections.tbl

import bd.collections.primitive.{DoubleFormat, FloatFormat, IntFormat, StringFormat}

/**
 * One row. The typed readers convert the stored value (a Number or a String) rather than cast it.
 */
trait Tuple {
  def apply(i: Int): Any
  def length: Int

  def s(k: Int): String = Tuple.string.convert(apply(k))
  def i(k: Int): Int = Tuple.int.convert(apply(k))
  def f(k: Int): Float = Tuple.float.convert(apply(k))
  def d(k: Int): Double = Tuple.double.convert(apply(k))
}

object Tuple {
  private val string = new StringFormat
  private val int = new IntFormat
  private val float = new FloatFormat
  private val double = new DoubleFormat

  def apply(values: Any*): Tuple = new SeqTuple(values.toArray)
  def fromProduct(p: Product): Tuple = new SeqTuple(p.productIterator.toArray)
  def compound(a: Tuple, b: Tuple): Tuple = new CompoundTuple(a, b)
  def singleton(v: Any): Tuple = new SingletonTuple(v)
}

/**
 * The auxiliary varargs constructor serves new SeqTuple(a, b); new SeqTuple(Array(a, b)) picks the
 * primary one.
 */
class SeqTuple(values: Array[_]) extends Tuple {
  def this(values: Any*) = this(values.toArray[Any])
  def apply(i: Int): Any = values(i)
  def length: Int = values.length
}

class CompoundTuple(a: Tuple, b: Tuple) extends Tuple {
  def apply(i: Int): Any = if (i < a.length) a(i) else b(i - a.length)
  def length: Int = a.length + b.length
}

class SingletonTuple(v: Any) extends Tuple {
  def apply(i: Int): Any = if (i == 0) v else throw new IndexOutOfBoundsException(s"$i for 1")
  def length: Int = 1
}

/**
 * The values of t from index from on, length of them.
 */
class SubTuple(t: Tuple, from: Int, val length: Int) extends Tuple {
  def apply(i: Int): Any =
    if (i < length) t(from + i) else throw new IndexOutOfBoundsException(s"$i for $length")
}
