/*
 * Serves every path of the web application. It reads /context/server/device/property from the URL
 * and answers by listing the level below the last part given, or by reading data from that
 * address. The output format comes from the request Content-Type and can be overridden by a
 * content= query option. A request with no query string only prints version information, and the
 * query "stats" dumps the cached link and listener tables. Other queries are parsed into options
 * that pick one of the TineDao.getResult overloads: snapshot, history/alarms, commands, trend or
 * live read. The first result is written as XML, JSON or plain text. doGet is synchronized, so one
 * servlet instance handles requests one at a time, and POST goes the same way.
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

@WebServlet(
	description = "Access Control System Elements", 
	urlPatterns = { 
		"/TineAccess", 
		"/*"
	}
)
public class TineAccess extends HttpServlet {

	private static final String TINE_REST_VERSION = "1.0.5";
	private static final long serialVersionUID = 1L;

	// False for null, empty or whitespace-only text, true otherwise.
	private boolean hasContent(String text) {
		return text == null || text.trim().length() == 0 ? false : true;
	}

	// Escapes HTML special characters only when htmlFormat is 1, e.g. "a<b" becomes "a&lt;b";
	// otherwise, or for null, the text is returned unchanged.
	private String asText(String text, int htmlFormat) {
		if (htmlFormat != 1 || text == null) {
			return text;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	// Both are created once in the constructor; the context list is not reloaded per request.
	private TineDao tineDao = null;
	private List<TineContext> ctxLst = null;

	// Marks links made by this process with the user type "REST" before any link is created, then
	// fetches the context list once.
	public TineAccess() {
		tineDao = new TineDao();
		TLinkFactory tlf = TLinkFactory.getInstance();
		tlf.setUserType("REST");
		// call for all contexts
		ctxLst = tineDao.getAllContexts();
	}

	// Synchronized: options such as the debug flag are pushed into the shared DAO, so requests on
	// this instance are serialized.
	protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {

		String ctxPath = request.getContextPath();
		String rurl_ = request.getRequestURL().toString();
		String query_ = request.getQueryString();

		// decode the url; the query parameters are decoded one by one below

		String rurl = URLDecoder.decode(request.getRequestURI().substring(ctxPath.length()), "UTF-8");
		// The query is kept encoded and split on "&" first, with each option decoded afterwards,
		// so an encoded %26 inside a value does not split it.
		String query = query_;

		/*
		* Determine from the http header which information format the client asks for
		*/
		String contentType = null;

		int jsonFormat = 0; // 1-> JSON
		boolean jsonObjectFormat = false; // true -> JSON objects
		int xmlFormat = 0; // 1-> xml
		int htmlFormat = 0; // 1-> html

		// The format choice is read from the request Content-Type, not from Accept, and must match
		// exactly. A value such as "application/json; charset=UTF-8" falls back to text/plain.
		contentType = request.getContentType();
		if (contentType == null) {
			contentType = "text/plain";
		}
		// Lets pages from any origin read the response.
		response.addHeader("Access-Control-Allow-Origin", "*");

		if (contentType.equalsIgnoreCase("application/json") == true) {
			jsonFormat = 1;
		} else if (contentType.equalsIgnoreCase("application/xml") == true) {
			xmlFormat = 1;
		} else if (contentType.equalsIgnoreCase("text/html") == true) {
			htmlFormat = 1;
		} else {
			contentType = "text/plain";
		}
		response.setContentType(contentType);

		String ctx = null;
		String srv = null;
		String dev = null;
		String prp = null;

		// The path starts with "/", so opt[0] is empty: "/CTX/SRV/DEV/PRP" gives 5 parts. A path
		// with more segments matches no case and leaves all four null, which lists contexts.
		String[] opt = rurl.split("/");

		// Cases fall through on purpose, so a longer path fills every shorter level too, e.g. 4
		// parts set dev, srv and ctx.
		switch (opt.length) {
			case 5: // prp
				prp = opt[4];
			case 4: // dev
				dev = opt[3];
			case 3: // srv
				srv = opt[2];
			case 2: // ctx
				ctx = opt[1];
		}

		ServletOutputStream os = response.getOutputStream();

		// Without any query string only versions and the parsed parts are printed, even when a
		// full address is given.
		if (query == null) {
			os.println("REST Version: " + TINE_REST_VERSION);
			os.println(asText("TINE Version: " + TInitializerFactory.getInstance().getInitializer().getVersion() + " "
					+ TInitializerFactory.getInstance().getInitializer().getBuildId(), htmlFormat));
			os.println(asText("url : " + rurl, htmlFormat));
			os.println(asText("parts: /" + ctx + "/" + srv + "/" + dev + "/" + prp, htmlFormat));
			return;
		}

		// The query must be exactly "stats", in any case, with no other options.
		if (query.equalsIgnoreCase("stats") == true) {
			TLink[] lnks = TineDao.getLinks();
			if (lnks == null) {
				os.println("no active links");
				return;
			}
			os.println("[current link table]");
			for (TLink lnk : lnks) {
				os.println(asText(lnk.getFullDeviceNameAndProperty() + " (active : " + lnk.isListening() + ")", htmlFormat));
			}
			os.println("\n[current listener table]");
			for (String lst : TLinkFactory.getListenerItemStatusArray()) {
				os.println(asText(lst, htmlFormat));
			}
			return;
		}

		String[] qopt = query.split("&");

		int numelem = 0;
		int severity = 0;
		int index = 0;
		int sample = 0;
		String format = null;
		String input = null;
		String access = null;
		long trend = 0l;
		double time = 0;
		double trendstart = 0;
		int snapshot = 0;
		int history = 0;
		boolean verbose = false;
		boolean debug = false;
		int commands = 0;
		String separator = null;
		String delimiter = null;

		// Matching uses the lowercased option, but format, input and the separators are cut from
		// the decoded original to keep their case.
		for (int i = 0; i < qopt.length; i++) {
			String qo = URLDecoder.decode(qopt[i], "UTF-8");
			String q = qo.toLowerCase();
			// "trend=snapshot" switches to snapshot mode; any other value is turned into a depth
			// in seconds.
			if (q.startsWith("trend=") == true) {
				String t = q.substring(6);
				if (t.equalsIgnoreCase("snapshot")) {
					snapshot = 1;
				} else {
					trend = THistory.getDepthInSeconds(t);
				}
			} else if (q.startsWith("trendstart=") == true) {
				trendstart = TDataTime.getDataTimeStamp(q.substring(11));
			} else if (q.startsWith("time=") == true) {
				time = TDataTime.getDataTimeStamp(q.substring(5));
			} else if (q.startsWith("trendstop=") == true) {
				// trendstop writes the same variable as time, so whichever comes later in the
				// query wins.
				time = TDataTime.getDataTimeStamp(q.substring(10));
			} else if (q.startsWith("index=") == true) {
				// A value that fails to parse is ignored and the default 0 stays.
				try {
					index = Integer.parseInt(q.substring(6));
				} catch (Exception x) {
				}
			} else if (q.startsWith("sample=") == true) {
				try {
					sample = Integer.parseInt(q.substring(7));
				} catch (Exception x) {
				}
			} else if (q.startsWith("severity=") == true) {
				try {
					severity = Integer.parseInt(q.substring(9));
				} catch (Exception x) {
				}
				// Giving severity, like verbose, switches the request to history mode.
				history = 1;
			} else if (q.startsWith("verbose=") == true) {
				try {
					verbose = Boolean.parseBoolean(q.substring(8));
				} catch (Exception x) {
				}
				history = 1;
			} else if (q.startsWith("debug=") == true) {
				try {
					debug = Boolean.parseBoolean(q.substring(6));
				} catch (Exception x) {
				}
				// Applied to the shared DAO at once, so it affects later requests as well until
				// changed again.
				tineDao.setDebug(debug);
			} else if (q.startsWith("size=") == true) {
				try {
					numelem = Integer.parseInt(q.substring(5));
				} catch (Exception x) {
				}
			} else if (q.startsWith("format=") == true) {
				format = qo.substring(7);
			} else if (q.startsWith("input=") == true) {
				input = qo.substring(6);
			} else if (q.startsWith("access=") == true) {
				access = q.substring(7);
			} else if (q.startsWith("array_separator=") == true) {
				separator = qo.substring(16);
			} else if (q.startsWith("field_separator=") == true) {
				delimiter = qo.substring(16);
			} else if (q.startsWith("content=") == true) {
				// Overrides the format taken from the header; an unknown value leaves the earlier
				// choice. The earlier flags are not reset, so with a JSON header and content=XML
				// both flags are set and XML output is tested first.
				String fmt = q.substring(8);
				if (fmt.equalsIgnoreCase("JSON") == true) {
					response.setContentType("application/json");
					jsonFormat = 1;
				} else if (fmt.equalsIgnoreCase("JSONOBJECTS") == true) {
					response.setContentType("application/json");
					jsonFormat = 1;
					jsonObjectFormat = true;
				} else if (fmt.equalsIgnoreCase("XML") == true) {
					response.setContentType("application/xml");
					xmlFormat = 1;
				} else if (fmt.equalsIgnoreCase("HTML") == true) {
					response.setContentType("text/html");
					htmlFormat = 1;
				}
			}
		}

		List<TineResult> lst = null;

		// The first empty address part decides what is listed: contexts, then servers, devices or
		// properties.
		if (hasContent(ctx) == false) {
			Iterator<TineContext> li = ctxLst.iterator();
			// XML shape: <result><contexts><name>…</name>…</contexts></result>.
			if (xmlFormat == 1) {
				Element cxe = new Element("result");
				Document axemlDoc = new Document(cxe);
				Element exe = new Element("contexts");
				axemlDoc.getRootElement().addContent(exe);
				while (li.hasNext()) {
					TineContext cx = li.next();
					String cxs = cx.getName();
					exe.addContent(new Element("name").setText(cxs));
				}
				XMLOutputter xmlOutput = new XMLOutputter();
				xmlOutput.setFormat(Format.getPrettyFormat()); // just format the XML output       
				xmlOutput.output(axemlDoc, os);
				return;
			}
			if (jsonFormat == 1) {
				// JSON serializes the full context objects, not just their names.
				String json = new Gson().toJson(ctxLst);
				os.println(json);
				return;
			}
			while (li.hasNext()) {
				String cxs = li.next().getName();
				os.println(asText(cxs, htmlFormat));
			}
			return;
		}
		if (hasContent(srv) == false) {
			List<TineServer> lstS = tineDao.getAllServers(ctx);
			Iterator<TineServer> li = lstS.iterator();
			if (xmlFormat == 1) {
				Element cxe = new Element("result");
				Document XemlDoc = new Document(cxe);
				Element cte = new Element("context");
				cxe.addContent(cte.setText(ctx));
				Element exe = new Element("servers");
				XemlDoc.getRootElement().addContent(exe);
				while (li.hasNext()) {
					TineServer serv = li.next();
					String ctxs = serv.getName();
					exe.addContent(new Element("name").setText(ctxs));
				}

				XMLOutputter xmlOutput = new XMLOutputter();
				xmlOutput.setFormat(Format.getPrettyFormat()); // just format the XML output   
				xmlOutput.output(XemlDoc, os);
				return;
			}
			if (jsonFormat == 1) {
				String json = new Gson().toJson(lstS);
				os.println(json);
				return;
			}
			while (li.hasNext()) {
				String srvs = li.next().getName();
				os.println(asText(srvs, htmlFormat));
			}
			return;
		}
		if (hasContent(dev) == false) {
			// A property can still be set when the device part is empty, e.g. "/c/s//p", and is
			// passed on along with context and server.
			List<TineDevice> lstD = tineDao.getAllDevices(ctx, srv, prp);
			Iterator<TineDevice> li = lstD.iterator();
			if (xmlFormat == 1) {
				Element cxe = new Element("result");
				Document XemlDoc = new Document(cxe);
				Element cte = new Element("context");
				cxe.addContent(cte.setText(ctx));
				cte = new Element("server");
				cxe.addContent(cte.setText(srv));
				if (prp != null) {
					cte = new Element("property");
					cxe.addContent(cte.setText(prp));
				}
				Element exe = new Element("devices");
				XemlDoc.getRootElement().addContent(exe);
				while (li.hasNext()) {
					TineDevice dvc = li.next();
					String ctxs = dvc.getName();
					exe.addContent(new Element("name").setText(ctxs));
				}
				XMLOutputter xmlOutput = new XMLOutputter();
				xmlOutput.setFormat(Format.getPrettyFormat()); // just format the XML output   
				xmlOutput.output(XemlDoc, os);
				return;
			}
			if (jsonFormat == 1) {
				String json = new Gson().toJson(lstD);
				os.println(json);
				return;
			}
			while (li.hasNext()) {
				String srvs = li.next().getName();
				os.println(asText(srvs, htmlFormat));
			}
			return;
		}
		if (hasContent(prp) == false) {
			// Here ctx, srv and dev all have content, so dev != null below always holds.
			List<TineProperty> lstP = tineDao.getAllProperties(ctx, srv, dev);
			Iterator<TineProperty> li = lstP.iterator();
			if (xmlFormat == 1) {
				Element cxe = new Element("result");
				Document XemlDoc = new Document(cxe);
				Element cte = new Element("context");
				cxe.addContent(cte.setText(ctx));
				cte = new Element("server");
				cxe.addContent(cte.setText(srv));
				if (dev != null) {
					cte = new Element("device");
					cxe.addContent(cte.setText(dev));
				}
				Element exe = new Element("properties"); //plural name !
				XemlDoc.getRootElement().addContent(exe);
				while (li.hasNext()) {
					TineProperty dvc = li.next();
					String ctxs = dvc.getName();
					exe.addContent(new Element("name").setText(ctxs)); //hard coded name for the property
				}
				XMLOutputter xmlOutput = new XMLOutputter();
				xmlOutput.setFormat(Format.getPrettyFormat()); // just format the XML output   
				xmlOutput.output(XemlDoc, os);
				return;
			}
			if (jsonFormat == 1) {
				String json = new Gson().toJson(lstP);
				os.println(json);
				return;
			}
			while (li.hasNext()) {
				String srvs = li.next().getName();
				os.println(asText(srvs, htmlFormat));
			}
			return;
		}

		// Property names ALARMS and COMMANDS pick special modes regardless of the other options.
		if (prp.equalsIgnoreCase("ALARMS") == true) {
			history = 1;
		}

		if (prp.equalsIgnoreCase("COMMANDS") == true) {
			commands = 1;
		}

		// Mode order: snapshot wins over history, history over commands, commands over trend and
		// trend over a live read. A time of 0 means "now".
		if (snapshot == 1) {
			if (time == 0d) {
				time = TDataTime.nowInSeconds();
			}
			lst = tineDao.getResult(ctx, srv, dev, prp, time, numelem, separator,jsonObjectFormat);
		} else if (history == 1) {
			if (time == 0d) {
				time = TDataTime.nowInSeconds();
			}
			if (trendstart == 0d) {
				if (trend == 0d) {
					trend = 60 * 60 * 24; // 24h
				}
				trendstart = time - trend;
				/*
				* restrict the time range between 0.5 h and 72 h 
				*/
				if ((time - trendstart) > (24.d * 3) * 60 * 60) {
					trendstart = time - (24.d * 3) * 60 * 60;
				}
				if ((time - trendstart) < 0.5d * 60 * 60) {
					trendstart = time - 0.5d * 60 * 60;
				}
			}
			lst = tineDao.getResult(ctx, srv, dev, prp, trendstart, time, severity, verbose);
		} else if (commands == 1) {
			// With no size given, commands default to 100 entries.
			if (numelem == 0) {
				numelem = 100;
			}
			lst = tineDao.getResult(ctx, srv, numelem);
		} else {
			// Any of time, trend or trendstart makes this a trend read. It gets a default window
			// of 24 h before time, or before now, and 1000 points, with no clamping.
			if (time > 0d || trend > 0 || trendstart > 0d) {
				if (time == 0d) {
					time = TDataTime.nowInSeconds();
				}
				if (trendstart == 0d) {
					if (trend == 0d) {
						trend = 60 * 60 * 24; // 24h
					}
					trendstart = time - trend;
				}
				if (numelem <= 0) {
					numelem = 1000; // tries 1000 per default
				}
				lst = tineDao.getResult(ctx, srv, dev, prp, trendstart, time, index, sample, numelem, separator,delimiter,jsonObjectFormat);
			} else {
				lst = tineDao.getResult(ctx, srv, dev, prp, numelem, format, input, access, separator,delimiter,jsonObjectFormat);
			}
		}
		// A null from any branch falls back to the no-argument getResult.
		if (lst == null) {
			lst = tineDao.getResult();
		}
		// Only the first result is used, and the list is cleared after it is taken.
		TineResult tres = lst.get(0);
		lst.clear();
		if (debug) {
			System.out.println("result: " + tres.toString());
		}

		// XML shape: <result> holding <address> with the four parts and <data> with status,
		// description, type, size, formatted time stamp, system stamp and value.
		if (xmlFormat == 1) {
			Element cxe = new Element("result");
			Document XemlDoc = new Document(cxe);
			Element dte = new Element("address");
			dte.addContent(new Element("context").setText(ctx));
			dte.addContent(new Element("server").setText(srv));
			dte.addContent(new Element("device").setText(dev));
			dte.addContent(new Element("property").setText(prp));
			XemlDoc.getRootElement().addContent(dte);
			Element dte2 = new Element("data");
			dte2.addContent(new Element("status").setText(tres.getStatus()));
			dte2.addContent(new Element("description").setText(tres.getDescription()));
			dte2.addContent(new Element("type").setText(tres.getFormat()));
			dte2.addContent(new Element("size").setText("" + tres.getNumElements()));
			dte2.addContent(new Element("timeStamp").setText(tres.getTimeStamp()));
			dte2.addContent(new Element("systemStamp").setText("" + tres.getSystemStamp()));
			dte2.addContent(new Element("value").setText(tres.getDataAsString()));

			XemlDoc.getRootElement().addContent(dte2);
			XMLOutputter xmlOutput = new XMLOutputter();
			xmlOutput.setFormat(Format.getPrettyFormat()); // just format the XML output   
			xmlOutput.output(XemlDoc, os);
			return;
		}
		if (jsonFormat == 1) {
			// Gson writes the object's fields, so timeStamp appears as the raw millisecond number
			// rather than the formatted text used in XML.
			String json = new Gson().toJson(tres);
			os.println(json);
			return;
		}

		// Plain output is one line, "formatted time stamp : data".
		os.println(asText(tres.getTimeStamp() + " : " + tres.getData(), htmlFormat));
	}

	// POST is answered exactly like GET; no request body is read.
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		doGet(request, response);
	}
}
