/*
 * Adapts a GameCanvas to a PlayerApp. Each key press reaches the app as a press plus a release,
 * and the physical release is sent as keyRepeated. Pointer events pass straight through. A menu
 * key is not forwarded: it only sets pendingStart, so hideNotify then calls pauseApp and the next
 * showNotify calls startApp.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import dalvavan.player.midp2.PlayerApp;

public final class GameScreen
extends GameCanvas
{

	private final PlayerApp app;

	private boolean pendingStart;

	public GameScreen(PlayerApp app)
	{
		// false leaves key events delivered to keyPressed and keyReleased instead of suppressing
		// them.
		super(false);

		this.app = app;
	}

	public final Graphics getGraphics()
	{
		return super.getGraphics();
	}

	public final void keyPressed(int keyCode)
	{
		if (app.isMenuKey(keyCode) == true) pendingStart = true;
		else
		{
			int key = mapKey(keyCode);
			app.keyPressed(key);
			app.keyReleased(key);
		}
	}

	public final void keyReleased(int keyCode)
	{
		if (! app.isMenuKey(keyCode))
		{
			int key = mapKey(keyCode);
			app.keyRepeated(key);
		}
	}

	private int mapKey(int key)
	{
		// 48 to 57 are the MIDP codes for keys 0 to 9, 35 is '#' and 42 is '*'. These pass
		// unchanged, and every other key goes through PlayerApp.identity.
		return (key >= 48 && key <= 57 || key == 35 || key == 42) ?
		        key : PlayerApp.identity(key);
	}

	public final void pointerPressed(int x, int y)
	{
		app.pointerPressed(x, y);
	}

	public final void pointerReleased(int x, int y)
	{
		app.pointerReleased(x, y);
	}

	public final void pointerDragged(int x, int y)
	{
		app.pointerDragged(x, y);
	}

	public final void showNotify()
	{
		if (pendingStart) app.startApp();
		pendingStart = false;
	}

	public final void hideNotify()
	{
		if (pendingStart) app.pauseApp();
	}

	public final void sizeChanged(int width, int height)
	{
		if (app.canvasWidth != width
			|| app.canvasHeight != height)
		{
			app.startCanvas();
		}
	}

}
