package bd.nexus

import javax.swing.{JOptionPane, ImageIcon}
import javax.swing.SwingUtilities._
import java.awt._
import java.awt.event.{ActionEvent, ActionListener}

/**
 * This class manages a system tray icon and a popup
 * menu.
 */
class ProcessingSystemTraySupport {

  /**
   * Start up the system tray icon
   */
  private val trayIcon:Option[TrayIcon] = start()

  /**
   * Create the popup menu with the actions we want
   */
  private def createPopupMenu() = {

    // Create the popup menu that appears when you right click
    // the tray icon.
    val popup = new PopupMenu()

    val aboutItem = new MenuItem("About")
    aboutItem.addActionListener( new ActionListener {
      override def actionPerformed(e: ActionEvent): Unit = {
        JOptionPane.showMessageDialog(null,
          "<html>VIA Processing 7.2<br>"
                  + "Build: " + NxClinicalAppInfo.getInstance().buildVersion()
                  + "<br>&copy; 2025 Example Labs. All Rights Reserved.</html>",
          "About",
          JOptionPane.INFORMATION_MESSAGE)
      }
    })
    val exitItem = new MenuItem("Exit")
    exitItem.addActionListener(new ActionListener {
      // Exit only writes the stop request file. This JVM keeps running until something acts on
      // stopRequestExists.
      override def actionPerformed(e: ActionEvent): Unit = {

        // Ask the processing executable to exit via a stop request file
        ProcStopRequest.main(Array())
      }
    })

    popup.add(aboutItem)
    popup.add(exitItem)

    popup
  }

  /**
   * Start up the system tray
   */
  private def start():Option[TrayIcon] = {
    // With no tray support this yields None, and stop then does nothing.
    if(!SystemTray.isSupported) {

      // Let the caller know that the tray icon didn't work
      return None
    }

    // Get the logo image
    val url = getClass.getClassLoader.getResource("p_icon.png")
    val icon = new ImageIcon(url).getImage

    // Add the thumbnail to the tray
    val trayIcon = new TrayIcon(icon, "VIA Processing")
    val popup = createPopupMenu()
    trayIcon.setPopupMenu(popup)

    // The add is posted to the event thread, so start returns Some before the icon is actually
    // shown.
    invokeLater(new Runnable() {def run() {
      SystemTray.getSystemTray().add(trayIcon)
    }})

    // Let the caller know about the tray icon
    Some(trayIcon)
  }

  /**
   * Remove the system tray icon
   */
  def stop():Unit = {
    if(trayIcon.isDefined) {
      // Removal is queued on the same event thread, so it runs after a pending add.
      invokeLater(new Runnable() {def run() {SystemTray.getSystemTray().remove(trayIcon.get)}})
    }
  }

}
