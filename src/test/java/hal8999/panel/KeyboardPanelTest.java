package hal8999.panel;

import static org.junit.Assert.*;

import hal8999.core.EmulatorConsole;
import hal8999.core.KeyboardBuffer;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import org.junit.Test;

/**
 * A click on a keypad key reaches the key buffer the reading part was handed; a key let go
 * off its face stays down until it is clicked again.
 */
public class KeyboardPanelTest {
	private KeyboardBuffer buffer;

	private void mouse(KeyboardPanel k, int id, int x, int y) {
		k.dispatchEvent(new MouseEvent(k, id, 0L, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void clickPressesAndReleasesTheKey() {
		EmulatorConsole board = new EmulatorConsole() {
			@Override
			public void setCallback(KeyboardBuffer b) {
				buffer = b;
			}
		};
		KeyboardPanel k = new KeyboardPanel(null, board, "/res/keyboard/mp80", null, null);
		assertNotNull("the panel hands its buffer to the reading part", buffer);
		// key "5": row 0 bit 5 at 200,76 (36 x 30) in the mp80 layout
		Rectangle r = new Rectangle(200, 76, 36, 30);
		mouse(k, MouseEvent.MOUSE_PRESSED, r.x + 5, r.y + 5);
		assertEquals(0x20, buffer.row(0));
		mouse(k, MouseEvent.MOUSE_RELEASED, r.x + 5, r.y + 5);
		assertEquals(0, buffer.row(0));

		// let go off the key: held
		mouse(k, MouseEvent.MOUSE_PRESSED, r.x + 5, r.y + 5);
		mouse(k, MouseEvent.MOUSE_RELEASED, r.x - 20, r.y + 5);
		assertEquals(0x20, buffer.row(0));
		// another key meanwhile: "C" (row 1 bit 4) at 160,8
		mouse(k, MouseEvent.MOUSE_PRESSED, 165, 12);
		assertEquals(0x10, buffer.row(1));
		mouse(k, MouseEvent.MOUSE_RELEASED, 165, 12);
		assertEquals(0, buffer.row(1));
		assertEquals("still held", 0x20, buffer.row(0));
		// a click on it lets it go
		mouse(k, MouseEvent.MOUSE_PRESSED, r.x + 5, r.y + 5);
		mouse(k, MouseEvent.MOUSE_RELEASED, r.x + 5, r.y + 5);
		assertEquals(0, buffer.row(0));
		// outside every key nothing happens
		mouse(k, MouseEvent.MOUSE_PRESSED, 2, 2);
		mouse(k, MouseEvent.MOUSE_RELEASED, 2, 2);
		assertEquals(0, buffer.row(0) | buffer.row(1) | buffer.row(2));
	}
}
