/*
 * Declares a single no-argument, no-result execute method that analysis operations implement.
 */
package bd.nexus.operations

trait BAMAnalysis  {

  def execute(): Unit
}
