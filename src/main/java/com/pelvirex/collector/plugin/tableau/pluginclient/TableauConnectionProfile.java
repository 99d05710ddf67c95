/*
 * Declares the connection details a Tableau collector plugin exposes on top of the generic
 * ConnectionProfile: server, credentials, authentication type, site and HTTP client parameters.
 */
package com.pelvirex.collector.plugin.tableau.pluginclient;

import com.pelvirex.collector.plugin.pluginterface2.client.ConnectionProfile;
import com.pelvirex.collector.plugin.tableau.settings.TableauHttpClientParameters;
import com.pelvirex.collector.plugin.tableau.settings.TableauSettings;

public interface TableauConnectionProfile extends ConnectionProfile {
    String getServer();
    
    String getUsername();
    
    String getPassword();
    
    TableauSettings.TableauAuthType getAuthType();
    
    String getSite();
    
    TableauHttpClientParameters getHttpClientParameters();
}
