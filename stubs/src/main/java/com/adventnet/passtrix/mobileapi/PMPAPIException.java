// Stand-in for com.adventnet.passtrix.mobileapi.PMPAPIException, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.mobileapi;

public class PMPAPIException extends Exception {

    public PMPAPIException(String message) {
        super(message);
    }
}
