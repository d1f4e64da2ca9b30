/*
 * Runs one device command on a background thread. It first fills the shared DeviceCommand's type,
 * header, URL, payload and trigger, taking them from the per-command columns of the static
 * commandTable when column 13 holds a type and from the device's deviceInfo row otherwise. Tokens
 * are then resolved and a cycling payload may be advanced. The payload is split into segments that
 * run in order, each being an expression, a delay or drop, or data sent by the transport named in
 * device.type. Connection flags, socket arrays, ResponseBuffer and lastRunMillis are static state
 * shared with other threads and classes.
 */
package command;

import static com.ixveren.myav.MyAV.commandTable;
import static com.ixveren.myav.MyAV.deviceInfo;
import static com.ixveren.myav.MyAV.firstMatch;
import static com.ixveren.myav.MyAV.irMode;
import static com.ixveren.myav.MyAV.lastRunMillis;
import static com.ixveren.myav.MyAV.portLists;
import static com.ixveren.myav.MyAV.sockets;

import android.content.Context;
import android.view.View;

import androidx.activity.ComponentActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.websocket.WebSocketConnector;
import app.websocket.WsConnector;
import encoding.PayloadEncoder;
import expression.ExpressionEvaluator;
import http.HttpGetAsync;
import http.HttpPostAsync;
import http.HttpRequester;
import mdns.MdnsSender;
import okhttp3.Response;
import playstation.PsUdpSender;
import reply.ResponseBuffer;
import tls.TlsSocketSender;

public class CommandThread extends Thread {

	/**
	 * Only stores the arguments; a null override means run() falls back to the table values, and
	 * headerOverride and urlOverride are read only when the command has its own type in
	 * commandTable column 13.
	 */
	public CommandThread(DeviceCommand device, int deviceIndex, int commandIndex,
	              String headerOverride, String urlOverride, String payloadOverride,
	              ComponentActivity activity, Context context, View view) {
		this.device = device;
		this.deviceIndex = deviceIndex;
		this.commandIndex = commandIndex;
		this.headerOverride = headerOverride;
		this.urlOverride = urlOverride;
		this.payloadOverride = payloadOverride;
		this.activity = activity;
		this.context = context;
		this.view = view;
	}
	
    /**
     * run() overwrites type, header, url, payload and trigger on this object, and later segments
     * see any change an earlier segment made, such as an IR type switch.
     */
    final DeviceCommand device;
	final int deviceIndex;
	final int commandIndex;
	final String headerOverride;
	final String urlOverride;
	final String payloadOverride;
	final ComponentActivity activity;
	final Context context;
	final View view;

