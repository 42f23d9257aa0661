/*
 * Checks that the ParamValues getters convert stored values between numbers and strings, and that
 * a restricted parameter keeps only one of its options.
 */
package legacy.bd.ui.table

import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

class ParamValuesTest {
  @Test def gettersConvertNumbersAndStrings(): Unit = {
    val pv = new ParamValues
    pv.addParamValue("LOH", 500)
    pv.addParamValue("Spacing", java.lang.Double.valueOf(1000))
    // The surrounding spaces do not stop getDoubleValue from reading 2.5.
    pv.addParamValue("Text", " 2.5 ")
    assertEquals(500.0, pv.getDoubleValue("LOH"), 0)
    assertEquals(1000, pv.getIntValue("Spacing"))
    assertEquals(2.5, pv.getDoubleValue("Text"), 0)
    assertEquals("500", pv.getStringValue("LOH"))
    // The Scala Int 500 is stored as an Integer, which is why getStringValue gives "500".
    assertTrue(pv.getValue("LOH").isInstanceOf[Integer])
  }

  @Test def restrictedParamKeepsToItsOptions(): Unit = {
    val pv = new ParamValues
    pv.addRestrictedParam("Ratio", Array("a/b", "b/a"), "a/b")
    pv.setValue("Ratio", "b/a")
    // "other" is not among the options, so the value stays "b/a".
    pv.setValue("Ratio", "other")
    assertEquals("b/a", pv.getStringValue("Ratio"))
  }
}
