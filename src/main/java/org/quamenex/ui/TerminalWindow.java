/*
 * Shows one Terminal in a Swing panel and drives its keyboard. Host records, key presses, clicks
 * and menu items all end in changed(), which rewrites the OIA label and asks for a repaint.
 * paintComponent then draws every cell in its field's colour and lays the graphics plane over the
 * text grid. The cell size in pixels follows the panel's size, and both clicks and painting use
 * it.
 */
package org.quamenex.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.quamenex.Terminal;
import org.quamenex.ft.FTConfig;
import org.quamenex.ft.FTSession;
import org.quamenex.graphics.GraphicsPlane;
import org.quamenex.input.InputProcessor;
import org.quamenex.protocol.DS3270Constants;
import org.quamenex.screen.ExtendedAttribute;
import org.quamenex.screen.ScreenBuffer;

/**
 * The main window: paints the screen buffer with the graphics plane over it
 * and the OIA under it, and turns keys, menu items and clicks into the
 * keyboard's actions.
 */
public class TerminalWindow extends JPanel
{
	private static final Logger log = Logger.getLogger(TerminalWindow.class.getName());

	/**
	 * Host records are handed to invokeLater, so they are processed on the event thread, where
	 * keys and painting also run.
	 */
	private final Terminal terminal = new Terminal(SwingUtilities::invokeLater);
	private final ScreenBuffer screen = this.terminal.screen;
	private final InputProcessor input = this.terminal.input;
	private final JLabel oia = new JLabel();
	/**
	 * Pixel size of one cell, recomputed on each resize; the starting values give a preferred size
	 * of 800x480.
	 */
	private int cellWidth = 10;
	private int cellHeight = 20;

	/**
	 * Start the program: {@code HOST [PORT]}, port 3270 by default.
	 */
	public static void main(String[] args)
	{
		if (args.length < 1)
		{
			System.err.println("Usage: java -jar quamenex.jar HOST [PORT]");
			// Exit status 2 when no host is given.
			System.exit(2);
		}
		final int port = args.length > 1 ? Integer.parseInt(args[1]) : 3270;
		// The window is built on the event thread; a failed connect is only logged, and the window
		// stays open unconnected.
		SwingUtilities.invokeLater(() ->
		{
			final TerminalWindow window = new TerminalWindow();
			final JFrame frame = new JFrame("Quamenex " + args[0] + ":" + port);
			frame.setJMenuBar(window.menus(frame));
			frame.add(window);
			// The panel takes the frame's centre and the OIA label the strip below it.
			frame.add(window.oia, BorderLayout.SOUTH);
			frame.pack();
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setVisible(true);
			window.requestFocusInWindow();
			try
			{
				window.terminal.fsm.connect(args[0], port);
			}
			catch (IOException e)
			{
				log.warning("Cannot connect to " + args[0] + ":" + port + ": " + e.getMessage());
			}
		});
	}

