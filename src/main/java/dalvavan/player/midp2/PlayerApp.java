/*
 * Draws the player's screen on a MIDP 2 GameCanvas and passes URL and phone requests to the
 * platform. createCanvas and startCanvas store the canvas and its off-screen Graphics, and
 * repaintRegion and the drawing methods render into that buffer. showScreen records the size of
 * each screen it shows, and checkCanvasResize compares against it to decide whether the canvas
 * must restart. Lines and boxes are drawn as ARGB images rather than Graphics primitives, so alpha
 * 0 pixels stay see-through.
 */
package dalvavan.player.midp2;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.CachingMidlet;
import unnamed.GameScreen;

public class PlayerApp extends CachingMidlet
{
	private GameCanvas canvas;
	/**
	 * Graphics of the canvas's off-screen buffer; drawing shows only after flushGraphics.
	 */
	private Graphics graphics;

	public final Canvas createCanvas()
	{
		GameScreen screen = new GameScreen(this);
		canvas = screen;
		graphics = screen.getGraphics();
		return screen;
	}

	public final Canvas getCanvas()
	{
		return canvas;
	}

	public final void repaintRegion(final int x, final int y, final int w, final int h) 
	{
		try
		{
			// Painting holds the scriptVm lock, so it cannot run alongside other code that locks
			// it.
			synchronized(this.scriptVm)
			{
				paintClipped(this.graphics, x, y, w, h);
			}
		}
		catch(Throwable t)
		{}

		// Flushes even if painting threw, so whatever was drawn before the error still appears.
		canvas.flushGraphics();
	}

	public final boolean supportsFeature(final int feature)
	{
		switch (feature)
		{
			// Feature ids 4 and 5 are reported as supported here; all others are left to the
			// superclass.
			case 4:
			case 5:
				return true;

			default:
				return super.supportsFeature(feature);
		}
	}

	public final String getStringAttribute(final int key)
	{
		return super.getStringAttribute(key);
	}

	public final void openUrl(final String url)
	{
		this.requestUrl(url);
	}

	public final void callNumber(final String phone)
	{
		this.requestUrl("tel:" + phone);
	}

	private void requestUrl(final String url)
	{
		// A ConnectionNotFoundException is dropped, so an unusable URL or number does nothing.
		try
		{
			// the platform asks the MIDlet to exit before handling the request
			if(this.platformRequest(url))
				scriptVm.unloadAll();
		}
		catch(ConnectionNotFoundException e)
		{}
	}

	public final void setSoftKeyLabels(final String[] labels)
	{
		super.setSoftKeyLabels(labels);
        display.setCurrent(display.getCurrent());
	}

	/**
	 * Platform specific canvas initialization.
	 */
	public final void onCanvasReady()
	{
		// Turning full-screen mode off keeps the platform's soft key and title area shown.
		canvas.setFullScreenMode(false);
	}

	public final void startCanvas()
	{
		// Fetches the Graphics again before restarting, since the canvas size may have changed
		// since createCanvas.
		this.graphics = ((GameScreen)canvas).getGraphics();
		super.startCanvas();
	}

	public final void showScreen(final Displayable screen)
	{
		display.setCurrent(screen);
		// The stored size is what checkCanvasResize compares against.
		lastWidth = screen.getWidth();
		lastHeight = screen.getHeight();
	}

 	public final void checkCanvasResize()
	{
		// The size is read from the screen shown before the switch back to the canvas.
		Displayable current = display.getCurrent();
		final int width = current.getWidth();
		final int height = current.getHeight();
		
		display.setCurrent(canvas);
		
		if (width != lastWidth || height != lastHeight)
		{
			startCanvas();
		}
	}

