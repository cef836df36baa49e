/*
 * Holds one shared AI access instance whose empty anonymous body relies only on the interface's
 * default methods.
 */
package com.calvodex.pam360.connector;

import com.calvodex.pamai.connector.PAMAIAccessInterface;

public class PAMAIConnector { 
	public static PAMAIAccessInterface pamAIAccess = new PAMAIAccessInterface() {
	};
}
