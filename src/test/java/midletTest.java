/*
 * Drives the MIDlet in a headless emulator and checks its screens by firing commands the way soft
 * keys would. Before each test, start launches a fresh MIDlet and keeps the MIDlet, its Display
 * and its first Form for the tests. press finds a command of a given type on the current screen
 * through command, then hands it to the display's command handler. waitFor polls until the screen
 * or MIDlet state changes, failing after twenty seconds.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class midletTest
{
	private midlet phoneMidlet;
	private Display display;
	private Form mainForm;

	// Starts the MIDlet as the phone does and waits for its first screen.
	@Before
	public final void start() throws Exception
	{
		// Loads the MIDlet with the system class loader, so the cast below sees the same midlet
		// class as the test.
		Headless.main(new String[] {"--appclassloader", "system", "midlet"});
		phoneMidlet = (midlet) MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(phoneMidlet);
		// Polls because the first screen may not be set yet when main returns.
		waitFor(() -> display.getCurrent() != null);
		mainForm = (Form) display.getCurrent();
	}

	@Test
	public final void startShowsMainFormWithIntroAndCommands() throws Exception
	{
		assertTrue(mainForm.getTitle().length() > 0);
		assertEquals(1, mainForm.size());
		assertTrue(((StringItem) mainForm.get(0)).getText().length() > 0);
		assertNotNull(command(Command.OK));
		assertNotNull(command(Command.SCREEN));
		assertNotNull(command(Command.EXIT));
	}

	@Test
	public final void aboutThenBackReturnsToMainForm() throws Exception
	{
		press(Command.SCREEN);
		waitFor(() -> display.getCurrent() != mainForm);
		assertTrue(display.getCurrent() instanceof Form);
		press(Command.BACK);
		waitFor(() -> display.getCurrent() == mainForm);
	}

	@Test
	public final void exitEndsTheMidlet() throws Exception
	{
		press(Command.EXIT);
		waitFor(() -> MIDletBridge.getMIDletContext(phoneMidlet) == null);
	}

	@Test
	public final void testShowsProgressThenReplacesThreeResultLines() throws Exception
	{
		// Runs twice so that a second run must replace the three lines rather than add to them.
		for (int run = 0; run < 2; run++)
		{
			press(Command.OK);
			waitFor(() -> display.getCurrent() instanceof a);
			waitFor(() -> display.getCurrent() == mainForm);
			assertEquals(3, mainForm.size());
			for (int i = 0; i < 3; i++)
			{
				String line = ((StringItem) mainForm.get(i)).getText();
				// Each line must show kilobytes and then the byte count in brackets, with
				// whole-number division: for example 2048 bytes gives 2Kb (2048), and 2047 bytes
				// gives 1Kb.
				Matcher figures = Pattern.compile("(\\d+)Kb \\((\\d+)\\)").matcher(line);
				assertTrue(line, figures.find());
				assertEquals(Long.parseLong(figures.group(2)) / 1024, Long.parseLong(figures.group(1)));
			}
		}
	}

	// A phone with little free heap: the heap and video tests' blocks must be let go, or the results
	// can't be written and the progress screen stays.
	@Test
	public final void testOnNearlyFullHeapStillShowsResults() throws Exception
	{
		// Fills the heap with 64 KB blocks until allocation fails, then frees the last 64 blocks,
		// about 4 MB, leaving little free room.
		Vector<byte[]> ballast = new Vector<byte[]>();
		try
		{
			while (true)
			{
				ballast.addElement(new byte[0x10000]);
			}
		}
		catch (OutOfMemoryError e)
		{
			ballast.setSize(ballast.size() - 64);
		}
		press(Command.OK);
		waitFor(() -> display.getCurrent() instanceof a);
		waitFor(() -> display.getCurrent() == mainForm);
		assertEquals(3, mainForm.size());
	}

	@Test
	public final void progressDrawsItsMessageInItsColour()
	{
		a progress = new a();
		progress.setMessage("Heap...", 0xDF001F);
		int width = progress.getWidth();
		int height = progress.getHeight();
		// An offscreen image the size of the canvas lets the test read painted pixels back.
		Image screen = Image.createImage(width, height);
		progress.paint(screen.getGraphics());
		int[] pixels = new int[width * height];
		screen.getRGB(pixels, 0, width, 0, 0, width, height);
		int drawn = 0;
		for (int i = 0; i < pixels.length; i++)
		{
			// Masks off the alpha byte, since getRGB returns ARGB values.
			if ((pixels[i] & 0xFFFFFF) == 0xDF001F)
			{
				drawn++;
			}
		}
		assertTrue(drawn > 0);
	}

	private Command command(int type) throws Exception
	{
		// getCommands is not public, so it is reached by reflection; the first command of the type
		// is returned, or null when there is none.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(display.getCurrent()))
		{
			if (((Command) c).getCommandType() == type)
			{
				return (Command) c;
			}
		}
		return null;
	}

	// Fires the current screen's command of this type, as the phone's soft key does.
	private void press(int type) throws Exception
	{
		MIDletBridge.getMIDletAccess(phoneMidlet).getDisplayAccess().commandAction(command(type), display.getCurrent());
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Checks every 10 ms; the assert fails the test once twenty seconds pass and the condition
		// is still false.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
