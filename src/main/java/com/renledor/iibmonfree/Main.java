/*
 * Turns IBM Integration Bus message flow statistics into Splunk events, or writes random sample
 * events when an input is in demo mode. Splunk calls getScheme to learn the input's arguments,
 * validateInput when an input is created, and streamEvents to run it. streamEvents builds an
 * MQTTSubscriber or a Generator for each input and runs it on the calling thread. In the
 * subscriber, the MQTT client's callback thread turns each JSON snapshot into an Event and queues
 * it in a shared synchronized list. The run thread drains that list to the EventWriter every 10
 * ms.
 */
package com.renledor.iibmonfree;

import com.jayway.jsonpath.JsonPath;
import com.splunk.modularinput.Argument;
import com.splunk.modularinput.Event;
import com.splunk.modularinput.EventWriter;
import com.splunk.modularinput.InputDefinition;
import com.splunk.modularinput.MalformedDataException;
import com.splunk.modularinput.Scheme;
import com.splunk.modularinput.Script;
import com.splunk.modularinput.SingleValueParameter;
import com.splunk.modularinput.ValidationDefinition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import javax.xml.stream.XMLStreamException;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.joda.time.DateTime;

public class Main extends Script {
	static final String NAME = "IIBMonFree";
	static final String DEMO = "DemoMode";
	static final String IIBHOST = "IIBhost";
	static final String IIBPORT =  "IIBport";
	static final String MQTTCLIENTID =  "MQTTClientId";

	public static void main(String[] args) {
	
		// Splunk takes the exit status as the verdict: non-zero refuses an input.
		System.exit(new Main().run(args));
	}

	@Override
	public Scheme getScheme() {
		Scheme scheme = new Scheme(NAME);
		scheme.setDescription("Monitors message flow stats from a running IIB");
		// External validation makes Splunk call validateInput. Not using a single instance means
		// Splunk starts a separate process for each input stanza.
		scheme.setUseExternalValidation(true);
		scheme.setUseSingleInstance(false);

		Argument demoArgument = new Argument(DEMO);
		demoArgument.setDataType(Argument.DataType.BOOLEAN);
		demoArgument.setDescription("Demo mode generates random input");
		// Only DemoMode is required on create, because host and port matter only for non-demo
		// inputs and validateInput checks them there.
		demoArgument.setRequiredOnCreate(true);
		scheme.addArgument(demoArgument);

		Argument hostArgument = new Argument(IIBHOST);
		hostArgument.setDataType(Argument.DataType.STRING);
		hostArgument.setDescription("IIB Integration Node host name/IP address");
		hostArgument.setRequiredOnCreate(false);
		scheme.addArgument(hostArgument);

		Argument portArgument = new Argument(IIBPORT);
		portArgument.setDataType(Argument.DataType.NUMBER);
		portArgument.setDescription("IIB Integration Node MQTT port");
		portArgument.setRequiredOnCreate(false);
		scheme.addArgument(portArgument);

		Argument clientIdArgument = new Argument(MQTTCLIENTID);
		clientIdArgument.setDataType(Argument.DataType.STRING);
		clientIdArgument.setDescription("Optional MQTT Client Id, name is used if omitted");
		clientIdArgument.setRequiredOnCreate(false);
		scheme.addArgument(clientIdArgument);

		return scheme;
	}

	@Override
	public void validateInput(ValidationDefinition definition) throws Exception {
		boolean demo = ((SingleValueParameter)definition.getParameters().get(DEMO)).getBoolean();
		if (!demo) {
			String host = null;
			if (null != definition.getParameters().get(IIBHOST)) {
				host = ((SingleValueParameter)definition.getParameters().get(IIBHOST)).getValue();
			}
			
			
			// A missing port keeps -1, so it fails the range check below just as an out-of-range
			// value does.
			int port = -1;
			if (null != definition.getParameters().get(IIBPORT)) {
			port = ((SingleValueParameter)definition.getParameters().get(IIBPORT)).getInt();
			}
			if ((null == host)||(host.length()==0)) throw new Exception("IIBhost parameter not set or is missing");
			// For example, 70000 or -1 is rejected, while 0 and 65535 pass.
			if ((port < 0)||(port > 65535))         throw new Exception("IIBport is not within the permissible range 0-65535");

		}
	}

