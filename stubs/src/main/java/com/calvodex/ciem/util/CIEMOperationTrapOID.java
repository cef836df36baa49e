// Stand-in for com.calvodex.ciem.util.CIEMOperationTrapOID, the maker's CIEM module SNMP trap numbers: the CIEM module is not written yet.
package com.calvodex.ciem.util;

public class CIEMOperationTrapOID {
    /** The trap OID suffix of a CIEM audit operation, or null when it is not a CIEM operation. */
    public static Long getOidForOperation(String operationType) {
        throw new UnsupportedOperationException("CIEMOperationTrapOID.getOidForOperation");
    }
}
