/*
 * Drives a SmartCardPinDialog through its OK and cancel paths on a real display. Each blocking
 * wait runs on a pool thread while the test thread polls until the dialog shows, then edits and
 * clicks it on the event thread via invokeAndWait.
 */
package dsc.services.certificates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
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
    // showModal blocks until the dialog closes, so it runs off the test thread; the future later
    // yields its Boolean result.
    CompletableFuture<Boolean> confirmed = CompletableFuture.supplyAsync(dialog::showModal);
    // Children are fetched by position: 1 is the PIN field, 2 OK, 3 cancel, so reordering the
    // content pane breaks these casts.
    JPasswordField pinField = (JPasswordField) dialog.getContentPane().getComponent(1);
    JButton okButton = (JButton) dialog.getContentPane().getComponent(2);
    while (!dialog.isShowing()) {
      Thread.sleep(50);
    }
    assertFalse(okButton.isEnabled());
    // Three spaces count as blank, so OK must stay disabled.
    type(pinField, "   ");
    assertFalse(okButton.isEnabled());
    type(pinField, "1234");
    assertTrue(okButton.isEnabled());
    SwingUtilities.invokeAndWait(okButton::doClick);
    assertTrue(confirmed.get(10, TimeUnit.SECONDS));
    assertEquals("1234", dialog.getPin());

    // Cancel through the token's PIN callback: the login ends and the typed PIN is not passed on.
    PasswordCallback callback = new PasswordCallback("PIN", false);
    CallbackHandler handler = ((KeyStore.CallbackHandlerProtection) new WindowsKeyStoreServiceImpl.KeyStoreLoadParameter(
        null).getProtectionParameter()).getCallbackHandler();
    CompletableFuture<Void> handled = CompletableFuture.runAsync(() -> {
      try {
        handler.handle(new Callback[] { callback });
      }
      catch (Exception e) {
        // Wrapping makes checked exceptions fail the future, which get then reports as
        // ExecutionException.
        throw new CompletionException(e);
      }
    });
    SmartCardPinDialog cancelled = shown();
    type((JPasswordField) cancelled.getContentPane().getComponent(1), "1234");
    SwingUtilities.invokeAndWait(((JButton) cancelled.getContentPane().getComponent(3))::doClick);
    assertThrows(ExecutionException.class, () -> handled.get(10, TimeUnit.SECONDS));
    assertNull(callback.getPassword());
  }

  /**
   * Polls every window each 50 ms; it never returns until such a dialog shows, relying on the 60
   * second test timeout.
   */
  private static SmartCardPinDialog shown() throws InterruptedException {
    while (true) {
      for (Window window : Window.getWindows()) {
        if (window instanceof SmartCardPinDialog && window.isShowing()) {
          return (SmartCardPinDialog) window;
        }
      }
      Thread.sleep(50);
    }
  }

  private static void type(JPasswordField pinField, String pin) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      pinField.setText(pin);
      // setText fires no key event, so a KEY_RELEASED carrying the last character ('4' for "1234")
      // is sent; an empty pin would make charAt(-1) throw.
      pinField.dispatchEvent(new KeyEvent(pinField, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
          KeyEvent.VK_UNDEFINED, pin.charAt(pin.length() - 1)));
    });
  }

}
