/*
 * A fixed-size Swing dialog, centred on the screen, that asks the user for a smart card PIN. The
 * constructor places each component at absolute bounds and wires the OK and Cancel buttons to
 * confirm and cancel. Both set the confirmed flag and then hide the dialog. showModal blocks until
 * that hide and then returns the flag. Callers then read the typed text with getPin.
 */
package dsc.services.certificates;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

public class SmartCardPinDialog extends JDialog {
  
  private static final long serialVersionUID = 1L;

  private JPasswordField pinField = new JPasswordField();
  private JLabel messageLabel = new JLabel();
  private JButton okButton = new JButton();
  private JButton cancelButton = new JButton();
  /**
   * Starts false, and only confirm() and cancel() change it, each just before hiding the dialog.
   */
  private boolean confirmed = false;
  
  public SmartCardPinDialog() {
    
    // A null layout means each component's setBounds decides where it sits, so the 300x150 size
    // must enclose those rectangles.
    getContentPane().setLayout(null);
    this.setSize(new Dimension(300, 150));
    this.setBackground(SystemColor.control);
    this.setTitle("Enter smart card PIN code");
    this.setResizable(false);

    // Center the dialog on the screen
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // The size must already be set here. On a 1920x1080 screen this gives (1920-300)/2 = 810 and
    // (1080-150)/2 = 465.
    this.setLocation((screenSize.width - this.getWidth()) / 2, (screenSize.height - this.getHeight()) / 2);
    
    messageLabel.setText("Enter PIN to access your smart card:");
    messageLabel.setBounds(new Rectangle(25, 10, 240, 25));
    messageLabel.setFont(new Font("Dialog", Font.PLAIN, 12));

    pinField.setBounds(new Rectangle(25, 40, 240, 25));
    pinField.setFont(new Font("DialogInput", Font.PLAIN, 12));
    // Enable the OK button only when a non-blank PIN has been entered
    pinField.addKeyListener(new KeyListener() {
      public void keyTyped(KeyEvent keyEvent) {}
      // Checked on key release, so the field already holds the character just typed. A PIN made
      // only of spaces trims to length 0 and keeps OK disabled.
      public void keyReleased(KeyEvent keyEvent) {
        String s = new String(pinField.getPassword());
        okButton.setEnabled(s.trim().length() > 0);
      }
      public void keyPressed(KeyEvent keyEvent) {}
    });

    okButton.setText("Ok");
    okButton.setBounds(new Rectangle(55, 75, 85, 25));
    // Disabled at first because the field starts empty.
    okButton.setEnabled(false);
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        confirm();
      }
    });

    cancelButton.setText("Cancel");
    cancelButton.setBounds(new Rectangle(150, 75, 85, 25));
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        cancel();
      }
    });
    
    getContentPane().add(messageLabel, null);
    getContentPane().add(pinField, null);
    getContentPane().add(okButton, null);
    getContentPane().add(cancelButton, null);
    
    // Pressing Enter fires OK, but only while the key listener has it enabled.
    this.getRootPane().setDefaultButton(okButton);
    
    this.addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent windowEvent) {
        pinField.requestFocus(true);
      }
    
    });
    
    this.toFront();
    this.repaint();
  }
  
  private void confirm() {
    confirmed = true;
    // Hiding a modal dialog returns control to the blocked setVisible(true) call in showModal.
    setVisible(false);
  }
  
  private void cancel() {
    confirmed = false;
    setVisible(false);
  }
  
  public String getPin() {
    // Returns whatever was typed, even after Cancel, so callers should check showModal's result
    // first.
    return pinField.getText();
  }
  
  // Shows the dialog modally; returns true if the user confirmed with OK
  public boolean showModal() {
    // Modality must be set before setVisible so that setVisible(true) blocks until a button hides
    // the dialog.
    setModal(true);
    setVisible(true);
    return confirmed;
  }

}
