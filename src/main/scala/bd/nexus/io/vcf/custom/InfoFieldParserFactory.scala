package bd.nexus.io.vcf.custom

import scala.collection.JavaConverters._

import bd.dbentities.io.iae.gson.IAEPosition
import bd.nexus.io.vcf.VcfInfoParser
import htsjdk.variant.variantcontext.VariantContext

object InfoFieldParserFactory {

  /**
   * A parser that stores the field's value, converted by its type, as a custom field of each variant:
   * one value per alternate allele when the field has as many, else the value (or list) as a whole.
   * An absent flag is false; other absent fields are not stored.
   */
  def getInfoParser(param: InfoFieldParameter): VcfInfoParser = new VcfInfoParser {
    def parse(vc: VariantContext, position: IAEPosition): Unit = {
      val values: Seq[Any] =
        if (param.typeString == "Flag") Seq(vc.hasAttribute(param.id))
        else vc.getAttributeAsList(param.id).asScala.map(v => convert(String.valueOf(v)))
      val variants = position.getVariants.asScala
      if (values.nonEmpty) variants.zipWithIndex.foreach { case (variant, i) =>
        val value = if (values.size == variants.size) values(i) else if (values.size == 1) values.head else values.asJava
        variant.getCustomFields.put(param.name, value.asInstanceOf[AnyRef])
      }
    }

    private def convert(v: String): Any = param.typeString match {
      case "Integer" => v.toInt
      case "Float" => v.toDouble
      case _ => v
    }
  }
}
