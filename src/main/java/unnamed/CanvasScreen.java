package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CanvasScreen
extends Canvas
{
	private final CachingMidlet game;

	public CanvasScreen(CachingMidlet midlet)
	{
		this.game = midlet;
		// Presses are accepted from the start.
		game.keyPressPending = false;
	}

	public final void paint(Graphics graphics)
	{
		game.paint(graphics);
	}

	public final void keyPressed(int nativeKeyCode)
	{
		int keyCode = mapKey(nativeKeyCode);
		// Only one press goes through, as press plus release, until keyReleased or hideNotify
		// clears keyPressPending.
		if (game.keyPressPending == false)
		{
			game.keyPressed(keyCode);
			game.keyReleased(keyCode);

			game.keyPressPending = true;
		}
	}

	public final void keyReleased(int nativeKeyCode)
	{
		int keyCode = mapKey(nativeKeyCode);
		game.keyRepeated(keyCode);
		game.keyPressPending = false;
	}

	private int mapKey(int key)
	{
		return CachingMidlet.identity(key);
	}

	public final void hideNotify()
	{
		game.keyPressPending = false;
	}

	public final void sizeChanged(int width, int height)
	{
		if (game.canvasWidth != width
			|| game.canvasHeight != height)
		{
			game.startCanvas();
		}
	}
}
