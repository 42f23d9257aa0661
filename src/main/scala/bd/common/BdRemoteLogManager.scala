package bd.common

import java.util.logging.{FileHandler, Formatter, Handler, Level, LogRecord, Logger, SimpleFormatter}

/**
 * The server's file logging: a java.util.logging FileHandler on the "bd" logger, whose records
 * carry the host's serial id once it is known.
 */
object BdRemoteLogManager {

  private val logger = Logger.getLogger("bd")
  private var handler: Option[Handler] = None
  @volatile private var serialId: String = ""

  private class SerialFormatter extends Formatter {
    private val simple = new SimpleFormatter
    override def format(record: LogRecord): String =
      if (serialId.isEmpty) simple.format(record) else "[" + serialId + "] " + simple.format(record)
  }

  /** An empty path adds no file handler: the program then logs to the console only. */
  def startFileLogger(path: String): Unit = synchronized {
    if (path.isEmpty) return
    val fileHandler = new FileHandler(path, true)
    fileHandler.setFormatter(new SerialFormatter)
    fileHandler.setLevel(Option(logger.getLevel).getOrElse(Level.INFO))
    logger.addHandler(fileHandler)
    handler = Some(fileHandler)
  }

  def setLevel(levelName: String): Unit = synchronized {
    val level = Level.parse(levelName)
    logger.setLevel(level)
    handler.foreach(_.setLevel(level))
  }

  def setSerialId(id: String): Unit = serialId = String.valueOf(id)

  def flush(): Unit = synchronized { handler.foreach(_.flush()) }
}
