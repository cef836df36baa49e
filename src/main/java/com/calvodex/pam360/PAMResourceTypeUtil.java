package com.calvodex.pam360;

import com.adventnet.passtrix.resourcetype.ResourceTypeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PAMResourceTypeUtil extends ResourceTypeUtil {

    private PAMResourceTypeUtil() {}

    private static PAMResourceTypeUtil instance = null;

    private static final Logger LOGGER = Logger.getLogger(PAMResourceTypeUtil.class.getName());

    /**
     * Lazily creates the single instance. The constructor is private, so callers must use this
     * method.
     */
    public static PAMResourceTypeUtil getInstance(){

        if(instance==null){
            instance = new PAMResourceTypeUtil();
        }return instance;
    }

    /**
     * Copies the parent's list so adding Kubernetes never changes the list the parent returned.
     * Kubernetes is always last. A null from the parent throws before the try.
     */
    @Override
    public List<String> getPMPDefaultReourceTypes(){
        List<String> resourceTypes = super.getPMPDefaultReourceTypes();
        List<String> finalModifiedList = new ArrayList<>(resourceTypes);
        try {
            finalModifiedList.add("Kubernetes");
        }catch(Exception ex) {
            LOGGER.log(Level.SEVERE,ex.getMessage(),ex);
        }
        return finalModifiedList;
    }
}
