/*
 * Reads tab-separated text and checks that the header row becomes the keys and each later row a
 * map from key to cell.
 */
package legacy.bd.io

import java.io.{BufferedReader, StringReader}

import scala.collection.JavaConverters._

import org.junit.Assert.assertEquals
import org.junit.Test

class TabbedKeyValueStreamTest {
  @Test def mapsHeaderToCell(): Unit = {
    // The "#%" line is skipped, and B's empty last cell comes back as "".
    val text = "#%comment\nkey\tval\nA\t1\nB\t\n"
    val stream = new TabbedKeyValueStream(text.length, new BufferedReader(new StringReader(text)), null, true)
    assertEquals(List("key", "val"), stream.keys.asScala.toList)
    assertEquals(List(Map("key" -> "A", "val" -> "1"), Map("key" -> "B", "val" -> "")),
      stream.asScala.map(_.asScala.toMap).toList)
    stream.close()
  }
}
