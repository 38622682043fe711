/*
 * Starts a local HTTP server on a free port and points DebugMsgSender's static address at it. It
 * then sends an ACRA report and checks the request path and the decoded form body. The server
 * answers 200 only for paths ending in .jsp. Pointing the address elsewhere therefore gets a 500,
 * and doPostHttp must report false. The original address is restored in finally, so other tests
 * see it unchanged.
 */
package com.melrenia.nearbig.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melrenia.nearbig.conf.ServerInfo;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ACRA hands a crash report to DebugMsgSender, which posts it to the report address. */
@RunWith(RobolectricTestRunner.class)
public class DebugMsgSenderTest {

	@Test
	public void crashReportIsPostedToTheReportAddress() throws Exception {
		final String[] got = new String[2];
		// Port 0 lets the system pick a free port, read back later through getAddress.
		HttpServer hs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		hs.createContext("/", x -> {
			got[0] = x.getRequestURI().getPath();
			got[1] = URLDecoder.decode(new String(x.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8");
			// A length of -1 sends the status with no body.
			x.sendResponseHeaders(got[0].endsWith(".jsp") ? 200 : 500, -1);
			x.close();
		});
		hs.start();
		String url = DebugMsgSender._svrHttpURL;	// the setting points it at this machine's web port
		assertEquals("http://127.0.0.1:" + ServerInfo.WEB_PORT + "/moim_admin/clientRealLog.jsp", url);
		String base = "http://127.0.0.1:" + hs.getAddress().getPort() + "/moim_admin/clientRealLog";
		try {
			// _svrHttpURL is shared static state, which is why the original value is kept in url
			// and put back at the end.
			DebugMsgSender._svrHttpURL = base + ".jsp";
			CrashReportData report = new CrashReportData();
			report.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: boom");
			new DebugMsgSender(RuntimeEnvironment.getApplication()).send(report);
			assertEquals("/moim_admin/clientRealLog.jsp", got[0]);
			assertEquals("shphone=ACRA&msg={STACK_TRACE=java.lang.IllegalStateException: boom}", got[1]);

			DebugMsgSender._svrHttpURL = base;	// the server answers 500 here
			// Without the .jsp ending the handler answers 500, so the post must return false.
			assertFalse(DebugMsgSender.doPostHttp("0101", "x"));
		} finally {
			DebugMsgSender._svrHttpURL = url;
			hs.stop(0);
		}
	}
}
