/*
 * Looks up sample classes by name, checking the class hierarchy of BN_ONLY, BN and LOW_RES_WGS,
 * and that an unknown name gives None.
 */
package bd.domainentities

import bd.domainentities.SampleClass._
import org.junit.Assert._
import org.junit.Test

class SampleClassTest {
  @Test def classByName(): Unit = {
    val bnOnly = sampleClassByName("BN_ONLY").get
    assertTrue(bnOnly.isInstanceOf[BnOnlySampleClass] && bnOnly.isInstanceOf[BnSampleClass])
    assertFalse(sampleClassByName("BN").get.isInstanceOf[BnOnlySampleClass])
    assertFalse(sampleClassByName(LOW_RES_WGS).get.isInstanceOf[NGSSampleClass])
    assertEquals(None, sampleClassByName("Array"))
  }
}
