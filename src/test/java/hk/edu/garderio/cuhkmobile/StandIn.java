package hk.edu.garderio.cuhkmobile;

import java.nio.file.Path;

import org.junit.rules.TemporaryFolder;

/** A test's own content folder, served by the stand-in server (stubs/) as the JVM's web proxy until the test ends. */
public class StandIn extends TemporaryFolder {
	private stubs.StandInServer server;

	public Path content() {
		return getRoot().toPath();
	}

	public void serve() throws Exception {
		server = stubs.StandInServer.start(content(), 0);
		stubs.StandInServer.useAsProxy(server.port());
	}

	@Override
	protected void after() {
		try {
			if (server != null)
				server.stop();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			super.after();
		}
	}
}