	@Override
	public void streamEvents(InputDefinition inputs, EventWriter ew)
			throws MalformedDataException, XMLStreamException, IOException {
		ew.synchronizedLog(EventWriter.INFO,NAME+" starting streamEvents on thread " +
				Thread.currentThread().getName());

		for (String inputName : inputs.getInputs().keySet()) {
			boolean demo = ((SingleValueParameter)(inputs.getInputs().get(inputName))
					.get(DEMO)).getBoolean();
			if (!demo) {
				// Host and port are read with no null checks; they are the values validateInput
				// requires for non-demo inputs.
				String host = ((SingleValueParameter)(inputs.getInputs().get(inputName))
						.get(IIBHOST)).getValue();
				int    port = ((SingleValueParameter)(inputs.getInputs().get(inputName))
						.get(IIBPORT)).getInt();            

				// The input's stanza name becomes the MQTT client id unless MQTTClientId is given.
				String clientId = inputName;
				SingleValueParameter clientIdParameter = ((SingleValueParameter)(inputs.getInputs().get(inputName))
						.get(MQTTCLIENTID));
				if (null != clientIdParameter) clientId = clientIdParameter.getValue();

				// run executes on this thread and returns only if the first connect fails.
				// Generator.run returns only when interrupted, so the loop reaches the next input
				// only after one of those.
				new MQTTSubscriber(ew,inputName,host,port, clientId).run();
			} else {
				new Generator(ew,inputName).run();
			}
		}
	}

	class MQTTSubscriber implements Runnable, MqttCallback {
		private String host;
		private int port;
		private String clientId;
		private EventWriter ew;
		private String inputName;
		private MqttClient client = null;
		/**
		 * The + wildcard matches exactly one topic level and # matches all remaining levels; QoS 0
		 * asks for at-most-once delivery.
		 */
		private String[] topic = {"IBM/IntegrationBus/+/Statistics/JSON/SnapShot/#"};
		private int[] qos = {0};

		/**
		 * Each path's last segment becomes the field name. A name containing "Time" sets the event
		 * time instead of adding text to the data.
		 */
		private String[] fields = {
				"$.WMQIStatisticsAccounting.MessageFlow.BrokerLabel",
				"$.WMQIStatisticsAccounting.MessageFlow.ExecutionGroupName",
				"$.WMQIStatisticsAccounting.MessageFlow.ApplicationName",
				"$.WMQIStatisticsAccounting.MessageFlow.MessageFlowName",
				"$.WMQIStatisticsAccounting.MessageFlow.GMTEndTime",
				"$.WMQIStatisticsAccounting.MessageFlow.TotalInputMessages"
		};

		/**
		 * Shared by the MQTT callback thread, which adds events, and the run thread, which writes
		 * and removes them. Both lock on the list while they work on it.
		 */
		private List<Event> data = Collections.synchronizedList(new ArrayList<Event>());
		/**
		 * Records the distinct topics accepted so far, which messageArrived caps at five.
		 */
		private HashMap<String,Boolean> topicsSeen = new HashMap<String,Boolean>();

		public MQTTSubscriber(EventWriter ew, String inputName, String host, int port, String clientId) {
			this.host = host;
			this.port = port;
			this.clientId = clientId;
			this.ew = ew;
			this.inputName = inputName;
		}