	public final void drawLine(final int x1, final int y1, final int x2, final int y2, final int color)
	{
		// The image spans the box from the first end up to the second, the second end left out.
		int ax = x1, ox = Math.min(x1, x2+1),
		    ay = y1, oy = Math.min(y1, y2+1);
		int dx = Math.abs(x2-x1);
		int dy = Math.abs(y2-y1);

		// draw pixel
		if(dx == 0 && dy == 0)
		{
	    	int image_data[] = new int[1];
			image_data[0] = color;
			Image image = Image.createRGBImage(image_data, 1, 1, true);
			graphics.drawImage(image, x1, y1, Graphics.TOP | Graphics.LEFT);
			return;
		}
		
		// draw horiz. line
		if(dy == 0)
		{
			int image_data[] = new int[dx];
			for(int count = 0; count < dx; count++)
			{
				image_data[count] = color;
			}
			Image image = Image.createRGBImage(image_data, dx, 1, true);
			graphics.drawImage(image, ox, oy, Graphics.TOP | Graphics.LEFT);
			return;
		}
		
		// draw vert line
		if(dx == 0)
		{
			int image_data[] = new int[dy];
			for(int count = 0; count < dy; count++)
			{
				image_data[count] = color;
			}
			Image image = Image.createRGBImage(image_data, 1, dy, true);
			graphics.drawImage(image, ox, oy, Graphics.TOP | Graphics.LEFT);
			return;
		}
		
	    // Pixels never set stay 0, which is fully transparent because alpha is processed.
	    int image_data[] = new int[dx*dy];
	    for(int count=0; count<dx*dy; count++)
		{
	    	image_data[count] = 0x00000000;
		}
	    
	    int incy = 1;
	    if (y2 < y1) 
		{ 
			incy = -1; 
	    }

	    int incx = 1;
	    if (x2 < x1) 
		{ 
			incx = -1; 
	    }
	    
	    int dy2 = dy*2;
	    int dx2 = dx*2;
	    // The first end is always plotted, at its offset inside the box.
	    image_data[(ax-ox)+dx*(ay-oy)] = color;
	    // When dx equals dy, the else branch steps along y.
	    if ( dx2 > dy2 ) 
		{
			// Bresenham error term. For (0,0) to (3,2): dx2=6, dy2=4, error=1. Then (1,1) and
			// (2,1) are plotted. The next step reaches x=3, which is the excluded end.
			int error = dy2-(dx2 >> 1);
			while( true )
		    {
		    	if ( error >= 0 ) // time to move vertically ? 
				{
		    		ay += incy;
		    		error -= dx2;
		    	}
		    	ax += incx;
		    	error += dy2;
		    	int iax = ax-ox;
		    	int iay = ay-oy;
		    	// The loop ends once a step leaves the box, so the second end is never drawn.
		    	if(iax < 0 || iay < 0 || iax >= dx || iay >= dy)
				{
		    		break;
				}
		    	image_data[iax + dx*(iay)] = color;
		    }
	    }
	    else
		{
			int error = dx2-(dy2 >> 1);
			while( true )
		    {
		    	if ( error >= 0 ) // time to move horizontally ? 
				{
		    		ax += incx;
		    		error -= dy2;
		    	}
		    	ay += incy;
		    	error += dx2;
		    	int iax = ax-ox;
		    	int iay = ay-oy;
		    	if(iax < 0 || iay < 0 || iax >= dx || iay >= dy)
				{
		    		break;
				}
		    	image_data[iax + dx*(iay)] = color;
		    }
	    }
	    Image image = Image.createRGBImage(image_data, dx, dy, true);
		graphics.drawImage(image, ox, oy, Graphics.TOP | Graphics.LEFT);
	}
	
	public final void drawBox(final int x, final int y, final int width, final int height,
			final int outlineColor, final int fillColor)
	{
		final int image_data[] = new int[width*height];

		// A colour is used only if its alpha byte is nonzero; otherwise its cells stay
		// transparent.
		if((fillColor & 0xFF000000) != 0)
		{
			for(int count=0; count<width*height; count++)
			{
				image_data[count] = fillColor;
			}
			graphics.setColor(fillColor);
		}
		
		// The outline is written after the fill so that it overwrites the edge cells.
		if((outlineColor & 0xFF000000) != 0)
		{
			for(int count=0;count<width;count++)
			{
				image_data[count] = outlineColor;
				image_data[count+(width*(height-1))] = outlineColor;
			}
			for(int count=0;count<height;count++)
			{
				image_data[0+(width*count)] = outlineColor;
				image_data[(width-1)+(width*count)] = outlineColor;
			}
			// The Graphics colour is left at the last colour set here.
			graphics.setColor(outlineColor);
		}

		final Image image = Image.createRGBImage(image_data, width, height, true);
		graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