	public TerminalWindow()
	{
		setBackground(Color.BLACK);
		setPreferredSize(new Dimension(80 * this.cellWidth, 24 * this.cellHeight));
		setFocusable(true);
		// Without this, Tab and Shift+Tab would move the focus away and never reach key(), which
		// maps them to tab and backTab.
		setFocusTraversalKeysEnabled(false);
		// Screen, lock state and transfer changes all go through changed(), so the OIA text always
		// comes from the same place.
		this.screen.setChangeListener(this::changed);
		this.input.setLockStateListener(locked -> changed());
		this.terminal.fileTransfer.setChangeListener(this::changed);
		addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				// Integer division, at least 1 so that the divisions in mousePressed cannot divide
				// by zero. Example: a 1000x500 panel gives 12x20 cells.
				TerminalWindow.this.cellWidth = Math.max(1, getWidth() / TerminalWindow.this.screen.getCols());
				TerminalWindow.this.cellHeight = Math.max(1, getHeight() / TerminalWindow.this.screen.getRows());
				TerminalWindow.this.terminal.graphics.resize(getWidth(), getHeight());
			}
		});
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				requestFocusInWindow();
				// Clamped because the panel can be larger than the grid: with cellHeight 20, a
				// click at y 490 gives row 24, which becomes 23.
				final int row = Math.min(e.getY() / TerminalWindow.this.cellHeight, TerminalWindow.this.screen.getRows() - 1);
				final int col = Math.min(e.getX() / TerminalWindow.this.cellWidth, TerminalWindow.this.screen.getCols() - 1);
				TerminalWindow.this.input.setCursorAddress(row * TerminalWindow.this.screen.getCols() + col);
				changed();
			}
		});
		addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyTyped(KeyEvent e)
			{
				// Only printable characters are typed here. DEL, control characters and Ctrl or
				// Alt combinations are left to keyPressed and the menu accelerators.
				if (e.getKeyChar() >= ' ' && e.getKeyChar() != KeyEvent.VK_DELETE && !e.isControlDown() && !e.isAltDown())
				{
					TerminalWindow.this.input.typeCharacter(e.getKeyChar());
				}
			}

			@Override
			public void keyPressed(KeyEvent e)
			{
				key(e);
			}
		});
	}

	private void key(KeyEvent e)
	{
		final int code = e.getKeyCode();
		if (code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F12)
		{
			// F1 to F12 select PF1 to PF12, and Shift adds 12: Shift+F3 gives index 2 + 12 = 14,
			// AID 0xC3, which is PF15.
			this.input.sendAid(DS3270Constants.AID_PF[code - KeyEvent.VK_F1 + (e.isShiftDown() ? 12 : 0)]);
		}
		// F keys then fall through to the default case; every key, mapped or not, ends with
		// changed().
		switch (code)
		{
		case KeyEvent.VK_ENTER:
			if (e.isShiftDown())
			{
				this.input.newline();
			}
			else
			{
				this.input.sendAid(DS3270Constants.AID_ENTER);
			}
			break;
		case KeyEvent.VK_UP: this.input.cursorUp(); break;
		case KeyEvent.VK_DOWN: this.input.cursorDown(); break;
		case KeyEvent.VK_LEFT: this.input.cursorLeft(); break;
		case KeyEvent.VK_RIGHT: this.input.cursorRight(); break;
		case KeyEvent.VK_HOME: this.input.cursorHome(); break;
		case KeyEvent.VK_BACK_SPACE: this.input.backspace(); break;
		case KeyEvent.VK_DELETE: this.input.deleteChar(); break;
		// End erases from the cursor to the end of the field.
		case KeyEvent.VK_END: this.input.eraseEof(); break;
		case KeyEvent.VK_INSERT: this.input.setInsertMode(!this.input.isInsertMode()); break;
		case KeyEvent.VK_TAB:
			if (e.isShiftDown())
			{
				this.input.backTab();
			}
			else
			{
				this.input.tab();
			}
			break;
		default:
			break;
		}
		changed();
	}

	private JMenuBar menus(JFrame frame)
	{
		final JMenu keys = new JMenu("Keys");
		final int ctrl = InputEvent.CTRL_DOWN_MASK;
		item(keys, "PA1", KeyStroke.getKeyStroke(KeyEvent.VK_1, ctrl), () -> this.input.sendAid(DS3270Constants.AID_PA1));
		item(keys, "PA2", KeyStroke.getKeyStroke(KeyEvent.VK_2, ctrl), () -> this.input.sendAid(DS3270Constants.AID_PA2));
		item(keys, "PA3", KeyStroke.getKeyStroke(KeyEvent.VK_3, ctrl), () -> this.input.sendAid(DS3270Constants.AID_PA3));
		// Escape sends Clear without a modifier.
		item(keys, "Clear", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), () -> this.input.sendAid(DS3270Constants.AID_CLEAR));
		item(keys, "Attn", KeyStroke.getKeyStroke(KeyEvent.VK_A, ctrl), this.input::attn);
		item(keys, "SysReq", KeyStroke.getKeyStroke(KeyEvent.VK_S, ctrl), this.input::sysReq);
		item(keys, "Reset", KeyStroke.getKeyStroke(KeyEvent.VK_R, ctrl), this.input::reset);
		item(keys, "Dup", KeyStroke.getKeyStroke(KeyEvent.VK_D, ctrl), this.input::dup);
		item(keys, "Field Mark", KeyStroke.getKeyStroke(KeyEvent.VK_F, ctrl), this.input::fieldMark);
		item(keys, "Erase Input", KeyStroke.getKeyStroke(KeyEvent.VK_E, ctrl), this.input::eraseInput);
		final JMenu transfer = new JMenu("Transfer");
		// The transfer items have no accelerator.
		item(transfer, "Send file...", null, () -> transfer(frame, false));
		item(transfer, "Receive file...", null, () -> transfer(frame, true));
		item(transfer, "Cancel transfer", null, this.terminal.fileTransfer::cancel);
		final JMenuBar bar = new JMenuBar();
		bar.add(keys);
		bar.add(transfer);
		return bar;
	}

	private void item(JMenu menu, String name, KeyStroke key, Runnable action)
	{
		final JMenuItem item = new JMenuItem(name);
		item.setAccelerator(key);
		item.addActionListener(e ->
		{
			// changed() runs after every action, so the OIA shows the new lock or transfer state
			// at once.
			action.run();
			changed();
		});
		menu.add(item);
	}

	/**
	 * Ask for a transfer's host file, local file and options, and start it.
	 */
	private void transfer(JFrame frame, boolean receive)
	{
		// A fresh FTConfig seeds the check boxes with its defaults.
		final FTConfig config = new FTConfig();
		final JTextField hostFile = new JTextField(24);
		final JTextField localFile = new JTextField(24);
		final JCheckBox ascii = new JCheckBox("ASCII", config.isAscii());
		final JCheckBox crlf = new JCheckBox("CRLF", config.isCrFlag());
		final JCheckBox remap = new JCheckBox("Remap", config.isRemapFlag());
		final JCheckBox append = new JCheckBox("Append", config.isAppend());
		final Object[] fields = {"Host file:", hostFile, "Local file:", localFile, ascii, crlf, remap, append};
		// Cancel or closing the dialog leaves the session untouched.
		if (JOptionPane.showConfirmDialog(frame, fields, receive ? "Receive file" : "Send file",
				JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
		{
			return;
		}
		config.setReceive(receive);
		config.setHostFile(hostFile.getText().trim());
		config.setAscii(ascii.isSelected());
		config.setCrFlag(crlf.isSelected());
		config.setRemapFlag(remap.isSelected());
		config.setAppend(append.isSelected());
		try
		{
			// start can also end the transfer itself, without an exception, when the keyboard is
			// locked or there is no input field; the OIA then shows that result.
			this.terminal.fileTransfer.start(config, new File(localFile.getText().trim()));
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(frame, "Cannot open the local file: " + e.getMessage());
		}
	}

	/**
	 * Repaint the screen and update the OIA.
	 */
	private void changed()
	{
		final FTSession ft = this.terminal.fileTransfer;
		// While a transfer runs, the OIA shows the byte count; afterwards it shows the last result
		// and its bytes, and before any transfer has ended it shows nothing.
		final String transfer = ft.isActive() ? "Transfer: " + ft.getBytes() + " bytes"
				: ft.getResult() == null ? "" : ft.getResult() + " (" + ft.getBytes() + " bytes)";
		this.oia.setText(" " + this.input.getOiaStatus().getLabel() + (this.input.isInsertMode() ? "   INSERT" : "")
				+ "   " + transfer);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		final int cols = this.screen.getCols();
		final int cells = cols * this.screen.getRows();
		// Font size in points from the cell: a 10x20 cell gives min(16, 16) = 16.
		g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Math.min(this.cellHeight * 4 / 5, this.cellWidth * 5 / 3)));
		final int ascent = g.getFontMetrics().getAscent();
		// Starts from the attribute of the field that holds address 0, found by wrapping back from
		// the end, so cells before the buffer's first attribute take the last field's colour.
		int fa = this.screen.getFieldAttributeAt(0);
		for (int a = 0; a < cells; a++)
		{
			final ExtendedAttribute cell = this.screen.getCell(a);
			final int x = a % cols * this.cellWidth;
			final int y = a / cols * this.cellHeight;
			fa = cell.isFieldAttribute() ? cell.fa : fa;
			g.setColor(color(fa));
			if (a == this.screen.getCursorAddress())
			{
				// The cursor is a 2-pixel bar at the bottom of its cell, in the field's colour.
				g.fillRect(x, y + this.cellHeight - 2, this.cellWidth, 2);
			}
			// Characters are hidden when both display bits are set (0x0C).
			if (!cell.isFieldAttribute() && cell.ucs4 > ' '
					&& (fa & DS3270Constants.FA_DISPLAY) != DS3270Constants.FA_DISPLAY)
			{
				g.drawString(String.valueOf((char) cell.ucs4), x, y + ascent);
			}
		}
		final GraphicsPlane plane = this.terminal.graphics;
		if (plane.hasContent())
		{
			final int width = plane.getCanvasWidth();
			final int[] rgb = plane.getRgbBuffer();
			final BufferedImage image = new BufferedImage(width, plane.getCanvasHeight(), BufferedImage.TYPE_INT_ARGB);
			for (int i = 0; i < rgb.length; i++)
			{
				// An RGB value of 0 is left transparent so the text shows through; every other
				// value is drawn opaque.
				image.setRGB(i % width, i / width, rgb[i] == 0 ? 0 : 0xFF000000 | rgb[i]);
			}
			// The plane is scaled to the text grid, cols * cellWidth by rows * cellHeight, not to
			// the whole panel.
			g.drawImage(image, 0, 0, cols * this.cellWidth, cells / cols * this.cellHeight, null);
		}
	}

	/**
	 * @return The colour of a field: protected blue or white when intensified,
	 *         unprotected green or red when intensified.
	 */
	private static Color color(int fa)
	{
		// Bright only when the display bits equal 0x08 exactly; hidden fields (0x0C) do not count
		// as bright.
		final boolean bright = (fa & DS3270Constants.FA_DISPLAY) == DS3270Constants.FA_INTENSIFIED;
		if (DS3270Constants.faIsProtected(fa))
		{
			return bright ? Color.WHITE : new Color(0x5599FF);
		}
		return bright ? Color.RED : Color.GREEN;
	}
}
