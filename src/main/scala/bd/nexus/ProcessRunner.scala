package bd.nexus

import bd.dbentities.core.Task

import java.util.logging.Logger

/**
 * This parent class implements logic that is common to most process
 * runners.
 */
abstract class ProcessRunner(task:Task) {
  protected  var progressValue = 0
  protected var finished = false

  /**
   * This is where each process runner does its work.  It should
   * update the progressValue field periodically, and set finished
   * to true when the process finishes
   */
  def processTask():Unit

  /**
   * Update the status fields in the task to reflect any progress
   * and delete the task if it finished. Returns true if the task
   * finished.
   */
  def updateState():Boolean = {

    // A finished task is deleted, not updated, so it must not be touched after this returns true.
    if(finished) {
      Logger.getLogger(this.getClass.getName).info("Finished task: " + task.taskName)
      task.delete()
    }

    // Otherwise, update its status
    else {
      // Each call resets the status to waiting and records the current progress.
      task.updateStatus(Task.STATUS_WAITING)
      task.updateProgress(progressValue)
    }

    // Let the caller know whether the task completed
    finished
  }
}
