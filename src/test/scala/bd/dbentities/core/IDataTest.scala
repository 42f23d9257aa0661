/*
 * Writes rows of mixed values to JSON with IData and reads them back, checking that the natural
 * form survives. NaN is compared on its own because NaN never equals itself, and an Option of a
 * float array returns as a Vector of doubles.
 */
package bd.dbentities.core

import org.junit.Assert._
import org.junit.Test

class IDataTest {
  @Test def jsonRoundTripKeepsNaturalValues(): Unit = {
    val rows = IndexedSeq(Map[String, Any]("i" -> 3, "l" -> 5000000000L, "d" -> 2.0, "nan" -> Double.NaN,
      "s" -> "a \"b\"", "none" -> None, "some" -> Some(Array(1.5f, 2.5f)), "m" -> Map(1 -> true)))
    val natural = IData(rows).natural
    val read = IData.fromJson(IData(rows).toString).natural.asInstanceOf[IndexedSeq[Map[String, Any]]]
    assertTrue(read.head("nan").asInstanceOf[Double].isNaN)
    assertEquals(natural.asInstanceOf[IndexedSeq[Map[String, Any]]].map(_ - "nan"), read.map(_ - "nan"))
    assertEquals(Vector(1.5, 2.5), read.head("some"))
  }
}
