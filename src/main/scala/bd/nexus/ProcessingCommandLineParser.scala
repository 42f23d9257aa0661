/*
 * Turns command-line arguments into CommandLineOptions, first through named options and otherwise
 * through an older positional form. parse chains the steps: parseArgs returns None on a joptsimple
 * error, and parseOptionSet returns None when none of server, port or log is given. Either case
 * falls through to legacyParse. printCommandLineHelp lists only the named options.
 */
package bd.nexus

import joptsimple.{OptionParser, OptionSet}

import java.io.PrintStream

case class CommandLineOptions(
   host     : String,
   port     : Int,
   protocol : String,
   logFile  : String,
   authFile : Option[String]
)

class ProcessingCommandLineParser {

  private val SERVER = "server"
  private val PORT = "port"
  private val LOG = "log"
  private val HTTP = "http"
  private val AUTH = "auth"

  private val optionParser = new OptionParser()
  optionParser.accepts(HTTP, "unencrypted connection to server")
  optionParser.accepts(SERVER, "server host").withRequiredArg()
  optionParser.accepts(PORT, "server port").withRequiredArg()
  optionParser.accepts(LOG, "log file name").withRequiredArg()
  optionParser.accepts(AUTH, "auth file name").withRequiredArg()

  /**
   * The nested Option matters here. An outer None falls back to legacyParse. Some(None) means
   * named keys were given but invalid, so parse returns None without trying the positional form.
   */
  def parse(args: Array[String]): Option[CommandLineOptions] =
    parseArgs(args).flatMap(
      parseOptionSet).getOrElse(
      legacyParse(args)
    )

  private def parseArgs(args: Array[String]): Option[OptionSet] =
    try {
      Some(optionParser.parse(args))
    } catch {
      case exc: joptsimple.OptionException =>
        exc.printStackTrace()
        System.err.println("\n\n")
        None
    }

  private def parseOptionSet(optionSet: OptionSet): Option[Option[CommandLineOptions]] = {
    val hostString: String = optionSet.argumentOf(SERVER)
    val portString: String = optionSet.argumentOf(PORT)
    val logFileString: String = optionSet.argumentOf(LOG)
    val hasHttp: Boolean = optionSet.has(HTTP)
    val authFileName: String = optionSet.argumentOf(AUTH)

    // Only --http or --auth, or bare positional words, do not count as named keys. For example,
    // the arguments "srv 9000 out.log" go on to legacyParse.
    val keysDefined = hostString != null || portString != null || logFileString != null

    if (keysDefined) {
      val optPortInt: Option[Integer] =
        try {
          // A non-numeric value such as "--port abc" becomes None, which makes the option set
          // invalid.
          Option(portString).map(_.toInt)
        } catch {
          case exc: NumberFormatException => None
        }

      // Server, port and log must all be present; auth is optional.
      val optionSetValid = hostString != null && logFileString != null && optPortInt.isDefined

      val clOpts: Option[CommandLineOptions] =
        if (optionSetValid) {
          val protocol = if (hasHttp) {
            "http"
          } else {
            "https"
          }
          val port: Int = optPortInt.get
          Some(
            CommandLineOptions(
              host = hostString,
              port = port,
              protocol = protocol,
              logFile = logFileString,
              authFile = Option(authFileName)
            )
          )
        } else {
          None
        }
      Some(clOpts)
    } else {
      None
    }
  }

  /**
   * Parse arguments the old positional way
   * @param args arguments array from command line
   * @return parser command line options
   */
  private def legacyParse(
    args: Array[String]
  ): Option[CommandLineOptions] = {

    // With no arguments at all, these defaults give https on localhost:8443 with an empty log file
    // name.
    var host: String    = "localhost"
    var port: Int       = 8443
    var protocol: String = "https"
    var logFile: String = ""
    var useSSL: Boolean = true

    var argIdx = 0
    var argIncrement = 1
    // Leading --http switches are consumed. The first other argument sets argIncrement to 0, which
    // stops the loop without advancing past that argument.
    while (argIdx < args.length && argIncrement > 0) {
      args(argIdx) match {
        case "--http" => useSSL = false; protocol = "http" // unencrypted connection
        case _ => argIncrement = 0 // not a switch, don't increment
      }
      argIdx += argIncrement
    }
    if (argIdx < args.length) {
      host = args(argIdx)
    }
    argIdx += 1
    if (argIdx < args.length) {
      // Here a non-numeric port throws NumberFormatException out of parse instead of returning
      // None.
      port = args(argIdx).toInt
      argIdx += 1
    } else {
      // "--http srv" gives http on srv:8081, while "srv" alone keeps https on 8443.
      if (!useSSL) {
        port = 8081 // default unecrypted port
      }
    }
    if (argIdx < args.length) {
      logFile = args(argIdx)
    }
    // The positional form never sets authFile, so the password comes from the environment, a
    // system property or the default.
    Some(
      CommandLineOptions(
        host = host,
        protocol = protocol,
        port = port,
        logFile = logFile,
        authFile = None
      )
    )
  }

  def printCommandLineHelp(
    stream: PrintStream
  ): Unit = {
    stream.println("Allowed options:")
    optionParser.printHelpOn(stream)
  }
}
