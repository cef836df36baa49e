// Stand-in for com.adventnet.passtrix.client.controller.AddUserGroupController, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.client.controller;

public class AddUserGroupController {

    public static String getMSPCriteria(String criteriaName) {
        throw new UnsupportedOperationException("AddUserGroupController.getMSPCriteria");
    }
}
