/*
 * Forwards canvas painting and key events to a CachingMidlet. The shared keyPressPending flag lets
 * only one key press through at a time. When the reported size differs from the midlet's stored
 * canvas size, the canvas is restarted.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CanvasScreen
extends Canvas
{
	private final CachingMidlet midlet;

	public CanvasScreen(CachingMidlet midlet)
	{
		this.midlet = midlet;
		// Starts with no press pending, so the first keyPressed after construction reaches the
		// midlet.
		midlet.keyPressPending = false;
	}

	public final void paint(Graphics graphics)
	{
		midlet.paint(graphics);
	}

	public final void keyPressed(int nativeKeyCode)
	{
		int keyCode = mapKey(nativeKeyCode);
		// Only one press goes through, as press plus release, until keyReleased or hideNotify
		// clears keyPressPending.
		if (midlet.keyPressPending == false)
		{
			midlet.keyPressed(keyCode);
			midlet.keyReleased(keyCode);

			midlet.keyPressPending = true;
		}
	}

	public final void keyReleased(int nativeKeyCode)
	{
		int keyCode = mapKey(nativeKeyCode);
		// The physical release reaches the midlet as keyRepeated, after the press and release that
		// keyPressed already sent.
		midlet.keyRepeated(keyCode);
		midlet.keyPressPending = false;
	}

	private int mapKey(int key)
	{
		return CachingMidlet.identity(key);
	}

	public final void hideNotify()
	{
		midlet.keyPressPending = false;
	}

	public final void sizeChanged(int width, int height)
	{
		if (midlet.canvasWidth != width
			|| midlet.canvasHeight != height)
		{
			midlet.startCanvas();
		}
	}
}
