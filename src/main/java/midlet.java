/*
 * Measures a device's memory as a small MIDP application: the constructor builds a main form and
 * an info form with their commands, and commandAction switches between them. Choosing the test
 * command shows the progress canvas and starts a worker thread. That thread's run method first
 * fills the heap with int arrays until allocation fails or all 32768 slots are filled, then does
 * the same with 32x32 mutable images. Each phase reports its figure in kilobytes and bytes as an
 * item on mainForm, which the worker shows again when it is done. The forms, commands and canvas
 * are created once in the constructor and are shared by both threads.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class midlet extends MIDlet implements Runnable, CommandListener
{
	// Primary interface
	private Display display;
	private Form mainForm;
	private Form aboutForm;

	// Primary interface buttons
	private Command testCommand;
	private Command aboutCommand;
	private Command backCommand;
	private Command exitCommand;

	/**
	 * Created in the constructor and shown while the worker thread runs; commandAction and run
	 * each pass it a string and an int through setMessage.
	 */
	private a progressCanvas; // display progress

	/**
	 * Runs on first start and again on every resume, so the application always comes back to
	 * mainForm.
	 */
	public final void startApp()
	{
		display.setCurrent(mainForm); // Start with info
	}

	public final void pauseApp()
	{
	}

	/**
	 * Calls notifyDestroyed whatever the unconditional flag says.
	 */
	public final void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}

	/**
	 * Both forms register this listener, so commands are told apart by identity; that works
	 * because each Command object is built once in the constructor.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == exitCommand)
		{
			notifyDestroyed();
		}
		else if (command == testCommand)
		{
			progressCanvas.setMessage("\u041f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0430...", 0xAFBFCF);

			display.setCurrent(progressCanvas);

			// The measuring runs on its own thread so that this callback returns at once and the
			// display can switch to the canvas.
			new Thread(this).start();
		}
		else if (command == aboutCommand)
		{
			display.setCurrent(aboutForm);
		}
		else if (command == backCommand)
		{
			display.setCurrent(mainForm);
		}
	}

	public final void run()
	{		
		try
		{
			// wait needs this object's monitor, hence the block; it returns after at most about
			// 250 ms or on notify, and an interruption only ends the pause early.
			synchronized (this)
			{
				wait(250);
			}
		}
		catch (Exception e)
		{

		}
			
		int totalVideoMemory;

		progressCanvas.setMessage("\u0422\u0435\u0441\u0442 heap...", 0x0000DF);
			
		// Removes items from index 0 until the form is empty, dropping the startup notice and any
		// earlier results so each run shows only its own lines.
		while (mainForm.size() > 0)
		{
			mainForm.delete(0);
		}

		Runtime rt = Runtime.getRuntime();

		// Test of heap
		long availableMemory = rt.totalMemory();
		
		mainForm.append("\u0412\u0441\u0435\u0433\u043e heap-\u0430: " + (availableMemory/1024L) + "Kb (" + availableMemory + ")\n");

		int i = 0;

		// 32768 slots of int[1024], about 4096 bytes of data each, cap the fill at roughly 128 MB;
		// on a smaller heap some allocation throws first and the catch ends the loop, with every
		// array made so far still reachable.
		Object[] heap = new Object[0x8000];

		try
		{
			for (i = 0; i < heap.length; i++)
			{
				heap[i] = new int[1024];
			}
		}
		catch (Throwable t)
		{
			
		}
		
		// Read while the arrays are still reachable, so it reports how far the heap grew under
		// load; for example, 4194304 bytes prints as 4096Kb.
		long totalHeap = rt.totalMemory();

		// Dropping the only reference lets the arrays be reclaimed, so the image test below is not
		// starved by memory the heap test still holds.
		heap = null;

		rt.gc(); // Force JVM to free heap

		mainForm.append("Heap \u043f\u0430\u043c\u044f\u0442\u044c \u0440\u0430\u0441\u0448\u0438\u0440\u044f\u0435\u0442\u0441\u044f \u0434\u043e: " + (totalHeap / 1024) + "Kb (" + totalHeap + ")\n");

		progressCanvas.setMessage("\u0422\u0435\u0441\u0442 \u0432\u0438\u0434\u0435\u043e...", 0xDF001F);

		// Same pattern as the heap test, now with mutable 32x32 images; i is reset to 0 so that it
		// counts only images.
		Object[] video = new Object[0x8000];

		try
		{
			for (i = 0; i < video.length; i++)
			{
				video[i] = Image.createImage(32, 32);
			}
		}
		catch (Throwable t)
		{
			
		}
		
		// i is the index whose allocation failed, or 32768 if none did, so it equals the number of
		// images made; failing at i = 500 gives 500 * 4096 = 2048000 bytes, shown as 2000Kb.
		totalVideoMemory = i * 4096; // 32x32 pixels, 4 bytes each

		video = null;

		mainForm.append("\u0420\u0430\u0437\u043c\u0435\u0440 \u0432\u0438\u0434\u0435\u043e \u043f\u0430\u043c\u044f\u0442\u0438 (\u043f\u0440\u0438\u043c\u0435\u0440\u043d\u043e): " + (totalVideoMemory / 1024) + "Kb (" + totalVideoMemory + ")\n");

		// Switches from the progress canvas back to mainForm, which now holds the results.
		display.setCurrent(mainForm);
	}

	public midlet()
	{
		display = Display.getDisplay(this);
		mainForm = new Form("RAMMobile");

		// Lower priority values are placed first, so test is listed ahead of about, and exit comes
		// last.
		testCommand = new Command("\u0422\u0435\u0441\u0442", Command.OK, 10);
		aboutCommand = new Command("\u041e \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0435", Command.SCREEN, 20);
		backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", Command.BACK, 30);
		exitCommand = new Command("\u0412\u044b\u0445\u043e\u0434", Command.EXIT, 99);

		mainForm.addCommand(testCommand);
		mainForm.addCommand(aboutCommand);
		mainForm.addCommand(exitCommand);

		mainForm.setCommandListener(this);

		mainForm.append("\u0412\u043d\u0438\u043c\u0430\u043d\u0438\u0435 !\n\u0414\u043b\u044f \u0431\u043e\u043b\u0435\u0435 \u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u043e\u0433\u043e \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0435\u043d\u0438\u044f \u0432\u0438\u0434\u0435\u043e \u043f\u0430\u043c\u044f\u0442\u0438 \u0442\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u044c \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0439 \u0442\u0435\u043b\u0435\u0444\u043e\u043d, \u0435\u0441\u043b\u0438 \u0436\u0435 \u0432\u044b \u0443\u0436\u0435 \u044d\u0442\u043e \u0441\u0434\u0435\u043b\u0430\u043b\u0438, \u0442\u043e \u0441\u043c\u0435\u043b\u043e \u043c\u043e\u0436\u0435\u0442\u0435 \u0436\u0430\u0442\u044c \u0442\u0435\u0441\u0442 ! =)");

		aboutForm = new Form("\u041e \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0435");

		// Back is added only to aboutForm, and commandAction answers it by returning to mainForm.
		aboutForm.addCommand(backCommand);

		aboutForm.setCommandListener(this);

		aboutForm.append("\u042d\u0442\u0430 \u043d\u0435\u0431\u043e\u043b\u044c\u0448\u0430\u044f \u0443\u0442\u0438\u043b\u0438\u0442\u0430 \u043f\u043e\u0437\u0432\u043e\u043b\u044f\u0435\u0442 \u0443\u0437\u043d\u0430\u0442\u044c, \u0430 \u0441\u043a\u043e\u043b\u044c\u043a\u043e \u0436\u0435 \u043f\u0430\u043c\u044f\u0442\u0438 \u0432 \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u043e\u043c \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435 ?\n\u0413\u043b\u0430\u0432\u043d\u043e\u0435 \u043e\u0442\u043b\u0438\u0447\u0438\u0435 \u043e\u0442 \u0434\u0440\u0443\u0433\u0438\u0445 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c, \u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e\u0441\u0442\u044c \u0443\u0437\u043d\u0430\u0442\u044c \u0441\u043a\u043e\u043b\u044c\u043a\u043e \u0432\u0438\u0434\u0435\u043e \u043f\u0430\u043c\u044f\u0442\u0438 \u0432 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435 (\u0430\u043a\u0442\u0438\u0432\u043d\u043e \u0442\u043e\u043b\u044c\u043a\u043e \u0434\u043b\u044f jp6 \u0438 \u043d\u0438\u0436\u0435.), \u043d\u043e \u0432\u0441\u0435 \u0436\u0435 \u043f\u043e\u043c\u043d\u0438\u0442\u0435 \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 \u043f\u0440\u0438\u043c\u0435\u0440\u043d\u044b\u0439 ;)\n\u0410\u0432\u0442\u043e\u0440 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b AuthorX\n\u0412\u041d\u0418\u041c\u0410\u041d\u0418\u0415!!!\n\u0410\u0432\u0442\u043e\u0440 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b \u043d\u0435 \u043d\u0435\u0441\u0435\u0442 \u043d\u0438\u043a\u0430\u043a\u043e\u0439 \u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0435\u043d\u043d\u043e\u0441\u0442\u0438 \u0437\u0430 \u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u043f\u0440\u0438\u0447\u0438\u043d\u0435\u043d\u043d\u044b\u0439 \u0432\u0440\u0435\u0434 \u0438/\u0438\u043b\u0438 \u043f\u043e\u0440\u0447\u0443 \u0432\u0430\u0448\u0435\u0433\u043e \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u043e\u0433\u043e \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430, \u0412\u0421\u042f \u041e\u0422\u0412\u0415\u0422\u0421\u0422\u0412\u0415\u041d\u041d\u041e\u0421\u0422\u042c \u041b\u0415\u0416\u0418\u0422, \u0426\u0415\u041b\u0418\u041a\u041e\u041c \u0418 \u041f\u041e\u041b\u041d\u041e\u0421\u0422\u042c\u042e, \u0422\u041e\u041b\u042c\u041a\u041e \u041d\u0410 \u0412\u0410\u0421 !");

		progressCanvas = new a();
	}
}
