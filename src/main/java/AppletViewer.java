/*
 * Stand-in for the browser's Java plug-in, which no longer runs anywhere: it plays
 * the host's part for the applet CAN2WebVisu and no more. It hands the applet its
 * code base (the CAN2Web device's web page) and its applet parameters, calls init()
 * and start(), and stop() and destroy() when the window closes.
 *
 * Aufruf: java -cp target/classes AppletViewer [URL] [name=value ...]
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AppletViewer implements AppletStub {
	URL codeBase;
	Map<String, String> parameters = new HashMap<>();
	boolean active = false;

	public AppletViewer(String... args) throws MalformedURLException {
		codeBase = new URL("http://localhost/");
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq < 0) {
				codeBase = new URL(arg);
			} else {
				parameters.put(arg.substring(0, eq), arg.substring(eq + 1));
			}
		}
	}

	public static void main(String[] args) throws MalformedURLException {
		AppletViewer viewer = new AppletViewer(args);
		CAN2WebVisu applet = new CAN2WebVisu();
		applet.setStub(viewer);
		Frame frame = new Frame("CAN2WebVisu");
		frame.add(applet);
		applet.init();
		applet.start();
		viewer.active = true;
		frame.pack();
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				viewer.active = false;
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		frame.setVisible(true);
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public boolean isActive() {
		return active;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
