/*
 * Builds the SNMP trap OID for an operation, trying the PAM table, then the CIEM table, and
 * finally the AMP connector.
 */
package com.calvodex.pam360.utils;

import com.adventnet.passtrix.discovery.AMPConnector;
import com.calvodex.ciem.util.CIEMOperationTrapOID;

public class PamSnmpTrapOID {
    public static String getTrapOID(String operationType) throws Exception {


        String baseOID = ".1.3.6.1.4.1.2162.100.4.1.2.";

        //PAM Operations
        Long operationOID = PAMOperationTrapOID.getOidForOperation(operationType);

        // The CIEM lookup runs only when the PAM lookup returned null, so a PAM mapping wins, e.g.
        // a PAM number of 10005 yields the base string followed by 10005.
        operationOID = operationOID == null ? CIEMOperationTrapOID.getOidForOperation(operationType) : operationOID;

        if (operationOID != null) {
            return baseOID + operationOID;
        } else {
            // Operations that neither table knows are resolved entirely by the AMP connector, and
            // its string is returned unchanged.
            return AMPConnector.ampAccess.getAmpSnmpTrapOID(operationType);
        }


    }
}
