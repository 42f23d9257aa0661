package bd.dbentities.core

import bd.collections.tbl.Tbl
import com.google.gson.{JsonArray, JsonElement, JsonNull, JsonObject, JsonParser, JsonPrimitive}

import scala.collection.JavaConverters._

/**
 * An immutable JSON-like value. Its natural form is built of null, Boolean, Int, Long, Double,
 * String, IndexedSeq and Map[String, Any]; toString gives it as JSON text.
 */
class IData private (val natural: Any) {
  override def toString: String = IData.toJson(natural).toString
}

object IData {
  def apply(rows: IndexedSeq[Map[String, Any]]): IData = toIData(rows)

  /** Options become their content or null, a Tbl its natural form, other collections IndexedSeq or Map. */
  def toIData(value: Any): IData = new IData(plain(value))

  /** Reads the JSON text that toString writes. */
  def fromJson(text: String): IData = new IData(fromJson(JsonParser.parseString(text)))

  private def plain(v: Any): Any = v match {
    case null | None => null
    case Some(x) => plain(x)
    case _: Boolean | _: Int | _: Long | _: Double | _: String => v
    case f: Float => f.toDouble
    case n: Short => n.toInt
    case n: Byte => n.toInt
    case t: Tbl => plain(t.natural)
    case m: scala.collection.Map[_, _] => m.map { case (k, x) => k.toString -> plain(x) }.toMap
    case a: Array[_] => a.toVector.map(plain)
    case i: Iterable[_] => i.map(plain).toVector
    case _ => throw new IllegalArgumentException("Not a JSON-like value: " + v.getClass.getName)
  }

  // Non-finite doubles are written as the bare words NaN, Infinity and -Infinity, which gson
  // reads back as strings; fromJson turns those three strings back into doubles.
  private def toJson(v: Any): JsonElement = v match {
    case null => JsonNull.INSTANCE
    case b: Boolean => new JsonPrimitive(b)
    case s: String => new JsonPrimitive(s)
    case n: Int => new JsonPrimitive(n)
    case n: Long => new JsonPrimitive(n)
    case n: Double => new JsonPrimitive(n)
    case m: Map[_, _] =>
      val o = new JsonObject
      m.foreach { case (k, x) => o.add(k.toString, toJson(x)) }
      o
    case s: Seq[_] =>
      val a = new JsonArray
      s.foreach(x => a.add(toJson(x)))
      a
  }

  private def fromJson(e: JsonElement): Any = e match {
    case _: JsonNull => null
    case o: JsonObject => o.entrySet.asScala.map(x => x.getKey -> fromJson(x.getValue)).toMap
    case a: JsonArray => a.asScala.map(fromJson).toVector
    case p: JsonPrimitive if p.isBoolean => p.getAsBoolean
    case p: JsonPrimitive if p.isNumber => number(p.getAsString)
    case p: JsonPrimitive => p.getAsString match {
      case s @ ("NaN" | "Infinity" | "-Infinity") => s.toDouble
      case s => s
    }
  }

  private def number(s: String): Any =
    if (s.exists(c => c == '.' || c == 'e' || c == 'E')) s.toDouble
    else {
      val n = BigInt(s)
      if (n.isValidInt) n.toInt else if (n.isValidLong) n.toLong else s.toDouble
    }
}
