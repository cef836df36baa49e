/*
 * Wires the PAM implementations into the shared static fields of several connector classes, so
 * code that calls through those connectors reaches these singletons. changeObjects must run before
 * those fields are read; prePopulateTable has an empty body.
 */
package com.calvodex.pam360.utils;

import com.adventnet.passtrix.pam.PAMConnector;
import com.calvodex.amp.pam.AMPPAMConnector;
import com.calvodex.appgateway.cli.components.probe.AGPAMConnector;
import com.calvodex.pam360.AGPAMAccessUtil;
import com.calvodex.pam360.AMPAccessUtil;
import com.calvodex.pam360.PAMResourceTypeUtil;
import com.calvodex.pam360.PAMTabViewUtils;
import com.calvodex.pam360.PMPAccessUtil;
import com.calvodex.pam360.agent.sensor.PAMSensorImpl;
import com.calvodex.pam360.connector.PAMAIConnector;
import com.calvodex.pamai.connector.PAMCommonAccessUtil;

public class PAMUtil {


    public static void changeObjects() {
        PAMConnector.homeTab = PAMTabViewUtils.getInstance();
        PAMConnector.pamAccess = PMPAccessUtil.getInstance();
        AMPPAMConnector.ampPamAccess = AMPAccessUtil.getInstance();
        PAMConnector.resourceTypes = PAMResourceTypeUtil.getInstance();
        PAMAIConnector.pamAIAccess = PAMCommonAccessUtil.getInstance();
        AGPAMConnector.agPamAccess = AGPAMAccessUtil.getInstance();
        PAMConnector.pamSensor = PAMSensorImpl.getInstance();
    }


    /**
     * The body is empty, so calling this currently has no effect.
     */
    public static void prePopulateTable() {

    }

}
