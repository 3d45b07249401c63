/*
 * Reads the server port from the "port" applet parameter, defaulting to 4444. Lays out two header
 * labels on a fixed 500x500 orange applet. Passes the applet, the code base host and the port to
 * Network, which adds the connection controls and connects at once. destroy closes that connection
 * when the applet is torn down.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

public class CAN2WebVisu extends Applet implements ActionListener {
    Network network;
    Label text = new Label("Applet for CAN2Web Professional (c) Example Electronics 27.06.2006");
    Label portLabel;
    String portString;
    int port;
    int x_left = 20;

    public void actionPerformed(ActionEvent e) {
    }

    public void destroy() {
        network.disconnect();
    }

    public void init() {

        // get the parameters
        portString = getParameter("port");
        if (portString != null) {
            // A non-numeric parameter makes parseInt throw here, so init stops before anything is
            // laid out.
            port = Integer.parseInt(portString);
        } else {
            port = 4444;
        }
        
        URL codeBase = getCodeBase();
        
        // The server is the same host the applet was loaded from.
        String hostName =  codeBase.getHost();
        
        // With no layout manager, every component, including the ones Network adds, is placed by
        // explicit setBounds pixel coordinates.
        setLayout(null);
        setSize(500, 500);
        setBackground(Color.orange);

        text.setBounds(x_left, 10, 400, 20);
        Font font = new Font("Arial", Font.BOLD, 12);
        text.setFont(font);
        add(text);

        portLabel = new Label("Parameter: port = " +
                port + "  (connect to server port)");
        portLabel.setBounds(x_left, 30, 400, 20);
        add(portLabel);


        validate();

        network = new Network(this, hostName, port);
        
        Label back = new Label("");
        back.setBounds(0, 0, 500, 500);
        add(back);

    }
}
