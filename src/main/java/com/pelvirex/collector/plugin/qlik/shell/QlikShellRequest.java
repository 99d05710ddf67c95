/*
 * Copies a QlikSettings object into a nested RequestSettings tree at construction, then
 * buildRequest turns that tree into Gson JSON, Base64-encodes it and returns a three-element
 * argument array. ShellCommandExecutor passes that array to ProcessBuilder. The request keeps its
 * own settings copy, built once in the constructor, so later changes to QlikSettings are not seen.
 * Passing isLocal as true leaves the server address unset, so that key is absent from the JSON.
 */
package com.pelvirex.collector.plugin.qlik.shell;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.pelvirex.collector.plugin.filter.ExternalFilterCriteria;
import com.pelvirex.collector.plugin.qlik.QlikHostsEntry;
import com.pelvirex.collector.plugin.qlik.QlikObjectType;
import com.pelvirex.collector.plugin.qlik.QlikSettings;
import com.pelvirex.collector.plugin.request.RequestParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

/**
 * Builds the command line for the external executable: the request settings are serialized to JSON
 * and passed Base64-encoded after "-b".
 */
public class QlikShellRequest {
	
	/**
	 * Executable path taken from the settings this request was constructed with.
	 */
	private String pathToExe;
	
	/**
	 * Field names and SerializedName values make up the JSON the executable reads; renaming a
	 * field changes that JSON.
	 */
	public class RequestSettings {
		/**
		 * Inner class whose instance is written as the nested "connectionParams" object. Fields
		 * without SerializedName keep their Java names as JSON keys.
		 */
		public class ConnectionParameters {
			public String username;
			@SerializedName("user_domain")
			public String userDomain;
			public String password;
			@SerializedName("doc_username")
			public String docUsername;
			@SerializedName("doc_password")
			public String docPassword;			
			public String server;			
			public String scheme;
			@SerializedName("use_auth_for_qms")
			public boolean useAuthForQMS = true;
			@SerializedName("path_to_server_folder")
			public String pathToServerFolder;
			@SerializedName("object_id")
			public String objectId;	
			@SerializedName("qlikHosts")
			public List<QlikHostsEntry> qlikHosts;			
			@SerializedName("useQMS")
			public boolean useQmsApi;			
		}
	
		public String query;		
		
		@SerializedName("connectionParams")
		public ConnectionParameters connectionParameters = new ConnectionParameters();
	
		@SerializedName("externalFilters")
		public List<ExternalFilterCriteria> externalFilters = new ArrayList<>();
		
		@SerializedName("externalObjectFilters")
		public List<ExternalFilterCriteria> externalObjectFilters = new ArrayList<>();
		
		@SerializedName("requestParameters")
		public List<RequestParameter> requestParameters = new ArrayList<>();
		
		@SerializedName("qvwFilter")
		public List<String> qvwFilter = new ArrayList<String>();
		
		@SerializedName("categoryFilter")
		public List<String> categoryFilter = new ArrayList<String>();
		
		@SerializedName("objectsInContainers")		
		public List<QlikObjectType> objectsInContainers = new ArrayList<>();
		
		@SerializedName("objectsInSheets")		
		public List<QlikObjectType> objectsInSheets = new ArrayList<>();
		
		@SerializedName("isHierarchy")
		public boolean isHierarchy = true;
		
		@SerializedName("filter")
		public String filterName;		
	}
	
	/**
	 * Created with the request; the field initializers give it empty lists and true flags, but the
	 * three-argument constructor overwrites every one of them.
	 */
	private RequestSettings requestSettings = new RequestSettings();
	
	/**
	 * Takes the command name from settings and treats the request as remote, so the server address
	 * is included.
	 */
	public QlikShellRequest(QlikSettings settings) {
		this(settings, settings.getCommand().toString(), false);		
	}

	/**
	 * Same command source as the one-argument form; only the local flag is chosen by the caller.
	 */
	public QlikShellRequest(QlikSettings settings, boolean isLocal) {
		this(settings, settings.getCommand().toString(), isLocal);		
	}	
	
	/**
	 * Both other constructors delegate here. The command argument is used instead of
	 * settings.getCommand().
	 */
	public QlikShellRequest(QlikSettings settings, String command, boolean isLocal) {
		this.pathToExe = settings.getPathToQvExe();
		
		// The command is sent as text in the form "command = <name>".
		this.requestSettings.query = "command = " + command;
		this.requestSettings.connectionParameters.username = settings.getUsername();
		this.requestSettings.connectionParameters.userDomain = settings.getUserDomain();
		this.requestSettings.connectionParameters.password = settings.getPassword();
		this.requestSettings.connectionParameters.docUsername = settings.getDocUsername();
		this.requestSettings.connectionParameters.docPassword = settings.getDocPassword();		
		this.requestSettings.connectionParameters.scheme = settings.getScheme();
		this.requestSettings.connectionParameters.useAuthForQMS = settings.isUseAuthForQMS();
		this.requestSettings.connectionParameters.pathToServerFolder = settings.getPathToServerFolder();
		this.requestSettings.connectionParameters.objectId = settings.getExternalReportId();
		this.requestSettings.connectionParameters.qlikHosts = settings.getQlikHosts();
		this.requestSettings.connectionParameters.useQmsApi = settings.isUseQmsApi();
		
		// A local call reads from the server folder, so no server address is sent
		if (!isLocal)
			this.requestSettings.connectionParameters.server = settings.getServerWithPort();	
		
		// These assignments replace the empty default lists. If settings returns null, Gson's
		// default of skipping null fields drops the key from the JSON.
		this.requestSettings.externalFilters = settings.getExternalFilters();
		this.requestSettings.externalObjectFilters = settings.getExternalFilterByObject();
		
		this.requestSettings.requestParameters = settings.getRequestParameters();
		
		this.requestSettings.qvwFilter = settings.getQvwFilter();
		this.requestSettings.categoryFilter = settings.getCategoryFilter();
		
		this.requestSettings.objectsInContainers = settings.getObjectsInContainers();
		this.requestSettings.objectsInSheets = settings.getObjectsInSheets();
		
		this.requestSettings.filterName = settings.getFilterName();
		// Overrides the default of true, so the JSON value always comes from settings.
		this.requestSettings.isHierarchy = settings.isPullObjectsListAsHierarchy();
	}
	
	/**
	 * Each call serializes the current state with a new Gson instance. String.getBytes() uses the
	 * platform default charset, so non-ASCII values depend on the running JVM's encoding.
	 */
	public String[] buildRequest() {
		// Base64 keeps the JSON a single argument, so quotes and spaces in it cannot split the
		// command line.
		String base64String = new String(Base64.encodeBase64String((new Gson().toJson(requestSettings).getBytes())));
		
		// The executable path comes first, so ProcessBuilder starts that program with "-b" and the
		// payload as its only two arguments.
		return new String[] {pathToExe, "-b", base64String};		
	}
	


}
