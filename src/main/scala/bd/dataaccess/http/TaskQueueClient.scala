package bd.dataaccess.http

import com.google.gson.JsonObject

/** Asks the host for the next task of one kind. */
class TaskQueueClient(client: HttpClient, taskKind: String) {
  /**
   * The name of a waiting task of this kind in the queue, which the host marks assigned so no
   * other caller gets it; "" when none waits.
   */
  def assignTask(queueName: String): String = {
    val body = new JsonObject
    body.addProperty("kind", taskKind)
    client.json("POST", "queues/" + HttpClient.path(Seq(queueName, "assign")), body)
      .map(_.getAsJsonObject.get("task").getAsString).getOrElse("")
  }
}
