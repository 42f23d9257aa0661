/*
 * Generates the Scala source text placed before a classification script. It defines one object per
 * sequence-variant event type, plus GeneratedSeqvarTypesUtil, whose procureSeqvarEventKindTypes
 * builds a lookup of those objects by numeric value. The companion's createHeader reads the event
 * types from SeqVarConstants, builds the text and appends the terminator that marks the end of the
 * header. Names that are also multi-event kind types get prefixed objects throughout.
 */
package bd.nexus.eventautomaticclassification

import bd.nexus.eventautomaticclassification.ScriptHeaderCreator._
import bd.nexus.eventautomaticclassification.dsl.impl.keyword.MultiEventKindType.MULTI_EVENT_KIND_TYPE_NAMES
import bd.dbentities.{SeqVarConstants, SeqVarEvent}
import bd.nexus.eventautomaticclassification.processor.ScriptToProcessorSourceClassTransformer.SCRIPT_DYNAMIC_HEADER_TERMINATOR

class ScriptHeaderCreator {
  def createHeader(seqvarEventTypes: Seq[SeqVarEvent]): String = {
    val seqvarTypeImplementationsText = makeSeqvarTypeImplementations(seqvarEventTypes)
    val seqvarTypesSeqText = makeSeqvarTypesSeq(seqvarEventTypes)

    interpolateIntoHeaderTemplate(seqvarTypeImplementationsText, seqvarTypesSeqText)
  }

  private def makeSeqvarTypeImplementations(seqvarEventTypes: Seq[SeqVarEvent]): String = {
    seqvarEventTypes
      .map(makeSeqvarTypeImplementation)
      .mkString("\n")
  }

  private def makeSeqvarTypeImplementation(seqvarEventType: SeqVarEvent): String = {
    // The header imports objects with these multi-event names, so a matching type becomes a
    // Seqvar-prefixed object whose IS also accepts whatever the imported object of the same name
    // accepts.
    if(MULTI_EVENT_KIND_TYPE_NAMES.contains(seqvarEventType.name)) {
      makeSharedSeqvarTypeImplementation(seqvarEventType)
    } else {
      makeSimpleSeqvarTypeImplementation(seqvarEventType)
    }
  }

  private def makeSharedSeqvarTypeImplementation(seqvarEventType: SeqVarEvent): String = {
    val typeName = seqvarEventType.name
    val typeValue = seqvarEventType.value

    // For a type named Del with value 3, this yields object SeqvarDel extends
    // SeqvarEventKindType(3, "Del"), whose IS falls back to Del.IS.
    s"""object Seqvar$typeName extends SeqvarEventKindType($typeValue, \"$typeName\") {
           |    override def IS(otherKind: spec.EventKindType): Boolean = {
           |        super.IS(otherKind) || $typeName.IS(otherKind)
           |    }
           |}
           |""".stripMargin
  }

  private def makeSimpleSeqvarTypeImplementation(seqvarEventType: SeqVarEvent): String = {
    val typeName = seqvarEventType.name
    val typeValue = seqvarEventType.value

    s"""object $typeName extends SeqvarEventKindType($typeValue, "$typeName")
           |""".stripMargin
  }

  private def makeSeqvarTypesSeq(seqvarEventTypes: Seq[SeqVarEvent]): String = {
    // mkString puts the indent before the first name and after each comma-newline, so names A and
    // B come out as twelve spaces, A, comma, newline, twelve spaces, B.
    val indent = " " * 12
    val formattedTypeNames = seqvarEventTypes
      .map(_.name)
      .map(maybeAddSeqVarPrefix)
      .mkString(indent, ",\n" + indent, "")

    s"""        val seqvarTypes: Seq[SeqvarEventKindType] = Seq(
           |$formattedTypeNames
           |        )
           |""".stripMargin
  }

  /**
   * This must follow the same rule as makeSeqvarTypeImplementation, so that the Seq refers to the
   * objects actually generated.
   */
  private def maybeAddSeqVarPrefix(typeName: String): String = {
    if(MULTI_EVENT_KIND_TYPE_NAMES.contains(typeName)) {
      SEQVAR_MULTI_EVENT_TYPE_PREFIX + typeName
    } else {
      typeName
    }
  }

  private def interpolateIntoHeaderTemplate(seqvarTypeImplementationsText: String, seqvarTypesSeqText: String): String = {
    val multiEventTypes = MULTI_EVENT_KIND_TYPE_NAMES.mkString(", ")

    // The map is keyed by each type's value. If two event types share a value, toMap keeps the
    // later one.
    s"""import bd.nexus.eventautomaticclassification.dsl.impl.keyword.{$multiEventTypes,
           |    SeqvarEventKindType, SeqvarEventKindTypes}
           |import bd.nexus.eventautomaticclassification.dsl.spec
           |import GeneratedSeqvarTypesUtil.procureSeqvarEventKindTypes
           |
           |$seqvarTypeImplementationsText
           |
           |object GeneratedSeqvarTypesUtil {
           |
           |    def procureSeqvarEventKindTypes(): SeqvarEventKindTypes = {
           | $seqvarTypesSeqText
           |        val seqvarTypesByValue: Map[Int, SeqvarEventKindType] = seqvarTypes
           |          .map(seqvarType => seqvarType.value -> seqvarType)
           |          .toMap
           |        new SeqvarEventKindTypes(seqvarTypesByValue)
           |    }
           |}
           |""".stripMargin
  }
}

object ScriptHeaderCreator {
  /**
   * The terminator constant comes from ScriptToProcessorSourceClassTransformer, so the header and
   * that transformer must agree on it.
   */
  def createHeader(): String = {
    val seqvarEventTypes = SeqVarConstants.getSeqVarEvents
    val scriptHeaderCreator = new ScriptHeaderCreator
    val header = scriptHeaderCreator.createHeader(seqvarEventTypes)
    header + SCRIPT_DYNAMIC_HEADER_TERMINATOR + "\n"
  }

  /**
   * The template in makeSharedSeqvarTypeImplementation hardcodes the same Seqvar text, so changing
   * this prefix needs a matching change there.
   */
  val SEQVAR_MULTI_EVENT_TYPE_PREFIX = "Seqvar"
}
