/*
 * Shared constants: the path appended to the cached bridge URL for tunneled calls, two execution
 * mode codes and two labels.
 */
package com.calvodex.pam360.integration.pta;

public class QNTRLConstants {
    
    public static final String QNTRL_BRIDGE_ENDPOINT = "/rest/api_v1/circuits";
    
    public static final int EXEC_ON_DEMAND = 1;
    
    public static final int EXEC_SCHEDULED = 2;
    
    public static final String PTA = "PTA";
    
    public static final String QNTRL = "QNTRL";
}
