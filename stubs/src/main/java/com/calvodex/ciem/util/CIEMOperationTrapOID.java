// Stand-in for com.calvodex.ciem.util.CIEMOperationTrapOID, the maker's CIEM module SNMP trap numbers.
package com.calvodex.ciem.util;

public class CIEMOperationTrapOID {
    /** The trap OID suffix of a CIEM audit operation, or null when it is not a CIEM operation: the CIEM module's operations are not audited in this build. */
    public static Long getOidForOperation(String operationType) {
        return null;
    }
}
