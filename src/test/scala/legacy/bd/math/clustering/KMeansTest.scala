/*
 * Clusters six one-dimensional points into two groups with KMeans and compares index sets, so the
 * order of clusters does not matter.
 */
package legacy.bd.math.clustering

import scala.collection.JavaConverters._

import legacy.bd.framework.AbsorbingProgressDone
import org.junit.Assert.assertEquals
import org.junit.Test

class KMeansTest {
  @Test def separatesTwoGroups(): Unit = {
    // Each value becomes a one-element point; even indices are near 0.1 and odd ones near 0.9.
    val points = Array(0.1, 0.9, 0.12, 0.88, 0.08, 0.91).map(Array(_))
    val clusters = KMeans.euclideanCluster(points, 2, 100, new AbsorbingProgressDone)
    assertEquals(Set(Set(0, 2, 4), Set(1, 3, 5)), clusters.asScala.map(_.asScala.map(_.intValue).toSet).toSet)
  }
}