	@Override
	public void run() {

		// 999 stands for no port; only devices below index 25 read column 42, and 999 is above the
		// 400 limit checked by the override <connectport> branch, which therefore returns.
		int port = 999;
		if (deviceIndex < 25)
		{
			String portText = deviceInfo[deviceIndex][42];
			if (portText!=null) port = Integer.parseInt(portText);
		}

		InetAddress deviceIP = null;
		try {
			// On failure deviceIP stays null; it is passed only to the UDP senders.
			deviceIP = InetAddress.getByName(deviceInfo[deviceIndex][3]);
		} catch (UnknownHostException e2) {e2.printStackTrace();}

		boolean overrideExists = false;
		String overrideCodeType = null;
		// An index of 999 or more has no commandTable entry, so the device default type in column
		// 55 is used.
		if (commandIndex<999) {overrideCodeType = commandTable[deviceIndex][13][commandIndex];}
		if (overrideCodeType!=null)
		{
			overrideExists = true;
			device.type = overrideCodeType;
		}
		else {device.type = deviceInfo[deviceIndex][55];}

		int connectNum = 0;

		if (overrideExists == true)
		{
			if (headerOverride!=null) {device.header = headerOverride;} //override could be a macro like NOHEADERS
			else {device.header = commandTable[deviceIndex][10][commandIndex];}
			device.url = commandTable[deviceIndex][14][commandIndex]; //url might get overridden below
			if (urlOverride!=null) {device.url = urlOverride;}

			if (device.url.contains("<connect"))
			{
				if (device.url.contains("<connected>") && device.type.startsWith("TCP"))
				{
					// "<connected>-n" takes the text after the first hyphen as a connection
					// number; socket slots are laid out as deviceIndex + n*20, so device 3 with
					// n=2 reads slot 43, and the URL becomes that socket's port.
					connectNum = Integer.parseInt(device.url.split("-")[1]);
					if (sockets[deviceIndex+(connectNum*20)]!=null)
						device.url = sockets[deviceIndex+(connectNum*20)].getPort()+"";
				}

				if (device.url.contains("<connectport>"))
				{
					if (port>400) return;
					// "<connectport>-k" picks entry k of the comma list stored under this port,
					// e.g. list "80,8080,9000" with k=1 gives "8080"; an out-of-range k leaves the
					// URL unchanged.
					int connectPort = Integer.parseInt(device.url.split("-")[1]);
					String p = portLists.get(port);
					if (p == null) return;
					String[] portList = p.split(",");
					if (portList.length>connectPort)
					{
						device.url = portList[connectPort];
						if (device.url==null) return;
					}
				}
			}
			if (payloadOverride!=null) {device.payload = payloadOverride;}
			else {device.payload = commandTable[deviceIndex][0][commandIndex];}
		}
		else //override does not exist
		{										
			device.url = deviceInfo[deviceIndex][4]; 								
			if (device.url!=null && device.url.contains("<connectport>"))
			{
				// Same "-k" lookup as the override branch, but without the port or length checks.
				int connectPort = Integer.parseInt(device.url.split("-")[1]);

				if (portLists.get(port) == null) return;
				String[] portList = portLists.get(port).split(",");

				device.url = portList[connectPort];
			}

			device.header = deviceInfo[deviceIndex][16];		
			if (payloadOverride!=null) {device.payload = payloadOverride;}							
			else {device.payload = commandTable[deviceIndex][0][commandIndex];}
		}

		// With no commandTable entry the trigger keeps whatever an earlier run left on the shared
		// object.
		if (commandIndex<999){device.trigger = commandTable[deviceIndex][2][commandIndex];}

		if (device.header!=null)
		{
			device.header = device.header.replace("%@NOREPEAT", "");
			// Header and URL are resolved once here with flags false,true; payload segments are
			// resolved later, one by one, with false,false.
			device.header = new TokenResolver().resolve(activity, context, deviceIndex, port, commandIndex, device.header,false,true, connectNum);
		}
		if (device.url!=null)
			device.url = new TokenResolver().resolve(activity, context, deviceIndex, port, commandIndex, device.url,false,true, connectNum);

		// This marker payload ends the run without sending anything.
		if (device.payload!=null && device.payload.equals("ANDROIDKEYBOARD")) {return;}

		// A payload holding "%@"-separated choices sends one choice per run, and column 9
		// remembers the last one sent. For "ON%@OFF%@STANDBY", a stored "OFF" gives "STANDBY" and
		// a stored "STANDBY" wraps to "ON". If the stored value matches no choice, the payload is
		// left whole.
		if (deviceIndex < 99) {if (commandIndex < 999) {		//cycling commands below
			String lastChoice = commandTable[deviceIndex][9][commandIndex];
			if (device.payload.contains("%@"))
			{ 				
				String[] choices = device.payload.split("%@");
				if (lastChoice==null || lastChoice.length()==0)
				{
					device.payload = choices[0]; //no last choice means start at beginning
					commandTable[deviceIndex][9][commandIndex] = device.payload;
				}
				else
				{
					int nextIndex = 0;
					for (int m=0; m<choices.length; m++)
					{
						if (choices[m].equals(lastChoice))
						{
							if (m== choices.length-1) {nextIndex = 0;} //end of list, return to beginning
							else {nextIndex = m+1;}
							device.payload = choices[nextIndex];
							commandTable[deviceIndex][9][commandIndex] = device.payload;
						}
					} 
				}

				if (device.payload.contains("${"))
				{
					// The lookarounds capture the text between "${" and "}$"; the whole marker is
					// removed from the payload and the current time is stored in lastRunMillis.
					final String regex = "((?<=\\$\\{).*(?=\\}\\$))";
					String valueToCheck = firstMatch(regex, device.payload);
					device.payload = device.payload.replace("${"+ valueToCheck +"}$","");
					lastRunMillis = new Date().getTime();
				}

			}
		}}



		// Segments separated by ",@" run in sequence, e.g. "A,@<delay>500,@B" sends A, waits half
		// a second, then sends B.
		String[] payloadSegments = device.payload.split(",@");

		for (int s=0; s<payloadSegments.length; s++)
		{
			// Device-level commands wrap each segment in the device prefix from column 5 and the
			// suffix from column 6.
			if (!overrideExists) {payloadSegments[s]=deviceInfo[deviceIndex][5] + payloadSegments[s] + deviceInfo[deviceIndex][6];}

			String payloadSegment = payloadSegments[s];

			// An expression segment is not sent. Its result replaces "<answer>" in every segment,
			// so later segments can carry it. "¿¿" uses evaluateText on the rest of the text,
			// while a single "¿" passes the whole segment to evaluate. A null result ends the
			// whole run.
			if (payloadSegment.startsWith("¿"))
			{
				String response = null;
				if (payloadSegment.startsWith("¿¿"))
				{
					String evaluate = payloadSegment.replace("¿¿", "");
					ExpressionEvaluator evaluator = new ExpressionEvaluator();
					response = evaluator.evaluateText(evaluate, deviceIndex);
				}
				else
				{
					ExpressionEvaluator evaluator = new ExpressionEvaluator();
					response = evaluator.evaluate(activity, context, payloadSegment, deviceIndex);
				}

				if (response==null) return;
				for (int s2=0; s2<payloadSegments.length; s2++)
				{payloadSegments[s2] = payloadSegments[s2].replace("<answer>", response);}
			}
			else if (payloadSegment.contains("<delay>") || payloadSegment.contains("DROPCONNECTION"))
			{

				if (payloadSegment.contains("<delay>"))
				{
					// The number after "<delay>" is in milliseconds; this segment only waits or
					// drops the connection and sends no data.
					long delayMillis = Integer.parseInt(payloadSegment.split("<delay>")[1]);
					try {Thread.sleep(delayMillis);} catch (InterruptedException e3) {e3.printStackTrace();}
				}

				if (payloadSegment.contains("DROPCONNECTION"))
				{
					new ConnectionDropper().drop(activity, context, deviceIndex, commandIndex, device.type);
				}
			}
			else
			{


				byte[] hexForm = null;
				// Tokens are expanded before the "Hx" check so hex text may contain tokens;
				// without the prefix hexForm stays null and each transport converts the text
				// itself.
				payloadSegment = new TokenResolver().resolve(activity, context, deviceIndex, port, commandIndex, payloadSegment, false, false, connectNum); //resolve other tokens before decoding to hex
				if (payloadSegment!=null && payloadSegment.startsWith("Hx"))
				{
					hexForm = device.decodeHex(payloadSegment);
				}
				String delayLength = null;
				// Column 5 holds a per-command delay in milliseconds, used only for "?TRIGGER"
				// commands.
				if (commandIndex < 999) {delayLength = commandTable[deviceIndex][5][commandIndex];}
				long delayMillis=0;
				if (delayLength!=null) delayMillis = Integer.parseInt(delayLength);

				if (device.trigger!=null && device.trigger.startsWith("?TRIGGER"))
				{
					if (device.url!=null && device.url.startsWith("<token"))
					{
						// Polls every 250 ms, re-resolving the URL until it no longer starts with
						// "<token" or ResponseBuffer.state becomes 1.
						while (device.url!=null && device.url.startsWith("<token") &&
								(ResponseBuffer.state != 1))
						{
							try {Thread.sleep(250);} catch (InterruptedException e1) {e1.printStackTrace();}
							device.url = new TokenResolver().resolve(activity, context, deviceIndex, port, commandIndex, device.url, false, false, connectNum);
						}
					}
					if (delayMillis>0) {try {Thread.sleep(delayMillis);} catch (InterruptedException e1) {e1.printStackTrace();}}
				}

				if (payloadSegment != null)
				{
					// This type change stays on the shared object for the following segments too.
					if (payloadSegment.startsWith("IR--")) {device.type = "IR";}
				}

				if (payloadSegment!=null)
				{
					if (payloadSegment.contains("<wol>"))
					{
						// A "<wol>" segment goes only to WolSender with column 31 and then skips
						// to the next segment.
						WolSender.send(activity, context, deviceInfo[deviceIndex][31], 7, null, port);
						continue;
					}
				}


				if (device.type!=null && device.type.startsWith("WS"))
				{
					boolean wss = false;
					if (device.type!=null && device.type.startsWith("WSS")) {wss = true;}
					int wsNum = deviceIndex;
					if (device.type.contains("-")) {wsNum = deviceIndex+ Integer.parseInt(device.type.split("-")[1])*20;}
					if (!wss && WsConnector.connectedFlags!=null)
					{
						// Null flags are set to false because the Boolean comparisons below unbox
						// them and would throw on null.
						if (WsConnector.connectedFlags[wsNum]==null) {WsConnector.connectedFlags[wsNum] = false;}
					}
					String wsPayload = payloadSegment;

					if (payloadSegment.contains("~~~~"))
					{
						String[] split = payloadSegment.split("~~~~");
						wsNum += 20;
						device.url = split[0];
						wsPayload = split[1];
					}
					if (!wss)
					{
						if (WsConnector.connectedFlags[wsNum]==null) {WsConnector.connectedFlags[wsNum]=false;}
					}
					else //wss
					{
						if (WebSocketConnector.openFlags[wsNum]==null) {WebSocketConnector.openFlags[wsNum]=false;}
					}

					if (device.url!=null && device.url.contains("<socketurl>"))
					{
						// Column 52 fills "<socketurl>". Without it the URL keeps the token, which
						// blocks the connect attempt below.
						String address = deviceInfo[deviceIndex][52]; 
						if (address!=null) device.url = device.url.replace("<socketurl>", address);
						else if (wss==false) {WsConnector.connectedFlags[wsNum] = false;}
					}

					boolean connected = false;
					if (wss==false && WsConnector.connectedFlags[wsNum]==true) {connected=true;}
					if (wss==true && WebSocketConnector.openFlags[wsNum]==true) {connected=true;}

					// Connects only when no link is open. The flag is read again right after the
					// connector is built, and if it is still false this segment is not sent.
					if (!connected && device.url!=null && !device.url.contains("<socketurl>"))
					{

						if (device.url.contains("<authcookie>"))
						{
							String cookie = deviceInfo[deviceIndex][38];
							if (cookie!=null)
								device.url = device.url.replace("<authcookie>", cookie);
						}

						if (device.url.contains("<controlip"))
						{
							if (device.url.contains("<controlip+"))
							{
								// if we need to calculate an IP address correctly
								// from the format <controlip+n> where n means add 1,2,3 etc
								// to the last octet of the existing controlip

								int numToAdd = Integer.parseInt(device.url.split("\\+")[1].substring(0,1));
								String oldIP = deviceInfo[deviceIndex][3];
								int dotPos = oldIP.lastIndexOf(".");
								String frontIP = deviceInfo[deviceIndex][3].substring(0,dotPos+1);
								int backIP = Integer.parseInt(deviceInfo[deviceIndex][3].substring(dotPos+1,deviceInfo[deviceIndex][3].length()));
								int finalBackIP = backIP + numToAdd;
								device.url = device.url.replace("<controlip+"+numToAdd+">", frontIP + finalBackIP);
							}
							else
							{
								device.url = device.url.replace("<controlip>", deviceInfo[deviceIndex][3]);
							}
						}

						if (!wss) new WsConnector(activity, context, device.url, deviceIndex, deviceInfo[deviceIndex][10], wsNum);
						else
						{
							List<String> wssHeaderList = null;
							// WSS headers come from the "%@"-separated header string; a null
							// header or "NOHEADERS" gives a null list.
							if (device.header!=null && !device.header.equals("NOHEADERS"))
							{
								wssHeaderList = new ArrayList<String>();
								String[] wssHeaderListArray = device.header.split("%@");
								for (String wssHeader : wssHeaderListArray){wssHeaderList.add(wssHeader);}
							}
							new WebSocketConnector (activity, context, device.url, deviceIndex, "", wsNum, wssHeaderList);
							System.out.println("LG===WSS==ConnectWssSocket.wssConnected[wsNum]="+WebSocketConnector.openFlags[wsNum]+" wsnum="+wsNum);
						}
						if (wss == false && WsConnector.connectedFlags[wsNum]) connected = true;
						else if (wss==true && WebSocketConnector.openFlags[wsNum]) connected = true; else connected=false;
					}


					if (connected)
					{
						String finalPayload;
						// Both paths encode with the column 1 setting; the "RAW:" path first
						// removes every "RAW:" from the payload.
						if (wsPayload.startsWith("RAW:")) {finalPayload = PayloadEncoder.encode(wsPayload.replace("RAW:", ""), deviceInfo[deviceIndex][1]);}
						else {finalPayload = PayloadEncoder.encode(wsPayload, deviceInfo[deviceIndex][1]);}

						if ((finalPayload!=null) && (finalPayload.contains("<authcookie>")))
						{
							String cookie = deviceInfo[deviceIndex][38];
							if (cookie!=null)
								finalPayload = finalPayload.replace("<authcookie>", cookie);
						}


						if (finalPayload!=null)
						{
							if (wss==false && WsConnector.sessions!=null && WsConnector.sessions [wsNum]!=null)
								WsConnector.sessions[wsNum].sendText(finalPayload);
							else if (wss == true && WebSocketConnector.webSockets!=null && WebSocketConnector.webSockets[wsNum]!=null)
								WebSocketConnector.webSockets[wsNum].send(finalPayload);
						}
					}
				}

				// In irMode 2 the "--"-separated IR fields are shown on the UI thread rather than
				// sent from here.
				if (device.type!=null && device.type.equals("IR") && irMode==2)
				{
					String[] irData = payloadSegment.split("--");
					activity.runOnUiThread(new ShowIrRunnable(this, irData));
				}

				if (device.type!=null && device.type.startsWith("OKHTTP"))
				{
					// The HTTP method is the part after the first hyphen, e.g. "OKHTTP-POST".
					String[] typeArray =  device.type.split("-");
					String method = typeArray[1];
					Response response = null; 
					boolean giveReply = true;
					Map<String, List<String>> headers = null;
					if (device.header!=null)
					{
						if (device.header.contains("NOREPLY")) {giveReply = false;}
						// Headers are "%@"-separated "name,@value" pairs keyed by their position,
						// so "Accept,@json%@NOREPLY" gives key "0" mapped to [Accept, json] and
						// turns replies off. Unlike the HTTP branch, a single pair without "%@" is
						// also parsed.
						if (device.header.contains("%@") || device.header.contains(",@"))
						{
							headers = new HashMap<String, List<String>>();
							String[] headerArray = device.header.split("%@");
							for (int h=0; h<headerArray.length; h++)
							{
								String[] headerPair = headerArray[h].split(",@");
								if (headerPair[0]!=null)
								{
									if (headerPair[0].equals("NOREPLY"))
									{
										giveReply = false; //consumed
									}										
									else
									{
										List<String> header = new ArrayList<String>();
										header.add(headerPair[0]);
										header.add(headerPair[1]);
										headers.put(h+"", header);
									}									
								}								
							}
						}
					}
					if (method.equals("GET"))
					{	
						String urlToUse = device.url;
						// A payload override longer than five characters is itself the GET URL.
						if (payloadOverride!=null && payloadOverride.length()>5)	{urlToUse = payloadSegment;}
						response = new HttpRequester().request(urlToUse, headers, null, null, 
								null, null, "GET");
					}
					if (method.equals("POST"))
					{
						response = new HttpRequester().request(device.url, headers, null, null, 
								null, payloadSegment, "POST");
					}
					// The blocking response body is appended to this device's ResponseBuffer;
					// index 999 has no buffer.
					if (giveReply && response!=null)
					{
						try
						{
							String responseString = response.body().string();
							if (responseString!=null && deviceIndex != 999 && ResponseBuffer.buffers[deviceIndex] != null)
								ResponseBuffer.buffers[deviceIndex].append(responseString);
						} catch (IOException e1) 
						{e1.printStackTrace();
						}
					}
				}

				if (device.type!=null && device.type.startsWith("HTTP"))
				{
					String[] typeArray =  device.type.split("-");
					String method = typeArray[1];
					boolean giveReply = true;
					Map<String, List<String>> headers = null;
					if (device.header!=null)
					{
						if (device.header.contains("NOREPLY")) {giveReply = false;}
						// Here headers are built only when "%@" is present, so one header pair
						// alone is not parsed.
						if (device.header.contains("%@"))
						{
							headers = new HashMap<String, List<String>>();
							String[] headerArray = device.header.split("%@");
							for (int h=0; h<headerArray.length; h++)
							{
								String[] headerPair = headerArray[h].split(",@");
								if (headerPair[0]!=null)
								{
									if (headerPair[0].equals("NOREPLY"))
									{
										giveReply = false; 
									}										
									else
									{
										List<String> header = new ArrayList<String>();
										header.add(headerPair[0]);
										header.add(headerPair[1]);
										headers.put(h+"", header);
									}									
								}								
							}
						}
					}

					if (method.equals("GET"))
					{	
						String urlToUse = device.url;
						// Any non-null payload override replaces the GET URL, with no length
						// check.
						if (payloadOverride!=null) 	{urlToUse = payloadSegment;}
						new HttpGetAsync().send(urlToUse, deviceIndex, headers, 1000, giveReply);
					}
					if (method.equals("POST"))
					{
						// Without "Hx" data the POST body is the text's bytes in the platform
						// default charset.
						if (hexForm==null && payloadSegment!=null) hexForm = payloadSegment.getBytes();
						new HttpPostAsync().send(device.url, hexForm, deviceIndex, headers, 1500, giveReply);
					}
				}

				if (device.type!=null && device.type.startsWith("UDP"))
				{
					if (deviceInfo[deviceIndex][0]!=null && deviceInfo[deviceIndex][0].equals("MICROSOFT"))
					{
						// On the first segment, once XboxDiscovery.stopRequested is set, break
						// ends the whole segment loop and not just this send.
						if (hexForm.length>2 && XboxDiscovery.stopRequested == true && s == 0)
						{
							System.out.println("xbox=== breaking out of while loop");
							break;
						}
						new XboxDiscovery().send(activity, context, hexForm, commandIndex, deviceIndex, deviceIP, s);
					}
					else if (device.type.equals("UDP-PS"))
					{							
						new PsUdpSender().send(activity, context, hexForm, deviceIndex, deviceIP);
					}
					else
					{
						new UdpSender().send(activity, context, payloadSegment, hexForm, device.url, device.type, commandIndex, deviceIndex, deviceIP);
					}										
				}


				if (device.type!=null && device.type.startsWith("TCP"))
				{
					if (device.type!=null && device.type.startsWith("TCPSSL"))
					{						
						if (hexForm==null) hexForm = payloadSegment.getBytes();
						// For TLS the URL must be a bare port number; the host comes from column
						// 3.
						new TlsSocketSender().send(activity, context, device.type, hexForm, deviceIndex, deviceInfo[deviceIndex][3], Integer.parseInt(device.url), false);
					}
					else
					{
						// A "-n" type suffix replaces connectNum from here on, including later
						// segments.
						if (device.type.contains("-")) {connectNum = Integer.parseInt(device.type.split("-")[1]);}

						if (hexForm!=null) {new TcpSender().send(activity, context, hexForm, device.url, deviceIndex, connectNum);}
						else
						{
							if (payloadSegment!=null)
							{try {hexForm = payloadSegment.getBytes("ISO-8859-1");} catch (UnsupportedEncodingException e) {e.printStackTrace();}}

							if (hexForm!=null) {new TcpSender().send(activity, context, hexForm, device.url, deviceIndex, connectNum);}
						}

					}
				}

				if (device.type!=null && device.type.equals("MDNS"))
				{new MdnsSender().send(null, hexForm, false);}
			}
		}

	}
}
