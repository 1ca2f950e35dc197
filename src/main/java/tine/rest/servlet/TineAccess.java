/*
 * Serves a REST interface to the control system over GET and POST: the path
 * /context/server/device/property selects what to list or read, and the query string selects
 * history, alarms, commands, pings, size, format and output style. The request content type, or a
 * content= parameter, chooses plain text, HTML-escaped text, JSON via Gson or pretty-printed XML
 * via JDOM. Missing path parts turn the request into a listing of contexts, servers, devices or
 * properties from TineDao; a full address yields one TineResult taken from the list TineDao
 * returns. doGet is synchronized, so requests to this servlet run one at a time against the shared
 * TineDao.
 */
package tine.rest.servlet;

import com.google.gson.Gson;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkFactory;
import de.pellerio.tine.dataUtils.TDataTime;
import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.startup.TInitializerFactory;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import tine.rest.dao.TineContext;
import tine.rest.dao.TineDao;
import tine.rest.dao.TineDevice;
import tine.rest.dao.TineProperty;
import tine.rest.dao.TineResult;
import tine.rest.dao.TineServer;
import tine.rest.util.HWPing;

@WebServlet(description = "Access Control System Elements", urlPatterns = { "/TineAccess", "/*" })
public class TineAccess extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final String TINE_REST_VERSION = "1.0.8";

	private TineDao tineDao = null;
	// Fetched once at construction; context listings without a server use this copy, so contexts
	// added later are not shown.
	private List<TineContext> ctxLst = null;

	// Sets the link factory's user type to REST before any request runs.
	public TineAccess() {
		this.tineDao = new TineDao();
		TLinkFactory.getInstance().setUserType("REST");
		this.ctxLst = this.tineDao.getAllContexts();
	}

	// Returns the value unchanged unless HTML output is requested; otherwise & < > " and ' are
	// replaced by entities, so a<b becomes a&lt;b.
	private String asText(String value, boolean html) {
		if (!html || value == null) {
			return value;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// Null, empty and whitespace-only strings count as missing, so a path segment of spaces
	// behaves as absent.
	private boolean hasContent(String value) {
		if ((value == null) || (value.trim().length() == 0)) {
			return false;
		}
		return true;
	}

	protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String contextPath = request.getContextPath();
		String querystring = request.getQueryString();
		boolean isJson = false;
		boolean isJsonObjects = false;
		boolean isXml = false;
		boolean isHtml = false;
		// The path after the context path is URL-decoded before splitting, so an encoded slash
		// splits like a plain one.
		String pathInfo = request.getRequestURI().substring(contextPath.length());
		pathInfo = URLDecoder.decode(pathInfo, "UTF-8");
		// Without a request content type the response is plain text; otherwise the response
		// repeats the request's type, and its media type, with any parameters after ';' ignored,
		// selects JSON, XML or HTML output.
		String ct = request.getContentType();
		if (ct == null) {
			ct = "text/plain";
		}
		response.setContentType(ct);
		response.addHeader("Access-Control-Allow-Origin", "*"); // open the REST api to be public
		String mediaType = ct.split(";", 2)[0].trim();
		if (mediaType.equalsIgnoreCase("application/json")) {
			isJson = true;
		} else if (mediaType.equalsIgnoreCase("application/xml")) {
			isXml = true;
		} else if (mediaType.equalsIgnoreCase("text/html")) {
			isHtml = true;
		}
		// /C/S/D/P splits into five parts with an empty first one; the cases fall through, so a
		// deeper part also sets the shallower ones, e.g. /C/S gives three parts, srv=S and ctx=C.
		// split drops trailing empty parts, and more than four segments set nothing.
		String[] parts = pathInfo.split("/");
		String ctx = null;
		String srv = null;
		String dev = null;
		String prp = null;
		switch (parts.length) {
		case 5:
			prp = parts[4];
		case 4:
			dev = parts[3];
		case 3:
			srv = parts[2];
		case 2:
			ctx = parts[1];
		case 1:
		case 0:
		default:
			break;
		}
		ServletOutputStream out = response.getOutputStream();
		if (querystring != null) {
			String qr = querystring.toLowerCase();
			// stats lists every link TineDao holds with its listening state, then the factory's
			// listener status lines, and ends the request.
			if (qr.equalsIgnoreCase("stats")) {
				TLink tiah[] = TineDao.getLinks();
				if (tiah == null) {
					out.println("no active links");
					return;
				}
				out.println("[current link table]");
				for (TLink tia : tiah) {
					String lkname = tia.getFullDeviceNameAndProperty();
					boolean lstn = tia.isListening();
					out.println(asText(lkname + " (active : " + lstn + ")", isHtml));
				}
				out.println("\n[current listener table]");
				String[] lst = TLinkFactory.getListenerItemStatusArray();
				for (String lstname : lst) {
					out.println(asText(lstname, isHtml));
				}
				return;
			}
			String[] query = querystring.split("&");
			int size = 0;
			int index = 0;
			int sample = 0;
			int severity = 0;
			String format = null;
			String input = null;
			String access = null;
			long trend = 0;
			double tm = 0;
			double tmstart = 0;
			int snapshot = 0;
			int isAlarm = 0;
			boolean verbose = false;
			boolean debug = false;
			int isCommand = 0;
			int pingNet = 0;
			int pingServer = 0;
			int pingHost = 0;
			String pingHostName = null;
			int pingTimeout = 1000;
			String arraySeparator = null;
			String recordSeparator = null;
			// Each parameter is decoded and matched in lower case; format, input and the
			// separators are cut from the decoded text so they keep their case. A number that
			// fails to parse leaves the default.
			for (int i = 0; i < query.length; i++) {
				String param = URLDecoder.decode(query[i], "UTF-8");
				qr = param.toLowerCase();
				// timeout skips the remaining checks; ping= does not, but no later prefix can
				// match it.
				if (qr.startsWith("timeout=")) {
					try {
						pingTimeout = Integer.parseInt(qr.substring(8));
					} catch (Exception e) {
					}
					continue;
				} else if (qr.startsWith("ping=")) {
					String hostParam = qr.substring(5);
					// all and server set flags; any other value is taken as a host name.
					if (hostParam.equals("all")) {
						pingNet = 1;
					} else if (hostParam.equals("server")) {
						pingServer = 1;
					} else {
						pingHost = 1;
						pingHostName = hostParam;
					}
				}
				if (qr.startsWith("trend=")) {
					String tstr = qr.substring(6);
					// snapshot selects the snapshot read below; any other text is converted by
					// THistory into a depth in seconds.
					if (tstr.equalsIgnoreCase("snapshot")) {
						snapshot = 1;
					} else
						trend = THistory.getDepthInSeconds(tstr);
				} else if (qr.startsWith("trendstart=")) {
					String start = qr.substring(11);
					tmstart = TDataTime.getDataTimeStamp(start);
				} else if (qr.startsWith("time=")) {
					String time = qr.substring(5);
					tm = TDataTime.getDataTimeStamp(time);
				} else if (qr.startsWith("trendstop=")) {
					String stop = qr.substring(10);
					tm = TDataTime.getDataTimeStamp(stop);
				} else if (qr.startsWith("index=")) {
					try {
						index = Integer.parseInt(qr.substring(6));
					} catch (Exception e) {
					}
				} else if (qr.startsWith("sample=")) {
					try {
						sample = Integer.parseInt(qr.substring(7));
					} catch (Exception e) {
					}
				} else if (qr.startsWith("severity=")) {
					try {
						severity = Integer.parseInt(qr.substring(9));
					} catch (Exception e) {
					}
					isAlarm = 1;
				} else if (qr.startsWith("verbose=")) {
					try {
						verbose = Boolean.parseBoolean(qr.substring(8));
					} catch (Exception e) {
					}
					isAlarm = 1;
				} else if (qr.startsWith("debug=")) {
					try {
						debug = Boolean.parseBoolean(qr.substring(6));
					} catch (Exception e) {
					}
					this.tineDao.setDebug(debug);
				} else if (qr.startsWith("size=")) {
					try {
						size = Integer.parseInt(qr.substring(5));
					} catch (Exception e) {
					}
				} else if (qr.startsWith("format=")) {
					format = param.substring(7);
				} else if (qr.startsWith("input=")) {
					input = param.substring(6);
				} else if (qr.startsWith("access=")) {
					access = qr.substring(7);
				} else if (qr.startsWith("array_separator=")) {
					arraySeparator = param.substring(16);
				} else if (qr.startsWith("field_separator=")) {
					recordSeparator = param.substring(16);
				} else if (qr.startsWith("content=")) {
					String contentType = qr.substring(8);
					if (contentType.equalsIgnoreCase("JSON")) {
						response.setContentType("application/json");
						isJson = true;
					} else if (contentType.equalsIgnoreCase("JSONOBJECTS")) {
						response.setContentType("application/json");
						isJson = true;
						isJsonObjects = true;
					} else if (contentType.equalsIgnoreCase("XML")) {
						response.setContentType("application/xml");
						isXml = true;
					} else if (contentType.equalsIgnoreCase("HTML")) {
						response.setContentType("text/html");
						isHtml = true;
					}
				}
			}
			List<TineContext> ctxl;
			List<TineServer> srvl;
			List<TineDevice> devl;
			List<TineProperty> propl;
			// A host ping is answered before the path is used, as JSON of the HWPing object after
			// checkActive.
			if (pingHost != 0) {
				response.setContentType("application/json");
				HWPing ping = new HWPing(pingHostName, pingTimeout);
				ping.checkActive();
				out.println(new Gson().toJson(ping));
				return;
			}
			// The first missing part decides the listing level. With no context, a server part, as
			// in //SRV which leaves ctx empty, asks TineDao for that server's contexts; otherwise
			// the cached list is used, and a null list ends the response empty.
			if (!(hasContent(ctx))) { /* no context given: list all contexts */
				ctxl = null;
				if (hasContent(srv)) {
					System.out.println("search for contexts with server " + srv);
					ctxl = this.tineDao.getAllContexts(srv);
				} else {
					ctxl = this.ctxLst;
				}
				if (ctxl == null) {
					return;
				}
				Iterator<TineContext> it = ctxl.iterator();
				// XML nests names under result/contexts/name, JSON serializes the context objects,
				// and text or HTML prints one name per line.
				if (isXml == true) {
					Element resEl = new Element("result");
					Document doc = new Document(resEl);
					Element ctxEl = new Element("contexts");
					doc.getRootElement().addContent(ctxEl);
					while (it.hasNext()) {
						TineContext ctx0 = it.next();
						String name = ctx0.getName();
						Element el = new Element("name").setText(name);
						ctxEl.addContent(el);
					}
					XMLOutputter xmloutputter = new XMLOutputter();
					xmloutputter.setFormat(Format.getPrettyFormat());
					xmloutputter.output(doc, out);
					return;
				} else if (isJson == true) {
					String json = new Gson().toJson(ctxl);
					out.println(json);
					return;
				}
				while (it.hasNext()) {
					TineContext ctx0 = it.next();
					out.println(asText(ctx0.getName(), isHtml));
				}
				return;
			} else if (!(hasContent(srv))) { /* if no srv is provided, list all servers in contex */
				srvl = this.tineDao.getAllServers(ctx);
				Iterator<TineServer> it = srvl.iterator();
				if (isXml == true) {
					Element resEl = new Element("result");
					Document doc = new Document(resEl);
					Element ctxEl = new Element("context");
					ctxEl.setText(ctx);
					resEl.addContent(ctxEl);

					Element srvEl = new Element("servers");
					doc.getRootElement().addContent(srvEl);
					while (it.hasNext()) {
						TineServer srv0 = it.next();
						String name = srv0.getName();
						Element el = new Element("name").setText(name);
						srvEl.addContent(el);
					}
					XMLOutputter xmloutputter = new XMLOutputter();
					xmloutputter.setFormat(Format.getPrettyFormat());
					xmloutputter.output(doc, out);
					return;
				} else if (isJson == true) {
					String json = new Gson().toJson(srvl);
					out.println(json);
					return;
				}
				while (it.hasNext()) {
					TineServer srv0 = it.next();
					out.println(asText(srv0.getName(), isHtml));
				}
				return;
			} else if (!(hasContent(dev))) {
				devl = this.tineDao.getAllDevices(ctx, srv, prp);
				Iterator<TineDevice> it = devl.iterator();
				if (isXml == true) {
					Element resEl = new Element("result");
					Document doc = new Document(resEl);

					Element ctxEl = new Element("context");
					ctxEl.setText(ctx);
					resEl.addContent(ctxEl);

					Element srvEl = new Element("server");
					srvEl.setText(srv);
					resEl.addContent(srvEl);

					if (prp != null) {
						Element prpEl = new Element("property");
						prpEl.setText(prp);
						resEl.addContent(prpEl);
					}

					Element devEl = new Element("devices");
					doc.getRootElement().addContent(devEl);
					while (it.hasNext()) {
						TineDevice dev0 = it.next();
						String name = dev0.getName();
						Element el = new Element("name").setText(name);
						devEl.addContent(el);
					}
					XMLOutputter xmloutputter = new XMLOutputter();
					xmloutputter.setFormat(Format.getPrettyFormat());
					xmloutputter.output(doc, out);
					return;
				} else if (isJson == true) {
					String json = new Gson().toJson(devl);
					out.println(json);
					return;
				}
				while (it.hasNext()) {
					TineDevice dev0 = it.next();
					out.println(asText(dev0.getName(), isHtml));
				}
				return;
			} else if (!(hasContent(prp))) {
				propl = this.tineDao.getAllProperties(ctx, srv, dev);
				Iterator<TineProperty> it = propl.iterator();
				if (isXml == true) {
					Element resEl = new Element("result");
					Document doc = new Document(resEl);

					Element ctxEl = new Element("context");
					ctxEl.setText(ctx);
					resEl.addContent(ctxEl);

					Element srvEl = new Element("server");
					srvEl.setText(srv);
					resEl.addContent(srvEl);

					if (dev != null) {
						Element devEl = new Element("device");
						devEl.setText(dev);
						resEl.addContent(devEl);
					}

					Element propEl = new Element("properties");
					doc.getRootElement().addContent(propEl);
					while (it.hasNext()) {
						TineProperty prp0 = it.next();
						String name = prp0.getName();
						Element el = new Element("name").setText(name);
						propEl.addContent(el);
					}
					XMLOutputter xmloutputter = new XMLOutputter();
					xmloutputter.setFormat(Format.getPrettyFormat());
					xmloutputter.output(doc, out);
					return;
				} else if (isJson == true) {
					String json = new Gson().toJson(propl);
					out.println(json);
					return;
				}
				while (it.hasNext()) {
					TineProperty prp0 = it.next();
					out.println(asText(prp0.getName(), isHtml));
				}
				return;
			}
			/* from here we have ctx, srv, dev and prp --> these are not null */
			if (dev.toLowerCase().startsWith("_device_")) {
				dev = "#" + Integer.parseInt(dev.substring(8));
			} else if (dev.toLowerCase().startsWith("_index_")) {
				dev = "#" + Integer.parseInt(dev.substring(7));
			}
			// The property names ALARMS and COMMANDS, in any case, switch to alarm and command
			// queries.
			if (prp.equalsIgnoreCase("ALARMS")) {
				isAlarm = 1;
			}
			if (prp.equalsIgnoreCase("COMMANDS")) {
				isCommand = 1;
			}
			List<TineResult> olist = null;
			// Only the first set flag picks the query, in the order ping all, snapshot, alarms,
			// commands, history, current read.
			if (pingNet != 0) {
				olist = this.tineDao.getPingAllResult(ctx, pingTimeout, isJsonObjects);
			} else if (snapshot != 0) {
				// The snapshot time defaults to now when neither time nor trendstop was given.
				if (tm == 0) {
					tm = TDataTime.nowInSeconds();
				}
				olist = this.tineDao.getResult(ctx, srv, dev, prp, tm, size, arraySeparator, isJsonObjects);
			} else if (isAlarm != 0) {
				if (tm == 0) {
					tm = TDataTime.nowInSeconds();
				}
				// Without trendstart the alarm window reaches trend seconds back from the end, 24
				// hours by default, clamped to between 30 minutes and 3 days; a one-week trend
				// gives tm minus 259200, and 60 seconds widens to tm minus 1800. An explicit
				// trendstart is not clamped.
				if (tmstart == 0) {
					if (trend == 0) {
						trend = 60 * 60 * 24L;
					}
					tmstart = tm - trend;
					if ((tm - tmstart) > (3 * 24 * 60 * 60.0D)) {
						tmstart = tm - (3 * 24 * 60 * 60.0D);
					}
					if ((tm - tmstart) < (30.0D * 60.0D)) {
						tmstart = tm - (30.0D * 60.0D);
					}
				}
				olist = this.tineDao.getResult(ctx, srv, dev, tmstart, tm, severity, verbose);
			} else if (isCommand != 0) {
				// The command list size defaults to 100.
				if (size == 0) {
					size = 100;
				}
				olist = this.tineDao.getResult(ctx, srv, size);
			} else if ((tm > 0) || (trend > 0) || (tmstart > 0)) {
				if (tm == 0) {
					tm = TDataTime.nowInSeconds();
				}
				if (tmstart == 0) {
					if (trend == 0) {
						trend = 60 * 60 * 24L;
					}
					tmstart = tm - trend;
				}
				if (size <= 0) {
					size = 1000;
				}
				olist = this.tineDao.getResult(ctx, srv, dev, prp, tmstart, tm, index, sample, size, arraySeparator, recordSeparator, isJsonObjects);
			} else {
				olist = this.tineDao.getResult(ctx, srv, dev, prp, size, format, input, access, arraySeparator, recordSeparator, isJsonObjects);
			}
			// A null list is replaced by TineDao's default result.
			if (olist == null) {
				olist = this.tineDao.getResult();
			}
			// Only the first result is written, and the list is emptied afterwards.
			TineResult tr = (TineResult) olist.get(0);
			olist.clear();
			if (debug) {
				System.out.println("result: " + tr.toString());
			}
			// XML writes the address and result fields through getters, so the timestamp is
			// formatted text; Gson serializes TineResult's fields directly, so JSON carries the
			// raw numeric timeStamp; text output is timestamp, colon, value.
			if (isXml == true) {
				Element resEl = new Element("result");
				Document doc = new Document(resEl);
				Element addrEl = new Element("address");
				addrEl.addContent(new Element("context").setText(ctx));
				addrEl.addContent(new Element("server").setText(srv));
				addrEl.addContent(new Element("device").setText(dev));
				addrEl.addContent(new Element("property").setText(prp));
				doc.getRootElement().addContent(addrEl);
				Element datEl = new Element("data");
				datEl.addContent(new Element("status").setText(tr.getStatus()));
				datEl.addContent(new Element("description").setText(tr.getDescription()));
				datEl.addContent(new Element("type").setText(tr.getFormat()));
				datEl.addContent(new Element("size").setText(tr.getNumElements() + ""));
				datEl.addContent(new Element("timeStamp").setText(tr.getTimeStamp()));
				datEl.addContent(new Element("systemStamp").setText(tr.getSystemStamp() + ""));
				datEl.addContent(new Element("value").setText(tr.getDataAsString()));
				doc.getRootElement().addContent(datEl);

				XMLOutputter xmloutputter = new XMLOutputter();
				xmloutputter.setFormat(Format.getPrettyFormat());
				xmloutputter.output(doc, out);
			} else if (isJson == true) {
				String json = new Gson().toJson(tr);
				out.println(json);
			} else {
				out.println(asText(tr.getTimeStamp() + " : " + tr.getData(), isHtml));
			}
			return;
		} else {
			// No query string: prints the REST and library versions, the decoded path and the
			// parsed parts, with missing parts shown as null.
			out.println("REST Version: " + TINE_REST_VERSION);
			out.println("TINE Version: " + TInitializerFactory.getInstance().getInitializer().getVersion() + " " + TInitializerFactory.getInstance().getInitializer().getBuildId());
			out.println("url : " + asText(pathInfo, isHtml));
			out.println(asText("parts: /" + ctx + "/" + srv + "/" + dev + "/" + prp, isHtml));
		}
	}

	// POST is handled exactly like GET, reading the same path and query string under the same
	// lock.
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
}
