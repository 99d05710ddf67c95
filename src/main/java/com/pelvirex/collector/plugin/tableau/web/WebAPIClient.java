/*
 * Talks to Tableau's web endpoints to sign in, download view data as CSV, PNG or PDF, list
 * workbooks and sites, and sign out. Every request goes through one shared HTTP client and
 * RestAPIClient, which return parsed documents, strings or streams. The server's auth document is
 * fetched once and cached. login picks trusted-ticket, legacy form or encrypted-password sign-in
 * from the profile's auth type, and the form logins keep their response for getSites. getData
 * builds each view URL with TableauUrlBuilder and fetches a fresh trusted ticket per call when
 * trusted auth is used.
 */
package com.pelvirex.collector.plugin.tableau.web;

import com.pelvirex.collector.exception.MIException;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.filter.ExternalFilterCriteria;
import com.pelvirex.collector.plugin.settings.CommandType;
import com.pelvirex.collector.plugin.tableau.entities.View;
import com.pelvirex.collector.plugin.tableau.entities.Workbook;
import com.pelvirex.collector.plugin.tableau.exceptions.TrustedAuthException;
import com.pelvirex.collector.plugin.tableau.pluginclient.TableauConnectionProfile;
import com.pelvirex.collector.plugin.tableau.rest.RestAPIClient;
import com.pelvirex.collector.plugin.tableau.settings.TableauHttpClientParameters;
import com.pelvirex.collector.plugin.tableau.settings.TableauQueryParameters;
import com.pelvirex.collector.plugin.tableau.settings.TableauSettings;
import com.pelvirex.collector.plugin.tableau.util.TableauUrlBuilder;
import com.pelvirex.util.StringUtils;
import com.pelvirex.util.http.clientbuilder.MIHttpClients;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebAPIClient {

    private static final Logger log = LoggerFactory.getLogger(WebAPIClient.class);

    private RestAPIClient restAPIClient;

    private CloseableHttpClient httpClient;
    private TableauConnectionProfile connectionProfile;

    /**
     * Response of the most recent form login; it stays null under trusted auth or before login,
     * and getSites depends on it.
     */
    private Document loginResp;
    /**
     * Auth document fetched lazily and reused by later calls until the encrypted login clears it.
     */
    private AuthInfo authInfo;

    public WebAPIClient(TableauConnectionProfile connectionProfile,
                        TableauHttpClientParameters httpClientParameters,
                        String externalReportId) {
        this.connectionProfile = connectionProfile;

        // One client and one RestAPIClient serve every request this instance makes.
        this.httpClient = MIHttpClients.createByHttpParams(httpClientParameters);
        this.restAPIClient = new RestAPIClient(connectionProfile, httpClientParameters,
                                                                  externalReportId);
    }

    public String getVersion() throws IOException, MIException {
        return getAuthInfo().getProductVersion();
    }

    /**
     * Fetches server/auth?format=xml on first use only; later calls return the cached object
     * unless authInfo has been reset to null.
     */
    private AuthInfo getAuthInfo() throws IOException, MIException {
        if (authInfo == null) {
            String url = String.format("%s/auth?format=xml", connectionProfile.getServer());
            HttpGet get = new HttpGet(url);

            Document doc = restAPIClient.execute(httpClient, get);

            authInfo = AuthInfo.parse(doc);
        }

        return authInfo;
    }

    public void login(TableauQueryParameters queryParameters) throws IOException,
                                                               MIException {
        switch (connectionProfile.getAuthType()) {
            case TRUSTED:
                // The ticket is requested and discarded here; the call only confirms the server
                // issues one, and getData requests its own ticket for each data call.
                getTrustedTicket(queryParameters);
                log.debug("Authorization to WEB API via Trusted ticket is successful");

                break;
            case TABLEAU:
                // The version string is parsed as a double: 9.3 passes, 10.5 is rejected, and a
                // value that is not a plain number, such as 8.3.1, throws NumberFormatException.
                if (Double.parseDouble(getAuthInfo().getProductVersion()) >= 10) {
                    throw new MIRuntimeException(
                            "The legacy tableau auth method does works for Tableau versions <= 9");
                }
                String loginurl = String.format("%s/auth/login.xml", connectionProfile.getServer());
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("username", connectionProfile.getUsername()));
                nvps.add(new BasicNameValuePair("password", connectionProfile.getPassword()));
                nvps.add(new BasicNameValuePair("target_site", connectionProfile.getSite()));
                UrlEncodedFormEntity params = new UrlEncodedFormEntity(nvps);
                HttpPost legacyPost = new HttpPost(loginurl);
                legacyPost.setEntity(params);

                loginResp = restAPIClient.execute(httpClient, legacyPost);
                // Success is judged by the document's root element being successful_login; any
                // other root fails the login.
                Elements root = loginResp.select(":root");
                if (root != null && root.is("successful_login")) {
                    log.debug("Authorization to WEB API via login/password is successful");
                } else {
                    log.error("Unexpected login response: {}", loginResp);
                    throw new MIRuntimeException(
                            "Unexpected login response. Check your credentials and site");
                }

                break;
            default:
                String RSALoginUrl = connectionProfile.getServer() + getAuthInfo().getLoginUrl();
                // The login URL is taken from the cached auth info before it is cleared. The next
                // getAuthInfo call then fetches a fresh auth document, and its modulus, exponent
                // and token are all used for this post.
                authInfo = null;
                String encryptedPass = CryptUtils.getEncryptedPass(getAuthInfo().getModulus(),
                        getAuthInfo().getExponent(), connectionProfile.getPassword());
                HttpPost loginPost = new HttpPost(RSALoginUrl);
                List<NameValuePair> nvps2 = new ArrayList<NameValuePair>();
                nvps2.add(new BasicNameValuePair("authenticity_token",
                        getAuthInfo().getAuthenticityToken()));
                nvps2.add(new BasicNameValuePair("crypted", encryptedPass));
                nvps2.add(new BasicNameValuePair("username", connectionProfile.getUsername()));
                // A null site is sent as an empty target_site, so the field is always present in
                // this form.
                if (connectionProfile.getSite() != null) {
                    nvps2.add(new BasicNameValuePair("target_site", connectionProfile.getSite()));
                } else {
                    nvps2.add(new BasicNameValuePair("target_site", ""));
                }
                loginPost.setEntity(new UrlEncodedFormEntity(nvps2));

                loginResp = restAPIClient.execute(httpClient, loginPost);
                Elements docRoot = loginResp.select(":root");
                if (docRoot != null && docRoot.is("successful_login")) {
                    log.debug("Authorization to WEB API via encrypted login/password is successful");
                } else {
                    log.error("Unexpected login response: {}", loginResp);
                    throw new MIRuntimeException(
                            "Unexpected login response. Check your credentials and site");
                }
                break;

        }
    }

    public void logout(TableauQueryParameters queryParameters) throws IOException,
                                                               MIException {
        // The logout path comes from the auth info, but the host comes from the query parameters
        // rather than the profile's server.
        String logOutUrl = queryParameters.getServerWithPort() + getAuthInfo().getLogoutUrl();
        HttpGet logoutGet = new HttpGet(logOutUrl);
        String logoutResp = restAPIClient.executeRequest(httpClient, logoutGet);
        log.debug(StringUtils.trimToSize(logoutResp, 100));
    }


    public InputStream getData(CommandType command, TableauQueryParameters queryParameters) throws IOException,
            MIException {
        return getData(command, queryParameters, null);
    }

    public InputStream getData(CommandType command, TableauQueryParameters queryParameters,
                               List<? extends ExternalFilterCriteria> promptFilters) throws IOException,
            MIException {
        log.debug(String.format("Executing %s command...", command));

        // The format derived from the command becomes the first query parameter.
        TableauUrlBuilder urlBuilder = new TableauUrlBuilder(queryParameters.getServerWithPort(),
                                                             queryParameters.getExternalReportId(),
                                                             getDataFormat(command));

        if (queryParameters.isForceRefresh()) {
            urlBuilder.setRefresh(true);
        }

        urlBuilder.setSite(connectionProfile.getSite());

        // A new ticket is fetched for every call because the builder consumes it when it builds
        // the URL.
        if (connectionProfile.getAuthType().equals(TableauSettings.TableauAuthType.TRUSTED)) {
            urlBuilder.setTrustedTicket(getTrustedTicket(queryParameters));
        }

        if (queryParameters.isUseImageSize()) {
            // Width and height go as two values of one :size pair, in that order.
            urlBuilder.addParam(":size", Arrays.asList(String.valueOf(queryParameters.getImageWidth()),
                                                String.valueOf(queryParameters.getImageHeight())));
        }

        // Copying into a new list lets prompt filters be appended without adding them to the list
        // getTableauFilters returns; filters from the query parameters come before prompt filters
        // in the URL.
        List<ExternalFilterCriteria> tableauFilters =
                new ArrayList<>(queryParameters.getTableauFilters());

        if (promptFilters != null && !promptFilters.isEmpty()) {
            tableauFilters.addAll(promptFilters);
        }

        if (CollectionUtils.isNotEmpty(tableauFilters)) {
            for (ExternalFilterCriteria filter : tableauFilters) {
                // Each filter adds its own pair, so a filter name that appears in both sources is
                // sent twice.
                urlBuilder.addParam(filter.getFilterName(), filter.getFilterValues());
            }
        }

        String strUrl = urlBuilder.build();
        log.debug("getWorkbookView: {}", strUrl);

        HttpGet dataGet = new HttpGet(strUrl);

        return restAPIClient.executeAndGetStream(httpClient, dataGet);
    }

    public List<Workbook> getWorkbooks() throws IOException, MIException {
        log.debug("Loading workbooks");
        String url = String.format("%s%s&all=true", connectionProfile.getServer(), getAuthInfo().getWorkbooksUrl());
        HttpGet get = new HttpGet(url);

        Document workbooksDoc = restAPIClient.execute(httpClient, get);

        // Every workbook element in the response becomes one Workbook, in document order.
        Elements elements = workbooksDoc.select("workbook");
        Iterator<Element> elementIterator = elements.iterator();

        List<Workbook> res = new ArrayList<>();
        while (elementIterator.hasNext()) {
            Element currElement = elementIterator.next();

            Workbook currWorkbook = parseWorkbook(currElement);

            res.add(currWorkbook);
        }

        log.debug("Workbooks loaded: {}", res.size());

        return res;
    }

    public List<View> getViewsByWorkbook(Workbook workbook) throws IOException, MIException {
        log.debug("Loading views from workbook '{}'", workbook.getName());
        String url = String.format("%s%s&all=true", connectionProfile.getServer(), getAuthInfo().getViewsUrl());

        throw new RuntimeException("Not implemented");
    }

    private String getUrlServer(TableauQueryParameters queryParameters) throws TrustedAuthException {
        String urlServer = queryParameters.getServerWithPort();

        if (connectionProfile.getAuthType().equals(TableauSettings.TableauAuthType.TRUSTED)) {
            return urlServer + "/trusted/" + getTrustedTicket(queryParameters);
        }

        return urlServer;
    }

    /**
     * getSchema, getCSV and query all download CSV; any command without a mapping raises
     * MIRuntimeException.
     */
    private String getDataFormat(CommandType command) {
        switch (command) {
            case getSchema:
            case getCSV:
            case query:
                return "csv";
            case getImage:
                return "png";
            case getPDF:
                return "pdf";
            default:
                throw new MIRuntimeException("Unknown plugin command!");
        }
    }

    /**
     * Posts the trusted user, plus target_site when the site is not blank, to server/trusted and
     * returns the response body as the ticket.
     */
    private String getTrustedTicket(TableauQueryParameters queryParameters) throws TrustedAuthException {
        try {
            log.debug("Get trusted ticket");
            HttpPost post = new HttpPost(queryParameters.getServerWithPort() + "/trusted");
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("username", queryParameters.getTrustedUser()));

            if (!StringUtils.isNullOrWhitespace(connectionProfile.getSite())) {
                params.add(new BasicNameValuePair("target_site", connectionProfile.getSite()));
            }

            post.setEntity(new UrlEncodedFormEntity(params));
            String responseBody = restAPIClient.executeRequest(httpClient, post);
            // A body of -1, or an HTML page in place of a bare ticket, means no ticket was issued
            // and raises TrustedAuthException.
            if (responseBody.equals("-1")) {
                throw new TrustedAuthException();
            }
            if (responseBody.contains("DOCTYPE html")) {
                throw new TrustedAuthException();
            }
            log.debug("Trusted ticket received");
            return responseBody;
        } catch (TrustedAuthException trustedAuthException) {
            throw trustedAuthException;
        } catch (IOException | MIException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The repository-url text serves as the workbook id, and 'project name' selects a name element
     * inside the project element. Any missing element makes text() throw NullPointerException.
     */
    private Workbook parseWorkbook(Element element) {
        String name = element.select("name").first().text();
        String id = element.select("repository-url").first().text();
        String project = element.select("project name").first().text();

        return new Workbook(name, id, project);
    }

    /**
     * Builds a map from site name to site id out of the stored login response.
     */
    public Map<String, String> getSites() throws MIException {
        // Without a stored form-login response, as under trusted auth or before login, there are
        // no sites to read.
        if (loginResp == null) {
            log.error("Unexpected login response: {}", loginResp);
            throw new MIException("Unauthorized. Check your credentials");
        }

        Map<String, String> sitesNameIdPair = new HashMap<>();
        Elements elements = loginResp.select("site");
        for (Element element : elements) {
            // The key is the string form of the first child node with newlines removed; if a name
            // repeats, only the last id is kept.
            sitesNameIdPair.put(
                    element.childNode(0).toString().replaceAll("\n", ""),
                    element.attr("id")
            );
        }

        return sitesNameIdPair;
    }
}
