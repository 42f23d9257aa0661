package bd.domainentities.core

import bd.dataaccess.http.HttpClient
import bd.dbentities.core.{DataStore, LPath, ResourceStore}
import bd.dbentities.query.QueryClient
import bd.kb.RemoteKb

/** One logged-in session on the host, with the clients and stores built on it. */
class NexusUser(client: HttpClient) {
  val queryClient: QueryClient = new QueryClient(client)
  val resourceStore: ResourceStore = new ResourceStore(client)
  /** The root store: task queues, user:<owner> project trees and the system store. */
  val dataStore: DataStore = new DataStore(client, LPath())
  val systemStore: SystemStore = new SystemStore(dataStore.subDataStore(LPath("system")))
  /** The project of the system store. */
  lazy val systemProject: Project = new Project(systemStore.systemData, "project")
  val usage: Usage = new Usage(client)
  val remoteKb: RemoteKb = new RemoteKb(client)
}

object NexusUser {
  @volatile private var agent = "Processing"
  @volatile private var currentUser: NexusUser = _
  @volatile private var currentClient: HttpClient = _

  /** The session of the last login. */
  def user: NexusUser = currentUser

  def client: HttpClient = currentClient

  /** The agent string sent with every request of later logins. */
  def setBDAgent(bdAgent: String): Unit = agent = bdAgent

  /** Logs in; FailedHttpConnection when the host cannot be reached. */
  def login(protocol: String, host: String, port: Integer, user: String, password: String): Unit = {
    val c = new HttpClient(protocol, host, port, agent)
    c.login(user, password)
    currentClient = c
    currentUser = new NexusUser(c)
  }

  /** Over plain http: 8081 is the processing server's default http port. */
  def login(host: String, port: Integer, user: String, password: String): Unit =
    login("http", host, port, user, password)
}
