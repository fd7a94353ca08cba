/*
 * Tests the modular input end to end, the way Splunk runs it. Each Run feeds XML to Main.run on a
 * daemon thread and captures stdout and stderr in StringWriters, which the tests then poll with
 * await. Live tests start an embedded Moquette broker on a free port and block on the subscribed
 * semaphore until the input has subscribed. Only then do they publish snapshots with a Paho client
 * and check the events written. The port must be chosen before startBroker, and stopBroker shuts
 * the broker after every test.
 */
package com.renledor.iibmonfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.splunk.modularinput.EventWriter;

import io.moquette.broker.Server;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;

/** Drives the input as Splunk does: arguments, XML on stdin, events on stdout and logs on stderr. */
public class MainTest {
	/**
	 * Topic prefix for node NODE1 and group EG1, matching the snapshot body; tests append a flow
	 * name, so Flow1 to Flow6 are distinct topics.
	 */
	static final String TOPIC = "IBM/IntegrationBus/NODE1/Statistics/JSON/SnapShot/EG1/messageflows/";

	/** One run of the input: what it writes to stdout and stderr, and the status that run returned. */
	static class Run {
		final StringWriter out = new StringWriter();
		final StringWriter err = new StringWriter();
		/**
		 * Stays -1 until run returns, which a stream never does; volatile because the input thread
		 * writes it and the test thread reads it.
		 */
		volatile int status = -1;

		Run(String xml, String... args) throws Exception {
			EventWriter ew = new EventWriter(out, err);
			ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
			// A stream never returns, so the input runs on a daemon thread and the test polls its output.
			Thread thread = new Thread(() -> status = new Main().run(args, ew, in));
			thread.setDaemon(true);
			thread.start();
			// Only argument runs such as --scheme or --validate-arguments are joined, for up to 10
			// seconds, so status is final before the test reads it; streams are left running and
			// polled.
			if (args.length > 0) thread.join(10000);
		}

		int events() {
			// Counts occurrences of "<event ": the -1 limit keeps trailing empty pieces, so two
			// events split into 3 pieces and give 2.
			return out.toString().split("<event ", -1).length - 1;
		}
	}

	private Server broker;
	private int port;
	/** Released each time the broker takes a subscription, so a test publishes only once it is in place. */
	private final Semaphore subscribed = new Semaphore(0);

	@After
	public void stopBroker() {
		if (broker != null) broker.stopServer();
	}

	static String param(String name, Object value) {
		// Takes Object so ports and flags can be passed as ints and concatenated through toString.
		return "<param name=\"" + name + "\">" + value + "</param>";
	}

	static String items(String params) {
		// Validation XML: one item named input1 holding the given params.
		return "<items><server_host>localhost</server_host><item name=\"input1\">" + params + "</item></items>";
	}

	static Run stream(String stanza, String params) throws Exception {
		// Streaming XML: a configuration with one stanza, whose name reappears as the stanza
		// attribute of each event.
		return new Run("<input><server_host>localhost</server_host><configuration><stanza name=\"" + stanza + "\">"
				+ params + "</stanza></configuration></input>");
	}

	static void await(StringWriter writer, String text) throws InterruptedException {
		// Polls up to 300 times at 50 ms, about 15 seconds, then fails with the writer's full text
		// in the message.
		for (int i = 0; i < 300 && !writer.toString().contains(text); i++) Thread.sleep(50);
		assertTrue("expected " + text + " in:\n" + writer, writer.toString().contains(text));
	}

	/** Starts the MQTT broker that stands in for the IIB node's, on 127.0.0.1 and the port that the test holds. */
	void startBroker() throws Exception {
		Properties props = new Properties();
		props.setProperty("host", "127.0.0.1");
		props.setProperty("port", Integer.toString(port));
		props.setProperty("allow_anonymous", "true");
		props.setProperty("persistence_enabled", "false");
		broker = new Server();
		broker.startServer(props);
		// Each subscription on this broker releases one permit; a restarted broker gets a new
		// handler that releases the same semaphore.
		broker.addInterceptHandler(new AbstractInterceptHandler() {
			@Override
			public String getID() {
				return "test";
			}

			@Override
			public void onSubscribe(InterceptSubscribeMessage message) {
				subscribed.release();
			}

			@Override
			public void onSessionLoopError(Throwable error) {
			}
		});
	}

