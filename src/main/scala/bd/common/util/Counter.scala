/*
 * A mutable count that starts at a given value and rises by one per inc.
 */
package bd.common.util

class Counter(start: Int) {
  private var count = start

  def inc(): Unit = count += 1

  def currentCount: Int = count
}
