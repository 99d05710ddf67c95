/*
 * Stand-in for the report vendor's server (its SOAP dispatcher), which no registry serves. On one URL
 * (default /p2pd/servlet/dispatch) it answers the content manager's logon and query and the report
 * service's getParameters, run, wait and getOutput, as SOAP 1.1 rpc/encoded messages handled by Axis 1.4
 * with the bibus types of the SDK replacement. logon checks the credential XML against the stored users
 * and opens a session; every reply carries a biBusHeader with the session's passport and the server's
 * build, and every other call must send a known passport back. Reports are computed by NorbeviaReports
 * from stubs/data/norbevia. A PDF run answers "working" first and hands its output over through wait and
 * getOutput; the other runs answer at once.
 *
 * Run: java stubs.NorbeviaReportServer [port [data folder]]   (port 0 picks a free one)
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.description.JavaServiceDesc;
import org.apache.axis.encoding.TypeMapping;
import org.apache.axis.encoding.TypeMappingRegistry;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.providers.java.RPCProvider;
import org.apache.axis.server.AxisServer;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.norbevia.developer.schemas.bibus._3.AncestorInfo;
import com.norbevia.developer.schemas.bibus._3.AncestorInfoArrayProp;
import com.norbevia.developer.schemas.bibus._3.AsynchDetail;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailParameters;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailReportOutput;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailReportStatus;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailReportStatusEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchRequest;
import com.norbevia.developer.schemas.bibus._3.AsynchSecondaryRequest;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BaseParameter;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.BiBusStub;
import com.norbevia.developer.schemas.bibus._3.ClassEnum;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.Parameter;
import com.norbevia.developer.schemas.bibus._3.ParameterCapabilityEnum;
import com.norbevia.developer.schemas.bibus._3.ParameterDataTypeEnum;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ParmValueItem;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.ReportService_PortType;
import com.norbevia.developer.schemas.bibus._3.RunOptionStringArray;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem;
import com.norbevia.developer.schemas.bibus._3.Sort;
import com.norbevia.developer.schemas.bibus._3.StringProp;
import com.norbevia.developer.schemas.bibus._3.XmlEncodedXML;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class NorbeviaReportServer {
	public static final String DISPATCHER = "/p2pd/servlet/dispatch";
	private static final String PASSPORT = "bibus.passport";

	private final NorbeviaReports reports;
	private final Set<String> passports = ConcurrentHashMap.newKeySet();
	private final Map<String, AsynchDetail> conversations = new ConcurrentHashMap<>();
	private final AxisServer engine = new AxisServer(new SimpleProvider());
	private final SOAPService service;
	private final HttpServer http;

	private NorbeviaReportServer(int port, Path dataDir) throws IOException {
		reports = new NorbeviaReports(dataDir);
		Operations operations = new Operations();
		service = new SOAPService(new RPCProvider() {
			@Override
			protected Object makeNewServiceObject(MessageContext context, String className) {
				return operations;
			}
		});
		service.setOption("className", Ports.class.getName());
		service.setOption("allowedMethods", "logon query getParameters run wait getOutput");
		service.setOption("sendMultiRefs", Boolean.FALSE);
		service.setEngine(engine);
		JavaServiceDesc description = (JavaServiceDesc) service.getServiceDescription();
		TypeMappingRegistry registry = description.getTypeMappingRegistry();
		TypeMapping mapping = (TypeMapping) registry.getOrMakeTypeMapping(Constants.URI_DEFAULT_SOAP_ENC);
		BiBusStub.registerTypes(mapping);
		description.setTypeMapping(mapping);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext(DISPATCHER, this::handle);
		http.start();
	}

	/** Starts a server on 127.0.0.1 (port 0 picks a free one) over the data in dataDir. */
	public static NorbeviaReportServer start(int port, Path dataDir) throws IOException {
		return new NorbeviaReportServer(port, dataDir);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The value of the collector's "server" setting that points at this server. */
	public String getServer() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9300;
		Path dataDir = Paths.get(args.length > 1 ? args[1] : "stubs/data/norbevia");
		NorbeviaReportServer server = start(port, dataDir);
		System.out.println("Report server stand-in at " + server.getServer() + DISPATCHER);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			answer(exchange);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			throw e;
		}
	}

	private void answer(HttpExchange exchange) throws IOException {
		byte[] request = exchange.getRequestBody().readAllBytes();
		MessageContext context = new MessageContext(engine);
		context.setRequestMessage(new Message(new ByteArrayInputStream(request)));
		context.setService(service);
		context.setProperty(PASSPORT, passport(request));
		Message response;
		int status = 200;
		try {
			engine.invoke(context);
			response = context.getResponseMessage();
			BiBusHeader header = new BiBusHeader();
			header.setPassport((String) context.getProperty(PASSPORT));
			header.setBuild(reports.getBuild());
			response.getSOAPEnvelope().addHeader(new SOAPHeaderElement(BiBusStub.NAMESPACE, "biBusHeader", header));
		} catch (AxisFault fault) {
			response = new Message(fault);
			status = 500;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			response.writeTo(body);
		} catch (Exception e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, body.size());
		try (OutputStream out = exchange.getResponseBody()) {
			body.writeTo(out);
		}
	}

	/** The passport of the request's biBusHeader, or null. */
	private static String passport(byte[] request) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document document = factory.newDocumentBuilder().parse(new InputSource(new ByteArrayInputStream(request)));
			NodeList headers = document.getElementsByTagNameNS(BiBusStub.NAMESPACE, "biBusHeader");
			NodeList passport = headers.getLength() == 0 ? null
					: ((org.w3c.dom.Element) headers.item(0)).getElementsByTagName("passport");
			return passport == null || passport.getLength() == 0 ? null : passport.item(0).getTextContent();
		} catch (Exception e) {
			return null;
		}
	}

	/** Whether the credential XML names a stored user: namespace, username and password. */
	private boolean isUser(String credential) throws AxisFault {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(credential)));
			String[] values = new String[3];
			String[] names = { "namespace", "username", "password" };
			for (int i = 0; i < names.length; i++) {
				NodeList nodes = document.getElementsByTagName(names[i]);
				values[i] = nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
			}
			return reports.isUser(values[0], values[1], values[2]);
		} catch (Exception e) {
			throw new AxisFault("An error occurred with the client. The credential is not well-formed XML.");
		}
	}

	/**
	 * The operations Axis serves: it reads their signatures from these interfaces (it cannot read the
	 * bytecode of current classes) and calls them on an Operations object.
	 */
	public interface Ports extends ContentManagerService_PortType, ReportService_PortType {
	}

	/** The operations, called by Axis with the decoded arguments of each SOAP call. */
	public class Operations implements Ports {

		private void checkSession() throws AxisFault {
			String passport = (String) MessageContext.getCurrentContext().getProperty(PASSPORT);
			if (passport == null || !passports.contains(passport)) {
				throw new AxisFault("The request has no valid session: log on first.");
			}
		}

		@Override
		public void logon(XmlEncodedXML credentials, SearchPathSingleObject[] roles) throws AxisFault {
			if (!isUser(credentials.get_value())) {
				throw new AxisFault("An error occurred with the client. The credentials are not valid for the namespace.");
			}
			String passport = UUID.randomUUID().toString();
			passports.add(passport);
			MessageContext.getCurrentContext().setProperty(PASSPORT, passport);
		}

		@Override
		public BaseClass[] query(SearchPathMultipleObject search, PropEnum[] properties, Sort[] sortBy, QueryOptions options)
				throws AxisFault {
			checkSession();
			List<PropEnum> wanted = properties == null ? new ArrayList<>() : java.util.Arrays.asList(properties);
			List<BaseClass> objects = new ArrayList<>();
			for (NorbeviaReports.Node node : reports.find(search.get_value())) {
				BaseClass object = new BaseClass();
				if (wanted.contains(PropEnum.searchPath)) {
					object.setSearchPath(prop(node.searchPath));
				}
				if (wanted.contains(PropEnum.defaultName)) {
					object.setDefaultName(prop(node.name));
				}
				if (wanted.contains(PropEnum.storeID)) {
					object.setStoreID(prop(node.storeID));
				}
				if (wanted.contains(PropEnum.ancestors)) {
					List<AncestorInfo> ancestors = new ArrayList<>();
					for (NorbeviaReports.Node parent : reports.ancestors(node)) {
						AncestorInfo ancestor = new AncestorInfo();
						ancestor.setSearchPath(parent.searchPath);
						ancestor.setTitle(parent.name);
						ancestor.setObjectClass(ClassEnum.fromString(parent.objectClass));
						ancestors.add(ancestor);
					}
					AncestorInfoArrayProp ancestorsProp = new AncestorInfoArrayProp();
					ancestorsProp.setValue(ancestors.toArray(new AncestorInfo[0]));
					object.setAncestors(ancestorsProp);
				}
				objects.add(object);
			}
			return objects.toArray(new BaseClass[0]);
		}

		private StringProp prop(String value) {
			StringProp prop = new StringProp();
			prop.setValue(value);
			return prop;
		}

		@Override
		public AsynchReply getParameters(SearchPathSingleObject searchPath, ParameterValue[] values, Option[] options)
				throws AxisFault {
			checkSession();
			List<BaseParameter> parameters = new ArrayList<>();
			for (NorbeviaReports.Param param : report(searchPath).parameters) {
				Parameter parameter = new Parameter();
				parameter.setName(param.name);
				parameter.setType(ParameterDataTypeEnum.fromString(param.type));
				parameter.setCapabilities(param.optional ? new ParameterCapabilityEnum[] { ParameterCapabilityEnum.optional }
						: new ParameterCapabilityEnum[0]);
				parameters.add(parameter);
			}
			AsynchDetailParameters detail = new AsynchDetailParameters();
			detail.setParameters(parameters.toArray(new BaseParameter[0]));
			return reply(AsynchReplyStatusEnum.conversationComplete, null, detail);
		}

		private NorbeviaReports.Node report(SearchPathSingleObject searchPath) throws AxisFault {
			try {
				return reports.report(searchPath.get_value());
			} catch (IllegalArgumentException e) {
				throw new AxisFault(e.getMessage());
			}
		}

		@Override
		public AsynchReply run(SearchPathSingleObject searchPath, ParameterValue[] parameterValues, Option[] options)
				throws AxisFault {
			checkSession();
			NorbeviaReports.Node report = report(searchPath);
			String format = "HTML";
			for (Option option : options == null ? new Option[0] : options) {
				if (option instanceof RunOptionStringArray && "outputFormat".equals(((RunOptionStringArray) option).getName().getValue())) {
					format = ((RunOptionStringArray) option).getValue()[0];
				}
			}
			Map<String, List<String>> values = new HashMap<>();
			for (ParameterValue value : parameterValues == null ? new ParameterValue[0] : parameterValues) {
				List<String> uses = values.computeIfAbsent(value.getName(), name -> new ArrayList<>());
				for (ParmValueItem item : value.getValue() == null ? new ParmValueItem[0] : value.getValue()) {
					if (item instanceof SimpleParmValueItem && !uses.contains(((SimpleParmValueItem) item).getUse())) {
						uses.add(((SimpleParmValueItem) item).getUse());
					}
				}
			}
			AsynchDetailReportOutput output = new AsynchDetailReportOutput();
			output.setOutputPages(new String[] { page(report, format, values) });
			if (!format.equals("PDF")) {
				return reply(AsynchReplyStatusEnum.complete, null, output);
			}
			AsynchRequest request = new AsynchRequest();
			request.setConversationId(UUID.randomUUID().toString());
			conversations.put(request.getConversationId(), output);
			return reply(AsynchReplyStatusEnum.working, request, null, "wait");
		}

		/** The output page of a run: HTML as it is, CSV as UTF-16 text and PDF in base64. */
		private String page(NorbeviaReports.Node report, String format, Map<String, List<String>> values) throws AxisFault {
			try {
				NorbeviaReports.Run run = reports.run(report, values);
				if (format.equals("HTML")) {
					return reports.html(run);
				} else if (!run.missing.isEmpty()) {
					throw new AxisFault("The report needs a value for the required parameter(s) " + run.missing + ".");
				} else if (format.equals("CSV")) {
					return Base64.getEncoder().encodeToString(reports.csv(run).getBytes(StandardCharsets.UTF_16));
				} else if (format.equals("PDF")) {
					return Base64.getEncoder().encodeToString(reports.pdf(run, values));
				}
				throw new AxisFault("Unsupported output format '" + format + "'.");
			} catch (IOException e) {
				throw AxisFault.makeFault(e);
			}
		}

		@Override
		public AsynchReply wait(AsynchRequest request, ParameterValue[] parameterValues, Option[] options) throws AxisFault {
			checkSession();
			conversation(request);
			AsynchDetailReportStatus status = new AsynchDetailReportStatus();
			status.setStatus(AsynchDetailReportStatusEnum.responseReady);
			return reply(AsynchReplyStatusEnum.complete, request, status, "getOutput");
		}

		@Override
		public AsynchReply getOutput(AsynchRequest request, ParameterValue[] parameterValues, Option[] options) throws AxisFault {
			checkSession();
			AsynchDetail output = conversation(request);
			conversations.remove(request.getConversationId());
			return reply(AsynchReplyStatusEnum.complete, request, output);
		}

		private AsynchDetail conversation(AsynchRequest request) throws AxisFault {
			AsynchDetail output = request == null ? null : conversations.get(request.getConversationId());
			if (output == null) {
				throw new AxisFault("Unknown conversation.");
			}
			return output;
		}

		private AsynchReply reply(AsynchReplyStatusEnum status, AsynchRequest request, AsynchDetail detail, String... secondary) {
			AsynchReply reply = new AsynchReply();
			reply.setStatus(status);
			reply.setPrimaryRequest(request);
			reply.setDetails(detail == null ? new AsynchDetail[0] : new AsynchDetail[] { detail });
			List<AsynchSecondaryRequest> requests = new ArrayList<>();
			for (String name : secondary) {
				AsynchSecondaryRequest secondaryRequest = new AsynchSecondaryRequest();
				secondaryRequest.setName(name);
				requests.add(secondaryRequest);
			}
			reply.setSecondaryRequests(requests.toArray(new AsynchSecondaryRequest[0]));
			return reply;
		}
	}
}