	/** Starts a broker on a free port and a live input, with the given extra parameters, subscribed to it. */
	Run live(String stanza, String extraParams) throws Exception {
		// Binding port 0 gets a free port from the OS; the socket is closed so the broker can bind
		// that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		startBroker();
		Run run = stream(stanza, param(Main.DEMO, 0) + param(Main.IIBHOST, "127.0.0.1") + param(Main.IIBPORT, port)
				+ extraParams);
		// Publishes use QoS 0 without retain, so a message sent before the subscription exists
		// would be dropped; hence this wait of up to 15 seconds.
		assertTrue("no subscription", subscribed.tryAcquire(15, TimeUnit.SECONDS));
		return run;
	}

	/** A statistics snapshot as an IIB node publishes it; a null total leaves TotalInputMessages out. */
	static String snapshot(String flow, Integer total) {
		// GMTEndTime 2026-12-17T20:00:20Z is 1797537620 epoch seconds, the <time> the live test
		// expects, so events are stamped with the end time.
		return "{\"WMQIStatisticsAccounting\":{\"RecordType\":\"SnapShot\",\"MessageFlow\":{"
				+ "\"BrokerLabel\":\"NODE1\",\"ExecutionGroupName\":\"EG1\",\"ApplicationName\":\"App1\","
				+ "\"MessageFlowName\":\"" + flow + "\",\"GMTStartTime\":\"2026-12-17T20:00:00.000+00:00\","
				+ "\"GMTEndTime\":\"2026-12-17T20:00:20.000+00:00\""
				+ (total == null ? "" : ",\"TotalInputMessages\":" + total) + "}}}";
	}

