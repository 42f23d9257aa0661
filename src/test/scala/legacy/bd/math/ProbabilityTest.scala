package legacy.bd.math

import org.junit.Assert.assertEquals
import org.junit.Test

class ProbabilityTest {
  // N=10 phenotypes, n=4 in the sample, B=5 for the gene, overlap b=3:
  // P(X=3) = C(5,3)C(5,1)/C(10,4) = 50/210, P(X>=3) = (50 + C(5,4)C(5,0))/210 = 55/210.
  @Test def hypergeometricPdfAndUpperTail(): Unit = {
    assertEquals(50.0 / 210, Probability.hypergeometricPdf(10, 4, 5, 3), 1e-12)
    assertEquals(55.0 / 210, Probability.oneTailedFischerExactTest(10, 4, 5, 3), 1e-12)
  }
}
