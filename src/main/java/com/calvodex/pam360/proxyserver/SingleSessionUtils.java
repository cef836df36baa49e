/*
 * Holds reusable query decorators for the single-session gateway table
 * AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS. Each function adds columns and one join onto the
 * SelectQueryImpl it is given, then returns that same object, so decorators can be chained with
 * andThen. Because the query is changed in place, applying a decorator twice adds a second join to
 * the same table.
 */
package com.calvodex.pam360.proxyserver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;

import java.util.function.Function;

public class SingleSessionUtils {

    /**
     * Adds the resource id, URL and session-recording flag from Ptrx_Resource, joined on
     * RESOURCE_ID = RESOURCEID with join type 2.
     */
    private static Function<SelectQueryImpl, SelectQueryImpl> addResourceJoin = (selectQueryObj) -> {

        selectQueryObj.addSelectColumn(new Column("Ptrx_Resource", "RESOURCEID"));
        selectQueryObj.addSelectColumn(new Column("Ptrx_Resource", "RESOURCEURL"));
        selectQueryObj.addSelectColumn(new Column("Ptrx_Resource", "GATEWAY_SESSION_RECORDING"));

        selectQueryObj.addJoin(new Join("AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS", "Ptrx_Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCEID"}, 2));

        return selectQueryObj;
    };

    public static Function<SelectQueryImpl, SelectQueryImpl> getResourceDetailsJoin() {
        return addResourceJoin;
    }

    public static Function<SelectQueryImpl, SelectQueryImpl> getCurrentOrgDetailsJoin(){
        return addCurrentOrgDetailsJoin;
    }


    private static Function<SelectQueryImpl, SelectQueryImpl> addAccountJoin = (selectQuery) -> {
        selectQuery.addSelectColumn(new Column("Ptrx_Account","ACCOUNTID"));
        selectQuery.addSelectColumn(new Column("Ptrx_Account","LOGINNAME"));

        selectQuery.addJoin(new Join("AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS","Ptrx_Account",new String[] {"ACCOUNT_ID"},new String[] {"ACCOUNTID"},1));

        return selectQuery;
    };

    /**
     * Links the session's JSESSION_ID to PTRX_CURRENTORGINSESSION.SESSION_ID to expose the
     * organization stored for that login session; it uses join type 1, unlike the resource join's
     * type 2.
     */
    private static Function<SelectQueryImpl,SelectQueryImpl> addCurrentOrgDetailsJoin=(selectQuery)->{

        selectQuery.addSelectColumn(new Column("PTRX_CURRENTORGINSESSION","SESSION_ID"));
        selectQuery.addSelectColumn(new Column("PTRX_CURRENTORGINSESSION","ORGID"));

        selectQuery.addJoin(new Join("AMP_HTTPS_GATEWAY_SINGLE_SESSION_DETAILS","PTRX_CURRENTORGINSESSION",new String[]{"JSESSION_ID"},new String[]{"SESSION_ID"},1));

        return selectQuery;


    };

}
