/*
 * Holds the plugin's settings and also serves as the connection profile that RandomPluginClient is
 * built from. Each field is bound to a property key through @Property or @PropertyArray, and its
 * initializer gives the value held until a setter or that binding replaces it. In Report.getData,
 * limit sets how many rows are generated, and the username and password are hashed into a value
 * passed to the generator factory. The credential getters never return null.
 */
package com.pelvirex.collector.plugin.sample;

import com.pelvirex.collector.plugin.pluginterface2.client.ConnectionProfile;
import com.pelvirex.collector.plugin.settings.PluginSettings;
import com.pelvirex.collector.plugin.settings.di.Property;
import com.pelvirex.collector.plugin.settings.di.PropertyArray;

import java.util.Arrays;
import java.util.List;

public class SampleSettings extends PluginSettings implements ConnectionProfile {

    /**
     * Row count for generated data; the setter accepts any int, and RandomPlugin.getDataFromSource
     * is what rejects zero or negative values.
     */
    @Property("limit")
    private int limit = 100;
    /**
     * Arrays.asList gives fixed-size lists, so calling add or remove on these defaults throws
     * UnsupportedOperationException; replace a whole list through its setter instead.
     */
    @PropertyArray("listOfDomains")
    private List<String> listOfDomains = Arrays.asList("yahoo.co.uk", "mail.com", "outlook.com", "safe-mail.net");
    @PropertyArray("listOfFirstNames")
    private List<String> listOfFirstNames = Arrays.asList("Michael", "Jacob", "Alex", "Tyler", "Daniel");
    @PropertyArray("listOfLastNames")
    private List<String> listOfLastNames = Arrays.asList("Smith", "Snow", "Jones");
    @PropertyArray("listOfCountries")
    private List<String> listOfCountries = Arrays.asList("Ukraine", "USA", "China");
    @PropertyArray("listOfRegions")
    private List<String> listOfRegions = Arrays.asList("Africa", "East Asia", "Latin America", "Europe");
    /**
     * Nothing in this class keeps minValue at or below maxValue.
     */
    @Property("minValue")
    private int minValue = 10;
    @Property("maxValue")
    private int maxValue = 100000;

    public List<String> getListOfRegions() {
        return listOfRegions;
    }

    public void setListOfRegions(List<String> listOfRegions) {
        this.listOfRegions = listOfRegions;
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public List<String> getListOfCountries() {
        return listOfCountries;
    }

    public void setListOfCountries(List<String> listOfCountries) {
        this.listOfCountries = listOfCountries;
    }

    public List<String> getListOfDomains() {
        return listOfDomains;
    }

    public void setListOfDomains(List<String> listOfDomains) {
        this.listOfDomains = listOfDomains;
    }

    public List<String> getListOfFirstNames() {
        return listOfFirstNames;
    }

    public void setListOfFirstNames(List<String> listOfFirstNames) {
        this.listOfFirstNames = listOfFirstNames;
    }

    public List<String> getListOfLastNames() {
        return listOfLastNames;
    }

    public void setListOfLastNames(List<String> listOfLastNames) {
        this.listOfLastNames = listOfLastNames;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public String getUsername() {
        String userName = "";
        if (super.getUsername() != null)
            userName = super.getUsername();
        return userName;
    }

    @Override
    public String getPassword() {
        String password = "";
        if (super.getPassword() != null)
            password = super.getPassword();
        return password;
    }
}
