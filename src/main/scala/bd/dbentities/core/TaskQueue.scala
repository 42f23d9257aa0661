package bd.dbentities.core

/** One named task queue; its tasks are the keys under queues:<name> of the root data store. */
class TaskQueue(dataStore: DataStore, name: String) {
  /** None when no task of that name is in the queue. */
  def loadTask(taskName: String): Option[Task] = {
    val path = LPath(TaskQueue.QUEUES, name, taskName)
    if (dataStore.exists(path)) Some(new Task(dataStore, name, taskName, dataStore.attributes(path)))
    else None
  }
}

object TaskQueue {
  /** The default queue. */
  val TASK: String = "task"

  private[core] val QUEUES = "queues"

  /** The queues defined on the host, other than the default one. */
  def dedicatedQueueNames(dataStore: DataStore): Seq[String] =
    dataStore.subDataStore(LPath(QUEUES)).keys("").filter(_ != TASK)

  def namedQueue(dataStore: DataStore, name: String): TaskQueue = new TaskQueue(dataStore, name)
}
