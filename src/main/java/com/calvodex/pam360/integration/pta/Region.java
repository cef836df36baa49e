/*
 * Defines the supported regions, each with a short code, a display name and three base domains:
 * accounts, developer console and API. A static map built when the enum loads lets callers resolve
 * a region from its code. getRegionsForClient turns all regions into display/value pairs for a
 * client list. The accounts and API domains are read through PasstrixliteUtil.getSystemProperty
 * with the built-in domain passed as the second argument, while the developer console domain is
 * always the built-in one.
 */
package com.calvodex.pam360.integration.pta;

import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public enum Region{
	
	US("US","United States","https://accounts.zoho.com","https://api-console.zoho.com","https://core.qntrl.com"),
	EU("EU","Europe","https://accounts.zoho.eu","https://api-console.zoho.eu","https://core.qntrl.eu"),
	IN("IN","India","https://accounts.zoho.in","https://api-console.zoho.in","https://core.qntrl.in"),
	AU("AU","Australia","https://accounts.zoho.com.au","https://api-console.zoho.com.au","https://core.qntrl.com.au"),
	CN("CN","China","https://accounts.zoho.com.cn","https://api-console.zoho.com.cn","https://core.qntrl.com.cn"),
	JP("JP","Japan","https://accounts.zoho.jp","https://api-console.zoho.jp","https://core.qntrl.jp"),
	CA("CA","Canada","https://accounts.zoho.ca","https://api-console.zoho.ca","https://core.qntrl.ca"),
	UAE("UAE","United Arab Emirates","https://accounts.zoho.ae","https://api-console.zoho.ae","https://core.qntrl.ae"),
	UK("UK","United Kingdom","https://accounts.zoho.uk","https://api-console.zoho.uk","https://core.qntrl.uk"),
	SA("SA","Saudi Arabia","https://accounts.zoho.sa","https://api-console.zoho.sa","https://core.qntrl.sa");
    private final String accountsDomain;
    private final String developerConsoleDomain;
    private final String apiEndPointDomain;
    private final String regionCode;
    private final String regionDisplay;
    
    /**
     * Keyed by regionCode and filled once in the static block below, so lookups are exact and
     * case-sensitive and "us" finds nothing.
     */
    private static final Map<String, Region> REGION_MAP = new HashMap<>();

    static {
        for (Region region : Region.values()) {
            REGION_MAP.put(region.regionCode, region);
        }
    }
    
    
	/**
	 * Parameters run code, display, accounts, console, API, which differs from the field order
	 * above, so each constant must list its values in this order.
	 */
	Region(String regionCode,String regionDisplay,String accountsDomain,String developerConsoleDomain,String apiEndPointDomain){
		this.accountsDomain=accountsDomain;
		this.developerConsoleDomain=developerConsoleDomain;
    	this.apiEndPointDomain=apiEndPointDomain;
    	this.regionCode=regionCode;
		this.regionDisplay=regionDisplay;    	
    }
    
    /**
     * The property key is the same for every region, so an override set under it replaces the
     * accounts domain whichever region is chosen.
     */
    public String getAccountsDomain() {
        return PasstrixliteUtil.getSystemProperty("qntrl.accounts.domain", this.accountsDomain);
    }
    
    public String getApiEndPointDomain() {
        return PasstrixliteUtil.getSystemProperty("qntrl.api.domain", this.apiEndPointDomain);
    }
    
    public String getDeveloperConsoleDomain() {
        return this.developerConsoleDomain;
    }
    
    public String getRegionCode() {
        return regionCode;
    }

    public String getRegionDisplay() {
        return regionDisplay;
    }
    
    /**
     * For example "EU" returns EU, while "eu", an unknown code or null (HashMap.get gives null)
     * throws IllegalArgumentException instead of returning null.
     */
    public static Region getRegionFromCode(String regionCode) {
    	Region region = REGION_MAP.get(regionCode);
        if (region == null) {
            throw new IllegalArgumentException("Invalid code " + regionCode);
        }
        return region;
    }
    
    /**
     * Entries follow declaration order, so the first object has display "United States" and value
     * "US".
     */
    public static JSONArray getRegionsForClient() {
    	JSONArray regionArray = new JSONArray();
    	 for (Region region : Region.values()) {
    		 JSONObject regionObject = new JSONObject();
    		 regionObject.put("display", region.getRegionDisplay());
    		 regionObject.put("value", region.getRegionCode());
    		 regionArray.put(regionObject);
         }
         return regionArray;
    }
}
