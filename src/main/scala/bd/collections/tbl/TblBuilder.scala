package bd.collections.tbl

import bd.collections.primitive.Format

/**
 * Appends rows in insertion order, converting each value by its column's format. Values beyond
 * the header's columns are ignored.
 */
class TblBuilder(header: Header) {
  private class Column[T](format: Format[T]) {
    val buffer = format.newBuffer(16)
    def add(v: Any): Unit = buffer.append(format.convert(v))
  }
  private val columns = header.formats.map(f => new Column(f))

  def add(t: Tuple): Unit = {
    var i = 0
    while (i < columns.size) {
      columns(i).add(t(i))
      i += 1
    }
  }

  def extract(): Tbl = new Tbl(header, columns.map(_.buffer.extract()))
}