	void publish(String topic, String payload) throws Exception {
		// Connects, publishes and disconnects on each call under the fixed id "publisher", so
		// calls must not overlap.
		MqttClient publisher = new MqttClient("tcp://127.0.0.1:" + port, "publisher", new MemoryPersistence());
		publisher.connect();
		publisher.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 0, false);
		publisher.disconnect();
		publisher.close();
	}

	@Test
	public void schemePrintsTheArguments() throws Exception {
		Run run = new Run("", "--scheme");
		assertEquals(0, run.status);
		for (String arg : new String[] {"DemoMode", "IIBhost", "IIBport", "MQTTClientId"}) {
			assertTrue(run.out.toString().contains("<arg name=\"" + arg + "\">"));
		}
		assertTrue(run.out.toString().contains("<use_external_validation>true</use_external_validation>"));
	}

	@Test
	public void validationAcceptsDemoAndValidLiveInputsAndRefusesBadPorts() throws Exception {
		Run demo = new Run(items(param(Main.DEMO, 1)), "--validate-arguments");
		assertEquals(0, demo.status);
		// A valid demo input is accepted silently: status 0 and nothing on stdout.
		assertEquals("", demo.out.toString());
		String host = param(Main.DEMO, 0) + param(Main.IIBHOST, "127.0.0.1");
		Run valid = new Run(items(host + param(Main.IIBPORT, 65535)), "--validate-arguments");
		assertEquals(0, valid.status);
		// 70000 lies above 65535, so validation returns 1 and writes the range message to stdout.
		Run badPort = new Run(items(host + param(Main.IIBPORT, 70000)), "--validate-arguments");
		assertEquals(1, badPort.status);
		assertTrue(badPort.out.toString().contains("<message>IIBport is not within the permissible range 0-65535"));
		Run noPort = new Run(items(host), "--validate-arguments");
		assertEquals(1, noPort.status);
	}

	@Test
	public void mainExitsNonZeroForARefusedInput() throws Exception {
		// A separate JVM is used so the process exit code from main can be checked, which run's
		// return value alone does not show.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Main.class.getName(), "--validate-arguments").start();
		String refused = items(param(Main.DEMO, 0) + param(Main.IIBPORT, 1883));
		process.getOutputStream().write(refused.getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().close();
		// Reading all of stdout before waitFor keeps the child from blocking on a full pipe.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(1, process.waitFor());
		assertTrue(out.contains("<message>IIBhost parameter not set or is missing</message>"));
	}

	@Test
	public void demoStreamWritesTwoFlowsAtOnce() throws Exception {
		Run run = stream("iibmonfree://test/demo1", param(Main.DEMO, 1));
		// The demo writes both flows at once, so waiting for FLOW2 means exactly two events should
		// be present.
		await(run.out, "_FLOW2");
		String out = run.out.toString();
		assertEquals(2, run.events());
		assertTrue(out.contains("<index>IIBMonFreeX</index>"));
		assertTrue(out.contains("<data>BrokerLabel=IIBNODE_demo1 ExecutionGroupName=demo1_default "
				+ "MessageFlowName=demo1_FLOW1 ApplicationName=demo1_App1 TotalInputMessages="));
		assertTrue(out.contains("MessageFlowName=demo1_FLOW2 ApplicationName=demo1_App2"));
	}

	@Test
	public void liveStreamWritesAnEventPerSnapshot() throws Exception {
		Run run = live("iibmonfree://live1", param(Main.MQTTCLIENTID, "splunk1"));
		// The MQTTClientId parameter is the id reported in the connect log.
		assertTrue(run.err.toString().contains("Connected. Client Id: splunk1"));
		publish(TOPIC + "Flow1", snapshot("Flow1", 42));
		await(run.out, "</event>");
		String out = run.out.toString();
		assertTrue(out.contains("<event stanza=\"iibmonfree://live1\""));
		assertTrue(out.contains("<time>1797537620.000</time>"));
		assertTrue(out.contains("<data>BrokerLabel=NODE1 ExecutionGroupName=EG1 ApplicationName=App1 "
				+ "MessageFlowName=Flow1 TotalInputMessages=42 </data>"));
	}

	@Test
	public void liveStreamReconnectsWhenTheBrokerRestarts() throws Exception {
		Run run = live("iibmonfree://live2", "");
		// With no MQTTClientId, the stanza name serves as the client id.
		assertTrue(run.err.toString().contains("Client Id: iibmonfree://live2"));
		broker.stopServer();
		// The broker restarts on the same port, so the input can reconnect to the address it
		// already holds.
		startBroker();
		// Waits for "restored" on stderr so the resubscription is in place before publishing.
		await(run.err, "restored");
		publish(TOPIC + "Flow1", snapshot("Flow1", 7));
		await(run.out, "TotalInputMessages=7 ");
	}

	@Test
	public void snapshotLackingAFieldGivesNoEvent() throws Exception {
		Run run = live("iibmonfree://live3", "");
		// Without TotalInputMessages this snapshot should produce no event; the complete one
		// follows on the same topic as a marker.
		publish(TOPIC + "Flow1", snapshot("Incomplete", null));
		publish(TOPIC + "Flow1", snapshot("Complete", 1));
		await(run.out, "MessageFlowName=Complete");
		assertFalse(run.out.toString().contains("Incomplete"));
		assertEquals(1, run.events());
	}

	@Test
	public void atMostFiveTopicsAreTaken() throws Exception {
		Run run = live("iibmonfree://live4", "");
		// Six distinct topics are published; only the first five are expected to be taken, so
		// Flow6 never appears.
		for (int i = 1; i <= 6; i++) publish(TOPIC + "Flow" + i, snapshot("Flow" + i, i));
		// A repeat on Flow1, an already taken topic, still yields an event, giving five plus one,
		// six events.
		publish(TOPIC + "Flow1", snapshot("Again", 1));
		await(run.out, "MessageFlowName=Again");
		assertFalse(run.out.toString().contains("Flow6"));
		assertEquals(6, run.events());
	}
}
