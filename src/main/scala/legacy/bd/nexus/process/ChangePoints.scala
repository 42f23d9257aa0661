package legacy.bd.nexus.process

import scala.collection.mutable

import org.apache.commons.math.special.Erf

/**
 * Change-point segmentation of probe tracks (values along a chromosome, NaN where a probe has no
 * value). A segment is a range [from, to) of probe indices.
 */
private[process] object ChangePoints {
  type Seg = (Int, Int)

  /** Noise of the tracks: root of half the mean squared difference of successive values. */
  def noise(tracks: Iterable[Array[Double]]): Double = {
    val diffs = tracks.flatMap(t => t.filterNot(_.isNaN).sliding(2).collect { case Array(a, b) => (b - a) * (b - a) })
    if (diffs.isEmpty) 0 else math.sqrt(diffs.sum / diffs.size / 2)
  }

  /** Two-sided p-value of a difference d of two means of n1 and n2 values, times tests. */
  def pValue(d: Double, n1: Int, n2: Int, sigma: Double, tests: Int): Double = {
    val z = math.abs(d) / (math.max(sigma, 1e-12) * math.sqrt(1.0 / n1 + 1.0 / n2))
    math.min(1.0, tests * Erf.erfc(z / math.sqrt(2)))
  }

  /**
   * Ends of the segments of x. Starting from single values, the two neighbouring segments whose
   * means differ least are joined, as long as the difference is not significant at sig (with one
   * test per possible change point) or one of them has fewer than minProbes values. Each change
   * point is then moved to where it best separates the two segments it bounds. Values 0/1 (binary)
   * are compared by the binomial likelihood ratio, not by sigma.
   */
  def segment(x: Array[Double], minProbes: Int, sigma: Double, sig: Double, binary: Boolean = false): Array[Int] = {
    val n = x.length
    val sum = x.clone
    val count = Array.fill(n)(1)
    val next = Array.tabulate(n)(_ + 1)
    val prev = Array.tabulate(n)(_ - 1)
    val version = new Array[Int](n)
    def loglik(s: Double, k: Int) = Seq(s, k - s).filter(_ > 0).map(v => v * math.log(v / k)).sum
    // z of the difference of two segments given their sums and counts
    def z(sa: Double, na: Int, sb: Double, nb: Int) =
      if (binary) math.sqrt(math.max(0, 2 * (loglik(sa, na) + loglik(sb, nb) - loglik(sa + sb, na + nb))))
      else math.abs(sa / na - sb / nb) / (math.max(sigma, 1e-12) * math.sqrt(1.0 / na + 1.0 / nb))
    // (z, left segment, versions of both) ordered by smallest z, then leftmost
    val queue = mutable.PriorityQueue[(Double, Int, Int, Int)]()(Ordering.by(e => (-e._1, -e._2)))
    def push(a: Int): Unit = if (a >= 0 && next(a) < n) {
      val b = next(a)
      queue.enqueue((z(sum(a), count(a), sum(b), count(b)), a, version(a), version(b)))
    }
    (0 until n).foreach(push)
    while (queue.nonEmpty) {
      val (za, a, va, vb) = queue.dequeue()
      val b = next(a)
      if (b < n && version(a) == va && version(b) == vb && (count(a) < minProbes || count(b) < minProbes ||
        math.max(1, n - 1) * Erf.erfc(za / math.sqrt(2)) >= sig)) {
        sum(a) += sum(b)
        count(a) += count(b)
        next(a) = next(b)
        if (next(a) < n) prev(next(a)) = a
        version(a) += 1
        version(b) = -1
        push(prev(a))
        push(a)
      }
    }
    val ends = Iterator.iterate(0)(next).takeWhile(_ < n).map(next).toArray
    // each change point then moves to where it best separates its two segments
    val prefix = x.scanLeft(0.0)(_ + _)
    for (j <- 0 until ends.length - 1) {
      val (from, to) = (if (j == 0) 0 else ends(j - 1), ends(j + 1))
      val candidates = from + minProbes to to - minProbes
      if (candidates.nonEmpty) ends(j) = candidates.maxBy(k => z(prefix(k) - prefix(from), k - from, prefix(to) - prefix(k), to - k))
    }
    ends
  }

  /** Starts of all but the first segment of the values of track in [from, to). */
  def cuts(track: Array[Double], from: Int, to: Int, minProbes: Int, sigma: Double, sig: Double, binary: Boolean = false): Seq[Int] = {
    val idx = (from until to).filterNot(i => track(i).isNaN)
    segment(idx.map(track).toArray, minProbes, sigma, sig, binary).dropRight(1).map(idx)
  }

  /** The ranges of probes (sorted by start) not separated by a gap longer than maxSpacing. */
  def blocks(starts: Array[Int], ends: Array[Int], maxSpacing: Double): Seq[Seg] = {
    val breaks = (1 until starts.length).filter(i => starts(i) - ends(i - 1) > maxSpacing)
    (0 +: breaks).zip(breaks :+ starts.length).filter(b => b._1 < b._2)
  }

  /**
   * Bounds of segment s of block b: the outer positions of its probes, or, where another segment
   * of the block adjoins and inner is not set, the midpoint between the adjacent probes.
   */
  def bounds(starts: Array[Int], ends: Array[Int], s: Seg, b: Seg, inner: Boolean): (Double, Double) = {
    def mid(i: Int) = math.floor((ends(i - 1) + starts(i)) / 2.0)
    (if (inner || s._1 == b._1) starts(s._1) else mid(s._1) + 1, if (inner || s._2 == b._2) ends(s._2 - 1) else mid(s._2))
  }

  /** Sum and number of the values of track in the segments. */
  def stats(track: Array[Double], segs: Seq[Seg]): (Double, Int) = {
    val values = segs.flatMap(s => s._1 until s._2).map(track).filterNot(_.isNaN)
    (values.sum, values.size)
  }

  def mean(track: Array[Double], s: Seg): Double = { val (sum, n) = stats(track, Seq(s)); sum / n }

  /** Whether segment k differs from its neighbours together at significance sig (true without neighbours). */
  def significant(track: Array[Double], segs: IndexedSeq[Seg], k: Int, sigma: Double, tests: Int, sig: Double): Boolean = {
    val (s1, n1) = stats(track, Seq(segs(k)))
    val (s2, n2) = stats(track, Seq(k - 1, k + 1).filter(segs.indices.contains).map(segs))
    n1 == 0 || n2 == 0 || pValue(s1 / n1 - s2 / n2, n1, n2, sigma, tests) < sig
  }

  /**
   * The segments after joining each weak one (weak(segments, k) gives the track to compare by)
   * to its neighbour with the closer mean on that track, and then neighbours with equal keys.
   */
  def join[K](segs: IndexedSeq[Seg], weak: (IndexedSeq[Seg], Int) => Option[Array[Double]], key: Seg => K): Seq[Seg] = {
    var s = segs
    var k = s.indices.find(weak(s, _).isDefined)
    while (k.isDefined && s.size > 1) {
      val i = k.get
      val track = weak(s, i).get
      def distance(j: Int) = if (s.indices.contains(j)) math.abs(mean(track, s(j)) - mean(track, s(i))) else Double.NaN
      val (dl, dr) = (distance(i - 1), distance(i + 1))
      val left = i > 0 && (i == s.size - 1 || dr.isNaN || dl <= dr)
      s = if (left) s.patch(i - 1, Seq((s(i - 1)._1, s(i)._2)), 2) else s.patch(i, Seq((s(i)._1, s(i + 1)._2)), 2)
      k = s.indices.find(weak(s, _).isDefined)
    }
    s.map(seg => (seg, key(seg))).foldLeft(List[(Seg, K)]()) {
      case ((last, lk) :: rest, (seg, sk)) if lk == sk => ((last._1, seg._2), lk) :: rest
      case (acc, e) => e :: acc
    }.reverse.map(_._1)
  }
}
