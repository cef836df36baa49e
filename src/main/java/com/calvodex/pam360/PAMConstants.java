package com.calvodex.pam360;

public class PAMConstants
{
   public static final String ME_PAM360="CalvoDex PAM360";
   public static final String PAM_APP_INSIGHTVM="InsightVM";
   /**
    * These identifiers are strings, so compare them with equals rather than as numbers.
    */
   public static final String AUTOMATION_ANYWHERE = "16";
   public static final String CORTEX_XSOAR = "17";
}
