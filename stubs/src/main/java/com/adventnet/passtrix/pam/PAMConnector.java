// Stand-in for com.adventnet.passtrix.pam.PAMConnector, a class of the host server that no registry serves: the hooks through which
// the host reaches the module's implementations (installed by com.calvodex.pam360.utils.PAMUtil.changeObjects).
package com.adventnet.passtrix.pam;

import com.adventnet.passtrix.HomeTabViewUtils;
import com.adventnet.passtrix.agent.sensor.PAMSensorInterface;
import com.adventnet.passtrix.resourcetype.ResourceTypeUtil;

public class PAMConnector {
    public static PAMAccessInterface pamAccess;
    public static HomeTabViewUtils homeTab;
    public static ResourceTypeUtil resourceTypes;
    public static PAMSensorInterface pamSensor;
}
