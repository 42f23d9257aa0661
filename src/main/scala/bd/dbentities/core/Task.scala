package bd.dbentities.core

/**
 * A task record kept on the host under its queue. Status, progress and delete go to the host at
 * once, so the clients see them.
 */
class Task(val dataStore: DataStore, queue: String, val taskName: String, attrs: Map[String, String]) {
  private val path = LPath(TaskQueue.QUEUES, queue, taskName)

  val taskOwner: String = attrs.getOrElse("taskOwner", "")
  val project: String = attrs.getOrElse("project", "")
  val projectOwner: String = attrs.getOrElse("projectOwner", "")
  val action: String = attrs.getOrElse("action", "")

  /** The JSON object held in the "parameters" attribute, in its natural form. */
  val parameters: Map[String, Any] = attrs.get("parameters").map(IData.fromJson(_).natural) match {
    case Some(m: Map[String, Any] @unchecked) => m
    case _ => Map()
  }

  def updateStatus(status: String): Unit = dataStore.updateAttributes(path, Map(Task.STATUS -> status))

  def updateProgress(percent: Int): Unit = dataStore.updateAttributes(path, Map(Task.PROGRESS -> percent.toString))

  def delete(): Unit = dataStore.delete(path)
}

object Task {
  val PROCESS_CN_SAMPLES: String = "process_cn_samples"
  val CALCULATE_READ_DEPTH: String = "calculate_read_depth"
  val STATUS_WAITING: String = "waiting"
  val STATUS_RUNNING: String = "running"

  private val STATUS = "status"
  private val PROGRESS = "progress"
}
