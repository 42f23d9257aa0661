package bd.dbentities.core

import bd.collections.genome.{GenomeData, GenomeDataBuilder}
import bd.collections.primitive.{DoubleFormat, IntFormat}
import bd.collections.tbl.{Header, SeqTuple}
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

  @Test def genomeDataTablesSurviveTheJsonRoundTrip(): Unit = {
    val header = Header("start" -> new IntFormat, "end" -> new IntFormat, "value" -> new DoubleFormat)
    val builder = new GenomeDataBuilder(header)
    builder.add("chr1", new SeqTuple(Array(10, 20, 0.5)))
    builder.add("chr1", new SeqTuple(Array(30, 40, Double.NaN)))
    val stored = IData.toIData(Some(builder.extract().chroms)).toString
    val read = GenomeData.fromAnyData(header, IData.fromJson(stored).natural).get.chroms("chr1")
    assertEquals(Seq(10, 30), read.col[Int](0))
    assertEquals(0.5, read.col[Double](2)(0), 0.0)
    assertTrue(read.col[Double](2)(1).isNaN)
  }
}
