// Stand-in for com.calvodex.ads.fw.util.CommonUtil, the maker's ADS framework helper: only the members this module calls.
package com.calvodex.ads.fw.util;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.Persistence;

public class CommonUtil {
    /** The ADS framework shares the host's persistence. */
    public static Persistence getPersistence() {
        return PersistenceHandler.persistence;
    }
}
