package bd.nexus.eventautomaticclassification.processor

/**
 * Puts a rule script (generated header, terminator line, user script) into the Processor class:
 * the header goes in place of the header placeholder, which is alone on the first line, and the
 * user script in place of the body placeholder, which is alone on its line, so the script keeps its
 * own line breaks.
 */
object ScriptToProcessorSourceClassTransformer {
  val SCRIPT_HEADER_PLACEHOLDER = "/*@@SCRIPT_HEADER@@*/"
  val SCRIPT_BODY_PLACEHOLDER = "/*@@SCRIPT_BODY@@*/"
  /** A comment, because the pattern below holds it too. */
  val SCRIPT_DYNAMIC_HEADER_TERMINATOR = "// ---- end of generated script header ----"

  val processorClassPattern: String =
    s"""$SCRIPT_HEADER_PLACEHOLDER
       |$SCRIPT_DYNAMIC_HEADER_TERMINATOR
       |import bd.nexus.eventautomaticclassification.processor.AbstractDtProcessor
       |
       |class Processor extends AbstractDtProcessor {
       |  override protected lazy val seqvarKinds = procureSeqvarEventKindTypes()
       |
       |  override protected def rule(): Unit = {
       |$SCRIPT_BODY_PLACEHOLDER
       |  }
       |}
       |""".stripMargin

  def transform(source: String): String = {
    val i = source.indexOf(SCRIPT_DYNAMIC_HEADER_TERMINATOR)
    val (header, body) =
      if (i < 0) ("", source) else (source.substring(0, i), source.substring(i + SCRIPT_DYNAMIC_HEADER_TERMINATOR.length))
    processorClassPattern.replace(SCRIPT_HEADER_PLACEHOLDER, header).replace(SCRIPT_BODY_PLACEHOLDER, body)
  }
}