		@Override
		public void run() {

			ew.synchronizedLog(EventWriter.INFO,NAME+" MQTTSubscriber " + inputName + " started, subscribing from "+
					host + ":" + Integer.toString(port) + " with clientId " + clientId +
					" on Thread " + Thread.currentThread().getName());

			// Subscription loop 
			try {
				client=new MqttClient("tcp://"+host+":"+port,clientId,null);
				if (client != null) {
					if (!client.isConnected()) connectAndSubscribe(); 
				}                    	

				// Polls the queue every 10 ms. Incoming messages arrive on the client's callback
				// thread, so this thread only drains.
				while (true) {   // Run for ever to ensure subscription persists
					flushData();
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						ew.synchronizedLog(EventWriter.WARN,NAME+" run, thread sleep interrupted "+ e.getMessage());
					}
				}
			} catch (MqttException e) {
				// A failure to create the client or to make the first connection ends run, which
				// returns control to streamEvents.
				ew.synchronizedLog(EventWriter.ERROR,NAME+" unable to connect to "+inputName+" error: "+e.getMessage());
			}            
		}

		private void connectAndSubscribe() throws MqttException {
			client.connect();
			ew.synchronizedLog(EventWriter.INFO,NAME+" Connected. Client Id: " + client.getClientId()+
					" on Thread " + Thread.currentThread().getName());
			// The callback is registered before subscribing, so messages that arrive as soon as
			// the subscription starts reach messageArrived. connectionLost reuses this method to
			// restore both.
			client.setCallback(this);
			client.subscribe(topic,qos); 
		}

		/**
		 * Each event is removed after it is written. The ConcurrentModificationException that
		 * removal during the for-each can raise is caught outside the lock, so the outer loop
		 * starts another pass over the remaining events. flushed becomes true only when a pass
		 * completes.
		 */
		void flushData() {
			boolean flushed = false;
			while (!flushed) {
				try {
					synchronized(data) {
						for (Event event : data) {
							try {
								ew.synchronizedWriteEvent(event);
							} catch (MalformedDataException e) {
								ew.synchronizedLog(EventWriter.ERROR,NAME+
										" MalformedDataException in writing event to input"+
										inputName+": " + e.toString());
							}
							data.remove(event);
						}
						flushed = true;
					}
				} catch (ConcurrentModificationException e) {

				}

			}
		}

		MqttClient getClient() { return client;}

