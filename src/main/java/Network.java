/*
 * Opens a TCP connection and decodes the incoming byte stream into text lines and CAN messages,
 * shown in two text areas. The constructor places the buttons, labels and areas on the applet and
 * then connects. connect toggles between two states: it either closes the socket, or opens it and
 * starts a reader thread and a keep-alive thread. NetworkThread hands each byte to ReadData, which
 * assembles packets across calls using kenn_byte, msg_len and empfangs_pos. ReadData turns
 * finished CAN packets into "can_message" lines for strAuswertung, while CANShowErrors updates
 * running error counters that clear resets.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

class Network implements ActionListener {
	private Applet starter;
  String hostName;
	private Panel panel;    // Bedienfläche für die Verbindung zum TCP/USB-Server
	private Socket socket;
	private InetAddress serverAdresse;
	private int port;
	private String url;
	private boolean connected = false;
	BufferedInputStream in;
	PrintWriter out;
	Button connectButton;
	Button clearButton;

	// Fenster-Objekte 
	Label status = new Label("State of network connection");
	Label received_data = new Label("Received data from CAN2Web");
	TextArea can_rcv_list = new TextArea("CAN Receive List", 8, 50);
	TextArea tcp_rcv_list = new TextArea("Socket Receive List", 5, 50);
	Label can_state = new Label("CAN error information");

	CheckNetwork checkNetwork;
	NetworkThread networkThread;
	
	// interne Daten
	boolean neu_verbinden;
	/**
	 * Type of the packet being assembled; every non-negative first byte is folded to 2, meaning a
	 * text line.
	 */
	byte kenn_byte = 0;
	/**
	 * Expected packet length in bytes; 0 means the next byte starts a new packet.
	 */
	int msg_len = 0;
	/**
	 * Assembly buffer indexed by empfangs_pos; both branches of ReadData keep writes at index 190
	 * or below, inside the 200-byte array.
	 */
	byte[] neue_zeile = new byte[200];
	int empfangs_pos = 0;
	
	// Daten für CAN-error		
	long can_error_overrun = 0;
	long can_error_buserror = 0;
	long can_error_busoff = 0;
	long can_error_receive_overflow = 0;
	long can_error_transmit_overflow = 0;
	long can_empfangen = 0;
	
	public Network(Applet starter, String hostName, int port) {

        this.hostName = hostName;
		this.starter = starter;
		this.port = port;
		
		// Bedien-Button aufsetzen
		Font font = new Font("Courier", Font.PLAIN, 12);

		connectButton = new Button("Connect");
		connectButton.addActionListener(this);
		connectButton.setActionCommand("connect");
		connectButton.setBounds(20, 50, 80, 25);
		starter.add(connectButton);

		status.setBounds(100, 55, 400, 20);
		starter.add(status);
		
		can_state.setBounds(20, 80, 400, 20);
		starter.add(can_state);

		can_rcv_list.setBackground(new Color(200, 200, 200));
		can_rcv_list.setFont(font);
		can_rcv_list.setEditable(false);
		can_rcv_list.setBounds(20, 100, 400, 150);
		starter.add(can_rcv_list);

		tcp_rcv_list.setBackground(new Color(200, 200, 200));
		tcp_rcv_list.setFont(font);
		tcp_rcv_list.setEditable(false);
		tcp_rcv_list.setBounds(20, 260, 400, 100);
		starter.add(tcp_rcv_list);
		
		clearButton = new Button("Clear all text areas");
		clearButton.addActionListener(this);
		clearButton.setActionCommand("clear");
		clearButton.setBounds(120, 370, 200, 25);
		starter.add(clearButton);

		starter.validate();

		setAddr(hostName);
    
		neu_verbinden = true;

		connect();
	}

	/**
	 * Each flag bit in value increments its own counter and sets a colour. Bus error, receive
	 * overflow and transmit overflow (0x04, 0x10, 0x20) set yellow. Overrun and bus off (0x02,
	 * 0x08) set red, which wins because they are checked last. Example: 0x0C counts one bus error
	 * and one bus off and shows red.
	 */
	private void CANShowErrors(byte value) {

		// CAN-error Daten ermitteln und im Edit-field anzeigen
		int can_bgcolor = 0; // normaler Betrieb
		if ((value & 0x04) == 0x04) {
			can_error_buserror++;
			can_bgcolor = 1;
		}
		if ((value & 0x10) == 0x10) {
			can_error_receive_overflow++;
			can_bgcolor = 1;
		}
		if ((value & 0x20) == 0x20) {
			can_error_transmit_overflow++;
			can_bgcolor = 1;
		}
		if ((value & 0x02) == 0x02) {
			can_error_overrun++;
			can_bgcolor = 2;
		}
		if ((value & 0x08) == 0x08) {
			can_error_busoff++;
			can_bgcolor = 2;
		}
		String str = "CAN: " + "Overrun "
				+ can_error_overrun + "  Buserror " + can_error_buserror
				+ "  BusOff  " + can_error_busoff + "  Receive "
				+ can_error_receive_overflow + "  Transmit "
				+ can_error_transmit_overflow;
		can_state.setText(str);
		if (can_bgcolor == 0) {
			can_state.setBackground(Color.green);
		} else if (can_bgcolor == 1) {
			can_state.setBackground(Color.yellow);
		} else {
			can_state.setBackground(Color.red);
		}
	}

	static char[] ascii = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
			'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Returns two uppercase hex digits, high nibble first; masking after the shift handles
	 * negative bytes, so (byte)0xA5 gives "A5".
	 */
	private String GetASCII(byte value) {

		char[] str = new char[2];
		str[1] = ascii[value & 0xF];
		str[0] = ascii[(value >> 4) & 0xF];
		return new String(str);
	}
	
	/**
	 * Once the text is already over 20000 characters, everything before the first carriage return
	 * at or after offset 2000 is removed, trimming the area in whole lines.
	 */
	private void InsertLines(TextArea area, String str) {
		int len = area.getText().length();
		area.insertText(str, len);
		if (len > 20000) {
			int rightIndex = area.getText().indexOf("\r", 2000);
			area.replaceText("", 0, rightIndex);
		}
	}
	
	/**
	 * Called once per received byte; a packet is built up over many calls through the shared
	 * fields.
	 */
	private void ReadData(byte byte_read) {
		
		if (msg_len == 0) {
			// Neues Paket starten

			// Kennung erkennen	
			kenn_byte = byte_read;
      // Only first bytes with the high bit set select a binary packet type.
      if (kenn_byte >= 0) kenn_byte = 2;
			// Länge bestimmen
			switch (kenn_byte) {
			case 2:
				// The text length is never reached, because empfangs_pos is clamped at 190; a text
				// line ends at carriage return instead.
				msg_len = 1000;
				break;
			case (byte) 0x81:
				// This is the header length only; once 7 bytes are in, the real length is read
				// from byte 6.
				msg_len = 7;
				break;
			case (byte) 0x82:
				msg_len = 2;
				break;
			case (byte) 0x83:
				msg_len = 7;
				break;	
			case (byte) 0x91:
				msg_len = 2;
				break;	
			default:
				// An unknown type byte is stored at position 0 and then reset by the default case
				// below, so the next byte starts a new packet.
				msg_len = 0;
				break;
			}
		}
  
		if (kenn_byte != 2) {		
			// Binary-Daten
			neue_zeile[empfangs_pos] = byte_read;
			empfangs_pos++;

			// Stream-Out-of-Sync-Detection
			if (empfangs_pos > 190) {
				empfangs_pos = 0;
				msg_len = 0;
				return;
			}
		} else {
			// Kommando
			if (byte_read != 0x0A) {
				// LF ignorieren 
				neue_zeile[empfangs_pos] = byte_read;
				empfangs_pos = empfangs_pos + 1;
				if (empfangs_pos > 190)
					empfangs_pos = 190;	
			}
		}

		// Packets with a variable length pass this test twice: first at header length, then again
		// at the full length.
		if (empfangs_pos >= msg_len || (kenn_byte==2 && byte_read==0x0D)) {
			// Antwort komplett oder '\r' gefunden
			// Auswertung bzw. Weitergabe durchführen

			// Kennung erkennen
			switch (kenn_byte) {
			case 2:					
				// String-space-Kommando
				String str = new String(neue_zeile, 0, empfangs_pos);
				InsertLines(tcp_rcv_list, "\r\n"+str);
				strAuswertung(str);
				empfangs_pos = 0;
        msg_len = 0;
				break;
			case (byte)0x81:
        // Example: if the low nibble of byte 6 is 3, the first pass sets msg_len to 10, and the
        // packet completes three bytes later. A nibble of 0 completes at once.
        if (msg_len == 7+(neue_zeile[6]&0xF)) {
				  empfangs_pos = 0;
				  // CAN-error Daten
				  CANShowErrors(neue_zeile[1]);
				  int rtr;
				  int bytelen = neue_zeile[6] & 0xF;
				  // With bit 0x80 of byte 6 set, the message is reported with rtr 1 and no data
				  // bytes.
				  if ((neue_zeile[6]&0x80) == 0x80) {
					  rtr = 1;
					  bytelen = 0;
				  } else {
					  rtr = 0;
				  }
				  String str2 = "can_message "
						    + GetASCII(neue_zeile[2]) + GetASCII(neue_zeile[3])
						    + GetASCII(neue_zeile[4])	+ GetASCII(neue_zeile[5])
						    + " " + rtr + " " + bytelen;
				  // The 4-bit count can reach 15, but at most 8 data bytes are printed.
				  if (bytelen > 8)
					  bytelen = 8;
				  for (int jj = 0; jj < bytelen; jj++) {
					  str2 = str2 + " " +GetASCII(neue_zeile[7+jj]);
				  }
				  str2 = str2+"\r\n";
				  InsertLines(tcp_rcv_list, "!"+str2);
          strAuswertung(str2);
          msg_len = 0;
        } else {
          msg_len = 7+(neue_zeile[6]&0xF);
        }
				break;

			case (byte)0x83:
				// Same header as 0x81, followed by eight trailing bytes printed as two groups of
				// four hex pairs joined by a dot, so the full length is 15 plus the data count.
				if (msg_len == 15+(neue_zeile[6]&0xF)) {
					empfangs_pos = 0;
					// CAN-error Daten
					CANShowErrors(neue_zeile[1]);
					int rtr2;
					int bytelen2 = neue_zeile[6] & 0xF;
					if ((neue_zeile[6]&0x80) == 0x80) {
						rtr2 = 1;
						bytelen2 = 0;
					} else {
						rtr2 = 0;
					}
					String str3 = "can_message "
					+ GetASCII(neue_zeile[2]) + GetASCII(neue_zeile[3])
					+ GetASCII(neue_zeile[4]) + GetASCII(neue_zeile[5]) + " "
					+ rtr2 + " " + bytelen2;
					if (bytelen2 > 8)
						bytelen2 = 8;
					for (int jj = 0; jj < bytelen2; jj++) {
						str3 = str3 + " " + GetASCII(neue_zeile[7+jj]);
					}
					str3 = str3 + " ";
					long long_value = 0;
					for (int jj = 0; jj < 4; jj++) {
						long_value = long_value << 8;
						long_value = long_value | neue_zeile[7+bytelen2 + jj];
						str3 = str3 + GetASCII(neue_zeile[7+(neue_zeile[6]&0xF) + jj]);
					}
					str3 = str3 + ".";
					long_value = 0;
					for (int jj = 0; jj < 4; jj++) {
						long_value = long_value << 8;
						long_value = long_value | neue_zeile[11 + bytelen2 + jj];
						str3 = str3 + GetASCII(neue_zeile[11+(neue_zeile[6]&0xF) + jj]);
					}
					str3 = str3 + "\r\n";
					InsertLines(tcp_rcv_list, "!"+str3);
					strAuswertung(str3);
					msg_len = 0;
				} else {
					msg_len = 15+(neue_zeile[6]&0xF);
				}
				break;

			// A two-byte status packet; only the error flags in byte 1 are applied.
			case (byte)0x82:
				empfangs_pos = 0;
				CANShowErrors(neue_zeile[1]);
        msg_len = 0;
				break;
				
			case (byte)0x91:
				// Byte 1 gives a payload count from 0 to 255; the packet completes at 2 plus that
				// count and is shown nowhere.
				if (msg_len == 2+(neue_zeile[1]&0xFF)) {
          empfangs_pos = 0;
          msg_len = 0;
        } else {
          msg_len = 2+(neue_zeile[1]&0xFF);
        }
				break;
				
			default:
				empfangs_pos = 0;
				msg_len = 0;
				break;
			}

		}
	}

	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();
		if (command.equals("connect")) {
			neu_verbinden = true;
			connect();
		} else if (command.equals("clear")) {
			clear();
		} 
	}

	public void clear() {
		can_rcv_list.setText("");
		tcp_rcv_list.setText("");
		can_error_overrun = 0;
		can_error_buserror = 0;
		can_error_busoff = 0;
		can_error_receive_overflow = 0;
		can_error_transmit_overflow = 0;
		can_empfangen = 0;
	}

	/**
	 * When connected, this closes the connection. Otherwise it opens the socket if neu_verbinden
	 * is set, wraps its streams and starts both threads. A failed socket open only prints a
	 * message and leaves everything unchanged.
	 */
	public void connect() {
		if (connected) {
			disconnect();
			connectButton.setLabel("Connect");
			connected = false;
		} else {
			if (neu_verbinden) {
				try {
					socket = new Socket(serverAdresse, port);
				} catch (IOException e) {
					System.out.println("Server nicht bereit");
					return;
				}
			}
			try {
				in = new BufferedInputStream(socket.getInputStream());
				out = new PrintWriter(new BufferedWriter(
						new OutputStreamWriter(socket.getOutputStream())), true);
			} catch (IOException e) {
				System.out.println("Fehler beim Erzeugen der I/O-Streams");
			}
			// This is set before the threads start, because NetworkThread only loops while
			// connected is true.
			connected = true;
			connectButton.setLabel("Disconnect");
			status.setText("Connected to " + socket.getInetAddress() + " Port "
					+ socket.getPort() + " local Port "
					+ socket.getLocalPort());
			checkNetwork = new CheckNetwork(this);
			checkNetwork.start();
			networkThread = new NetworkThread(this);
			networkThread.start();
		}
	}

	/**
	 * Setting connected to false ends the reader loop, and closing the socket unblocks its pending
	 * read. The keep-alive thread is stopped directly.
	 */
	public void disconnect() {
		if (socket == null)
			return;
		try {
			socket.close();
		} catch (IOException e) {
		}
		connected = false;
		connectButton.setEnabled(true);
		connectButton.setLabel("Connect");
		status.setText("No connection");
		checkNetwork.stop();
	}

	/**
	 * Does nothing unless connected. The command goes out with a trailing CR plus println's line
	 * separator, and the auto-flushing writer sends it at once.
	 */
	public void sendCommand(String command) {
		if (connected) {
			out.println(command + "\r");
		}
	}

	/**
	 * On an unknown host the exception is swallowed and serverAdresse keeps its previous value.
	 */
	private void setAddr(String hostName) {
		try {
			serverAdresse = InetAddress.getByName(hostName);
		} catch (UnknownHostException e) {
		}
	}

	/**
	 * A line starting with "end" closes the connection. For a can_message line, the 12-character
	 * prefix "can_message " is cut, and the rest, up to and including the first CR, is appended to
	 * the CAN list. The extra CR added first guarantees that indexOf finds one.
	 */
	public void strAuswertung(String str) {
		boolean valid = true;
		try {
			if (str.startsWith("end")) {
				disconnect();
			} else if (str.startsWith("can_message")) {
				String str2 = str + "\r";
				int leftIndex = 12;
				int rightIndex = str2.indexOf("\r", leftIndex);
				String can_msg_str = str2.substring(leftIndex, rightIndex + 1);
				InsertLines(can_rcv_list, "\r\n"+can_msg_str);
			}
		} catch (StringIndexOutOfBoundsException e) {
			valid = false;
		}
	}

	static class CheckNetwork extends Thread {
		Network network; 
		
		public CheckNetwork (Network network) {
			this.network = network;
		}

		/**
		 * Writes a single CR to the socket every second. A failed write triggers disconnect, which
		 * also stops this thread.
		 */
		public void run() {
				OutputStream os = null;
				try { 
					os = network.socket.getOutputStream();
				} catch (IOException e) {
					System.out.println("* Fehler in CheckNetwork");
				}

					while(true) {
						try {
							sleep(1000);
						} catch (InterruptedException e) {
						}
						try { 
              os.write(0x0D);
						} catch (IOException e) {
							network.disconnect();
						}
					}
		}
	}

	static class NetworkThread extends Thread {
		private final Network outer;

		NetworkThread (Network outer) {
		this.outer = outer;}

		/**
		 * Reads one byte at a time and forwards each byte to ReadData. At end of stream it logs a
		 * line to the socket list and stops, and an IOException ends the thread silently.
		 */
		public void run() {
			byte[] byte_read = new byte[10];
			int ret_val = -1;
      
			try {

				while (outer.connected) {
					ret_val = outer.in.read(byte_read, 0, 1);
					if (ret_val == -1) {
						outer.InsertLines(outer.tcp_rcv_list, "ReadData exeption \r");
						break;
					}
					if (ret_val == 1) {
						outer.ReadData(byte_read[0]);
					}
				}
				
			} catch (IOException e) {
			}
		}
	}
}
