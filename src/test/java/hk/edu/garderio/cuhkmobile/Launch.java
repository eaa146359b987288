package hk.edu.garderio.cuhkmobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric the way a user does (the launcher activity, storage mounted),
 * lets splash open main, then runs the steps given in -Dsteps and prints each screen. Not part of
 * the test suite; README shows how to run it. Steps, separated by ";":
 * click ID | item LIST N | type BOX TEXT (then enter) | back | start ACTIVITY (a screen no button opens) | answer N (dialog button -1/-2/-3 or row) |
 * wait MS | online | offline | show. The app reaches the web through the stand-in server (stubs/), serving
 * -Dcontent (default stubs/content).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void run() throws Exception {
		stubs.StandInServer server = stubs.StandInServer.start(java.nio.file.Paths.get(System.getProperty("content", "stubs/content")), 0);
		stubs.StandInServer.useAsProxy(server.port());
		AppDriver.setOnline(!"offline".equals(System.getProperty("network")));
		AppDriver d = new AppDriver().launch().idle(1500);
		System.out.println(d.screen());
		for (String step : System.getProperty("steps", "").split(";")) {
			String[] w = step.trim().split(" ", 3);
			switch (w[0]) {
			case "click": d.click(w[1]); break;
			case "item": d.item(w[1], Integer.parseInt(w[2])); break;
			case "type": d.type(w[1], w.length > 2 ? w[2] : ""); break;
			case "back": d.back(); break;
			case "start": d.start(new android.content.Intent().setClassName(AppDriver.app(), "hk.edu.garderio.cuhkmobile." + w[1])); break;
			case "answer": d.answer(Integer.parseInt(w[1])); break;
			case "wait": d.idle(Long.parseLong(w[1])); break;
			case "online": AppDriver.setOnline(true); break;
			case "offline": AppDriver.setOnline(false); break;
			case "show": break;
			case "": continue;
			default: throw new IllegalArgumentException("unknown step " + step);
			}
			d.idle(1000);
			System.out.println("> " + step.trim() + "\n" + d.screen());
		}
		server.stop();
	}
}
