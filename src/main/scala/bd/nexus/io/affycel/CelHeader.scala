/*
 * Reads a CEL file's chip type and, when asked, its cell intensities; CelHeader asks for the chip
 * type only. The reader is chosen by the file's first four bytes. Calvin files give the type as a
 * header parameter, while binary and text files give it as the first "name.1sq" token in their
 * header text.
 */
package bd.nexus.io.affycel

import java.io.{BufferedReader, DataInputStream, File, FileInputStream, FileReader, IOException}
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.file.Files

/** The array type of a CEL file, read from its header alone. */
class CelHeader(file: File) {
  val chipType: String = CelFile.read(file, withIntensities = false)._1
}

/**
 * Reads CEL files: text version 3 ("[CEL]" sections, cells as "X Y MEAN STDV NPIXELS" lines),
 * binary version 4 (little-endian, magic 64) and AGCC (magic 59). Cell intensities are indexed by
 * y * columns + x.
 */
private[affycel] object CelFile {
  private val OneSq = """([^\s\x14:;]+)\.1sq""".r

  /** The chip type and, when asked for, the cell intensities. */
  def read(file: File, withIntensities: Boolean): (String, Array[Float]) = {
    val magic = new DataInputStream(new FileInputStream(file))
    val first = try magic.readInt() finally magic.close()
    // The int is read big-endian. An AGCC file starts with byte 59, so its top byte matches. A
    // binary file is little-endian, so its 64 shows only after reversing the bytes. Anything else
    // is read as text.
    if ((first >>> 24) == CalvinFile.Magic) calvin(file, withIntensities)
    else if (Integer.reverseBytes(first) == 64) binary(file, withIntensities)
    else text(file, withIntensities)
  }

  private def chipOf(header: String): String =
    OneSq.findFirstMatchIn(header).map(_.group(1)).getOrElse(throw new IOException("No array type in the CEL header"))

  private def calvin(file: File, withIntensities: Boolean): (String, Array[Float]) = {
    val f = new CalvinFile(file)
    val chip = f.params.getOrElse("affymetrix-array-type", throw new IOException("No array type in the CEL header"))
    // The cells come from the first column of the Intensity data set; with no such data set they
    // are null.
    val cells = if (withIntensities) f.dataSet("Intensity").map(d => d.column(d.columnNames.head)) else None
    (chip, cells.map(_.map(_.asInstanceOf[Float]).toArray).orNull)
  }

  private def binary(file: File, withIntensities: Boolean): (String, Array[Float]) = {
    val b = ByteBuffer.wrap(Files.readAllBytes(file.toPath)).order(ByteOrder.LITTLE_ENDIAN)
    b.position(16)
    val cells = b.getInt
    def text() = { val t = new Array[Byte](b.getInt); b.get(t); new String(t, "ISO-8859-1") }
    val chip = chipOf(text())
    text(); text()
    // Absolute reads keep the position, so cell i's float is read 10 * i bytes past the start of
    // the cell records.
    b.position(b.position() + 16)
    (chip, if (withIntensities) Array.tabulate(cells)(i => b.getFloat(b.position() + 10 * i)) else null)
  }

  private def text(file: File, withIntensities: Boolean): (String, Array[Float]) = {
    val in = new BufferedReader(new FileReader(file))
    try {
      val header = Iterator.continually(in.readLine()).takeWhile(l => l != null && !l.startsWith("[INTENSITY]")).toList
      def value(key: String) = header.find(_.startsWith(key + "=")).map(_.substring(key.length + 1))
      val chip = chipOf(value("DatHeader").getOrElse(""))
      (chip, if (!withIntensities) null else {
        val cols = value("Cols").get.trim.toInt
        val cells = new Array[Float](cols * value("Rows").get.trim.toInt)
        // Only lines with at least three fields and an all-digit first field are cells, so
        // key=value lines are dropped. Cell (x, y) goes to y * cols + x: x 3, y 2 and cols 10 give
        // index 23.
        Iterator.continually(in.readLine()).takeWhile(l => l != null && !l.startsWith("[")).map(_.trim.split("\\s+"))
          .filter(f => f.length >= 3 && f(0).forall(_.isDigit)).foreach(f => cells(f(1).toInt * cols + f(0).toInt) = f(2).toFloat)
        cells
      })
    } finally in.close()
  }
}
