package dsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dsc.services.certificates.SmartCardPinDialog;

import java.awt.event.KeyEvent;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Runs on the display that xvfb-run gives. */
class SmartCardPinDialogTest {

  @Test
  @Timeout(60)
  void okNeedsANonBlankPinAndCancelCancels() throws Exception {
    SmartCardPinDialog dialog = new SmartCardPinDialog();
    CompletableFuture<Boolean> confirmed = CompletableFuture.supplyAsync(dialog::showModal);
    JPasswordField pinField = (JPasswordField) dialog.getContentPane().getComponent(1);
    JButton okButton = (JButton) dialog.getContentPane().getComponent(2);
    while (!dialog.isShowing()) {
      Thread.sleep(50);
    }
    assertFalse(okButton.isEnabled());
    type(pinField, "   ");
    assertFalse(okButton.isEnabled());
    type(pinField, "1234");
    assertTrue(okButton.isEnabled());
    SwingUtilities.invokeAndWait(okButton::doClick);
    assertTrue(confirmed.get(10, TimeUnit.SECONDS));
    assertEquals("1234", dialog.getPin());

    SmartCardPinDialog cancelled = new SmartCardPinDialog();
    CompletableFuture<Boolean> result = CompletableFuture.supplyAsync(cancelled::showModal);
    while (!cancelled.isShowing()) {
      Thread.sleep(50);
    }
    SwingUtilities.invokeAndWait(((JButton) cancelled.getContentPane().getComponent(3))::doClick);
    assertFalse(result.get(10, TimeUnit.SECONDS));
  }

  private static void type(JPasswordField pinField, String pin) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      pinField.setText(pin);
      pinField.dispatchEvent(new KeyEvent(pinField, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
          KeyEvent.VK_UNDEFINED, pin.charAt(pin.length() - 1)));
    });
  }

}
