/*
 * Runs a polling loop that executes one task at a time. Every five seconds, unless stopped, it
 * checks the current runner. When there is no runner, or the current one reports that it has
 * finished, it picks the next task. The queue list is read from the "assigned_queues" file on each
 * pick, and the queues are tried in file order. The picked task is loaded, marked running and
 * handed to a runner built by the subclass. Subclasses supply `stopped` and `runner`.
 */
package bd.nexus

import java.io._

import bd.common.BdRemoteLogManager
import bd.dataaccess.http.TaskQueueClient
import bd.dbentities.core.{Task, TaskQueue}
import bd.domainentities.core.NexusUser

import scala.io.Source
import java.util.logging.{Level, Logger}

abstract class TaskProcessor(val user: NexusUser, val queueClient: TaskQueueClient) {
  /**
   * Holds at most one runner. It is set by pickAndStart and cleared by once only after updateState
   * returns true.
   */
  var currentProcess: Option[ProcessRunner] = None

  def stopped: Boolean

  /**
   * Blocks the calling thread. `stopped` is checked only at the top of each iteration, so a stop
   * request takes effect after the current once, log and five-second sleep finish.
   */
  def go():Unit = {
    val interval: Int = 5 * 1000 // milliseconds
    while(true) {
      if (stopped) {
        System.out.println("DNA Task Processor Stopped")
        System.out.flush()

        return
      }

      once()

      System.gc()
      log
      Thread.sleep(interval)
    }

  }

  def log {
    // Whole kilobytes, rounded from the truncated quotient
    def kb(bytes: Long): Int = {
      val fraction: Double = bytes / 1024
      math.ceil(fraction).asInstanceOf[Int]
    }

    val rt: Runtime = Runtime.getRuntime
    val builder: StringBuilder = new StringBuilder("Heap [KB]:")
    builder.append(" Used=" + kb(rt.totalMemory - rt.freeMemory))
    builder.append(" Free=" + kb(rt.freeMemory))
    builder.append(" Total=" + kb(rt.totalMemory))
    builder.append(" Max=" + kb(rt.maxMemory))

    Logger.getLogger(getClass.getName).fine(builder.toString)
    BdRemoteLogManager.flush()
  }

  /**
   * If a runner exists and updateState returns false, this tick does nothing. This keeps a new
   * task from starting while one is still running.
   */
  def once() {
    currentProcess match {
      case Some(x) =>
        if (x.updateState()) {
          currentProcess = None
          pickAndStart
        }
      case None => pickAndStart

    }
  }

  /**
   * Reads one queue name per line from "assigned_queues" in the working directory, skipping blank
   * lines. An empty file yields only TASK. Any other name must be a dedicated queue, or the
   * IllegalStateException escapes, because only IOException is caught. A read failure yields an
   * empty list, so nothing is picked. A missing file is created and TASK is returned.
   */
  private def assignedQueues: List[String] = {
    val assignedQueuesFile = new File("assigned_queues")
    if(assignedQueuesFile.exists()) {
      val source = Source.fromFile(assignedQueuesFile)
      try {
        val queueList = source.getLines().toList.filter(_.nonEmpty)
        if(queueList.isEmpty) {
          List(TaskQueue.TASK)
        } else {
          // Check that each queue is defined; log and throw if not
          val existingQueueNames = TaskQueue.dedicatedQueueNames(user.dataStore)
          val undefinedQueueNames = queueList.filter(q => q != TaskQueue.TASK && !existingQueueNames.contains(q))
          if(undefinedQueueNames.nonEmpty) {
            val msg = "Configuration file \"assigned_queues\" contains undefined queues " + undefinedQueueNames.mkString(", ")
            Logger.getLogger(this.getClass.getName).severe(msg)
            throw new IllegalStateException(msg)
          } else {
            queueList
          }
        }
      } catch {
        case ioe: IOException =>
          Logger.getLogger(this.getClass.getName).log(Level.WARNING, "Unable to read assigned queues", ioe)
          List()
      } finally {
        source.close()
      }
    } else {
      try {
        assignedQueuesFile.createNewFile()
      } catch {
        case ioe: IOException =>
          Logger.getLogger(this.getClass.getName).log(Level.WARNING, "Unable to create assigned queues file", ioe)
      }
      List(TaskQueue.TASK)
    }
  }

  private def pickAndStart: Unit = {
    var selected: Option[Task] = None
    // find stops at the first queue that assigns a task, so file order is priority. For a file
    // listing "a" then "b", b is asked only when a has nothing.
    assignedQueues.find{q =>
        selected = pickTask(q)
        selected.isDefined
      }
    selected match {
      case Some(task) =>
        currentProcess = Some(runner(task))
        currentProcess.get.processTask()
      case None =>
    }
  }

  private def pickTask(queueName: String) : Option[Task] = {
    val taskName = queueClient.assignTask(queueName)
    // An empty name means the queue had nothing to assign. If loadTask finds no task, the
    // assignment is dropped and None is returned.
    if (taskName.length > 0) {
      val task = TaskQueue.namedQueue(user.dataStore, queueName).loadTask(taskName)
      task match {
        case Some(x) =>
          x.updateStatus(Task.STATUS_RUNNING)
          task
        case None => None
      }
    } else None
  }

  def runner(task: Task): ProcessRunner
}
