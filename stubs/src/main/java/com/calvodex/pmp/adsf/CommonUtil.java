// Stand-in for com.calvodex.pmp.adsf.CommonUtil, the host server's ADS-framework glue: only the members this module calls.
package com.calvodex.pmp.adsf;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CommonUtil {
    /** The login has given the request its user (the USER_ID attribute the host's readers take); the user id is kept in the session too. */
    public static ClientRequestHandler updateUserIdInSession(HttpServletRequest request, HttpServletResponse response) {
        request.getSession().setAttribute("USER_ID", request.getAttribute("USER_ID"));
        return new ClientRequestHandler(request, response);
    }

    /** Parses "yyyy-MM-dd HH:mm:ss" in the server's time zone. */
    public static Timestamp getDateFromString(String date) throws ParseException {
        return new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime());
    }
}
