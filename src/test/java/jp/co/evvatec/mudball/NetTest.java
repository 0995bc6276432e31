/*
 * Runs AppLib's HTTP calls against a local GameServer that listens on the server_url port and
 * serves files from a new temporary folder. Each test starts a request, waits until it has ended,
 * then checks the status, the raw bytes or values from the parsed XML reply.
 */
package jp.co.evvatec.mudball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import gameserver.GameServer;

public class NetTest extends AppTestCase {
	private GameServer server;
	private File root;

	@Before
	public void startServer() throws Exception {
		root = Files.createTempDirectory("server").toFile();
		// The port is taken from server_url, so requests from the activity reach this server.
		server = new GameServer(Uri.parse(activity.getString(R.string.server_url)).getPort(), root);
	}

	@After
	public void stopServer() {
		// Stopped after every test, since each test starts its own server on the same port.
		server.stop();
	}

	// Polls as the engine does, until the request has ended
	static void waitForHttpEnd() throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppLib.isHttpEnd();
			}
		});
	}

	@Test
	public void getIdHandsOutANewId() throws Exception {
		AppLib.startHttpGetID();
		waitForHttpEnd();
		assertEquals(200, AppLib.getResponseCode());
		AppLib.parseXmlFromRecvData();
		String first = AppLib.getXmlValueFromRecvData("id");
		AppLib.startHttpGetID();
		waitForHttpEnd();
		AppLib.parseXmlFromRecvData();
		// Each getid request hands out the previous id plus one.
		assertEquals(Integer.parseInt(first) + 1, Integer.parseInt(AppLib.getXmlValueFromRecvData("id")));
	}

	@Test
	public void kpiPostsItsFields() throws Exception {
		// The & inside the log value must survive form encoding and come back whole.
		AppLib.startHttpKpi("stage clear&1", "s1", 1, "k");
		waitForHttpEnd();
		AppLib.parseXmlFromRecvData();
		assertEquals("stage clear&1", AppLib.getXmlValueFromRecvData("log"));
		assertEquals("s1", AppLib.getXmlValueFromRecvData("svr"));
		assertEquals("1", AppLib.getXmlValueFromRecvData("session"));
		assertEquals("k", AppLib.getXmlValueFromRecvData("kbn"));
	}

	@Test
	public void downloadReceivesTheFile() throws Exception {
		// The data includes a zero byte, which shows the body is copied as raw bytes, not as text.
		byte[] data = {1, 2, 3, 0, 5};
		Files.write(new File(root, "stage.dat").toPath(), data);
		AppLib.startHttpDownload("stage.dat");
		waitForHttpEnd();
		assertEquals(5, AppLib.getRecvDataSize());
		assertArrayEquals(data, AppLib.getRecvData());
	}

	@Test
	public void missingPathIs404WithNothingParsed() throws Exception {
		// A missing file gives 404 and an empty body, and after parsing every tag reads "".
		AppLib.startHttpBoot("boot/missing.xml");
		waitForHttpEnd();
		assertEquals(404, AppLib.getResponseCode());
		assertEquals(0, AppLib.getRecvDataSize());
		AppLib.parseXmlFromRecvData();
		assertEquals("", AppLib.getXmlValueFromRecvData("status"));
	}
}
