package legacy.bd.nexcommon.settings

import java.io.File

import org.junit.Assert._
import org.junit.Test

import legacy.bd.util.XMLDocumentSaver

class ProcessingTypeXmlTest {

  private class Op(name: String) extends AbstractOperationType[String](name) {
    addParamValue("count", 3)
    addParamValue("level", "Level", 0.5, "Group")

    def getOperation(): String = name + getIntValue("count")
  }

  private var absent = false

  private class TestType extends AbstractProcessingType("Test", Array(
    new StepAdapter[String]("Analysis", new Op("First"), new Op("Second")),
    new StepAdapter[String]("Optional") {
      override def setStepAbstentStatus(): Unit = absent = true
    })) {
    addParamValue("flag", false)
    addParamValue("column", "Signal")
    getStepAdapter("Analysis").getCommonParamValues.addParamValue("spacing", 1000.0)
  }

  @Test def savedSettingsRestoreEveryValueWithItsClass(): Unit = {
    val saved = new TestType
    saved.setId("Mine")
    saved.getParamTableModel(true).setValue("flag", true)
    saved.getParamTableModel(true).setValue("column", "Other")
    val analysis = saved.getStepAdapter("Analysis")
    analysis.getCommonParamValues.setValue("spacing", 20.0)
    analysis.setOperationType("Second")
    analysis.getOperationWithName("Second").asInstanceOf[Op].setValue("count", 7)
    analysis.getOperationWithName("First").asInstanceOf[Op].getParamTableModel().getByName("level").setSelected(false)

    val doc = saved.save(null)
    // drop the Optional step and add one the type does not have
    val typeEl = doc.getElementsByTagName(AbstractProcessingType.PROCT).item(0)
    typeEl.removeChild(typeEl.getLastChild)
    typeEl.appendChild(doc.createElement("step")).asInstanceOf[org.w3c.dom.Element].setAttribute("name", "Legacy")
    val file = File.createTempFile("settings", ".xml")
    XMLDocumentSaver.save(doc, file)
    val read = XMLDocumentSaver.getDocument(new java.io.FileInputStream(file))
    file.delete()

    val restored = new TestType
    assertNotEquals(saved, restored)
    assertNull(restored.restore(read.getDocumentElement))
    assertEquals(saved, restored)
    assertTrue(absent)
    assertEquals("Mine", restored.getId)
    assertEquals(java.lang.Boolean.TRUE, restored.getParamValue("flag"))
    val step = restored.getStepAdapter("Analysis")
    assertEquals("Second7", step.getOperation())
    assertEquals(classOf[Integer], step.getOperationWithName("Second").asInstanceOf[Op].valueOf("count").getClass)
    assertEquals(classOf[java.lang.Double], step.getCommonParamValues.getValue("spacing").getClass)
    assertFalse(step.getOperationWithName("First").asInstanceOf[Op].getParamTableModel().getByName("level").isSelected)
    assertNull(restored.getStepAdapter("Legacy"))
  }
}
