/*
 * Progress canvas: setMessage stores a text and colour, then requests a repaint; paint whitens the
 * screen and centres that text.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class a extends Canvas
{
	// The stage shown and the colour it is drawn in
	private String message;
	private int color;

	public final void setMessage(String message, int color)
	{
		this.message = message;
		this.color = color;

		repaint();
	}

	public final void paint(Graphics g)
	{
		// Clearing first wipes the previous message before the new one is drawn.
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.setColor(color);
		g.drawString(message, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
	}
}