		@Override
		public void connectionLost(Throwable cause) {
			// Tries to reconnect and resubscribe, waiting 5 seconds after each failed attempt, and
			// blocks the calling thread until the client reports it is connected.
			boolean connected = false;
			ew.synchronizedLog(EventWriter.INFO,NAME+" Connection Lost for "+inputName+".  Retrying...."+
					" on Thread " + Thread.currentThread().getName());
			while (!connected) {
				try {
					if (client != null) {
						connectAndSubscribe();
						if (client.isConnected()) {
							connected = true;
							ew.synchronizedLog(EventWriter.INFO,NAME+" Connection for " + inputName+
									" restored. Client Id: "+ client.getClientId());
						}
					}
				} catch (MqttException e) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
						// If the wait is interrupted, an open connection is closed and the loop
						// then goes on retrying.
						if (client!=null)
							if (client.isConnected()) {
								try {
									client.disconnect();
								} catch (MqttException e2) {
									ew.synchronizedLog(EventWriter.INFO,NAME+" Connection for "+inputName+
											" retry exception. " + e2.getMessage());
								}
							}
					}
				}                                
			}

		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken tok) {
			// This class never publishes, so this callback only logs.
			ew.synchronizedLog(EventWriter.WARN,NAME+" deliveryComplete " + tok.toString()+
					" on topic "+topic+" on Thread " + Thread.currentThread().getName());

		}

		@Override
		public void messageArrived(String topic, MqttMessage message) throws Exception {
			ew.synchronizedLog(EventWriter.INFO,NAME+" messageArrived for "+inputName+ " on topic "+topic+
					" on Thread " + Thread.currentThread().getName());

			// For example, once five distinct topics have been accepted, messages on those five
			// are still processed, but a message on a sixth new topic is logged and dropped.
			if ((topicsSeen.size()>=5)&&!(topicsSeen.containsKey(topic))) {
				ew.synchronizedLog(EventWriter.INFO,NAME+" Message ignored as list is full");
			} else {
				if (!topicsSeen.containsKey(topic)) topicsSeen.put(topic, Boolean.TRUE);

				try {
					Event event = new Event();
					event.setStanza(inputName);
					event.setIndex(NAME+"X");
					StringBuilder datasb = new StringBuilder("");

					// The message text is parsed as JSON once per field path.
					String msg = message.toString();
					for (String lbl : fields) {
						String field = lbl;
						// "$.WMQIStatisticsAccounting.MessageFlow.BrokerLabel" yields the field
						// name "BrokerLabel".
						int pos = lbl.lastIndexOf('.');
						if (pos > -1) field = lbl.substring(pos+1);
						String value = JsonPath.read(msg, lbl).toString(); 
						if (field.contains("Time")) {
							// The GMTEndTime value is parsed as a date-time string and becomes the
							// event's timestamp.
							event.setTime(new DateTime(value).toDate());
						}
						else {
							// Builds text such as "BrokerLabel=N ExecutionGroupName=E
							// ApplicationName=A MessageFlowName=F TotalInputMessages=12 ", with a
							// trailing space.
							datasb.append(field);
							datasb.append("=");
							datasb.append(value);
							datasb.append(" ");
						}
					}

					event.setData(datasb.toString());
					// Locks the list so the add waits while flushData is in the middle of a pass.
					synchronized(data) {
						data.add(event);
					}
				} catch (Exception e1) {
					// A missing path, a null value or an unparseable time ends up here: the
					// message is logged and no event is queued.
					ew.synchronizedLog(EventWriter.ERROR, NAME+" Exception in message Arrived " + e1);
				}
			}
		}
	}

	class Generator {
		EventWriter ew;
		String inputName;

		public Generator(EventWriter ew, String inputName) {
			this.ew = ew;
			this.inputName = inputName;
		}

		public void run() {
			ew.synchronizedLog(EventWriter.INFO,NAME+" generator " + inputName + " started, generating random data");

			Random randomGenerator = new Random();
			while (true) {
				Date date = new Date();
				StringTokenizer st = new StringTokenizer(inputName,"/");
				String testName = "";
				while (st.hasMoreTokens()) testName = st.nextToken();

				String data =  
						"BrokerLabel=IIBNODE_"+testName+
						" ExecutionGroupName="+testName+
						"_default";

				Event event = new Event();
				event.setStanza(inputName);
				event.setData(data+" MessageFlowName="+testName+
						"_FLOW1 ApplicationName="+testName+
						"_App1 TotalInputMessages="+
						(50L+Math.round(randomGenerator.nextDouble() * 200)));
				event.setTime(date);
				event.setIndex(NAME+"X");
				try {
					ew.synchronizedWriteEvent(event);
				} catch (MalformedDataException e) {
					ew.synchronizedLog(EventWriter.ERROR,
							"MalformedDataException in writing event to input"+
									inputName+": " + e.toString());
				}

				Event event2 = new Event();
				event2.setStanza(inputName);
				event2.setData(data+" MessageFlowName="+testName+
						"_FLOW2 ApplicationName="+testName+
						"_App2 TotalInputMessages="+
						(50L+Math.round(randomGenerator.nextDouble() * 200)));

				// Both events share one timestamp, so each cycle reports two flows of the same
				// node at the same moment.
				event2.setTime(date);
				event2.setIndex(NAME+"X");
				try {
					ew.synchronizedWriteEvent(event2);
				} catch (MalformedDataException e) {
					ew.synchronizedLog(EventWriter.ERROR,
							"MalformedDataException in writing event to input"+
									inputName+": " + e.toString());
				}

				try {
					// Writes a new pair every 20 seconds. An interrupt during the sleep is the
					// only way out of the loop.
					Thread.sleep(20000);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}
}
