// Stand-in for com.calvodex.amp.pam.AMPPAMConnector, the maker's AMP module hook holder: this module installs its implementation here.
package com.calvodex.amp.pam;

public class AMPPAMConnector {
    public static AMPPAMAccessInterface ampPamAccess;
}
