package org.quamenex;

import java.util.concurrent.Executor;

import org.quamenex.charset.EbcdicTranslator;
import org.quamenex.ft.FTSession;
import org.quamenex.graphics.GraphicsPlane;
import org.quamenex.input.InputProcessor;
import org.quamenex.protocol.DS3270Processor;
import org.quamenex.screen.ScreenBuffer;
import org.quamenex.telnet.TelnetFSM;

/**
 * The terminal's parts, created and joined: screen, keyboard, TN3270E
 * connection, data stream, graphics plane and file transfer.
 */
public class Terminal
{
	/**
	 * Fields are built in this order, each from the ones above it; moving a line up would pass
	 * null to a constructor below.
	 */
	public final ScreenBuffer screen = new ScreenBuffer(24, 80);
	public final EbcdicTranslator translator = new EbcdicTranslator();
	public final TelnetFSM fsm = new TelnetFSM();
	public final InputProcessor input = new InputProcessor(this.screen, this.translator, this.fsm);
	public final DS3270Processor processor = new DS3270Processor(this.screen, this.translator, this.input);
	public final GraphicsPlane graphics = new GraphicsPlane(720, 384);
	public final FTSession fileTransfer = new FTSession(this.input, this.translator);

	/**
	 * @param executor Runs the handling of each host record: the window's
	 *                 event thread, or the connection's own thread.
	 */
	public Terminal(Executor executor)
	{
		// The graphics plane is sized to the screen's grid of 80 columns by 24 rows.
		this.graphics.setScreenDimensions(this.screen.getCols(), this.screen.getRows());
		this.input.setGraphicsPlane(this.graphics);
		this.processor.setFileTransfer(this.fileTransfer);
		// Records are read on the connection's thread. The executor decides which thread then
		// changes the screen.
		this.fsm.setReceiver((type, data) -> executor.execute(() -> this.processor.receive(type, data)));
	}
}
