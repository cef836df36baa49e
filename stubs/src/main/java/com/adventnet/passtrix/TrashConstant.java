// Stand-in for com.adventnet.passtrix.TrashConstant, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

public class TrashConstant {
    // Trash type id of the module's elevation-account rows (PAM_ResElevationAccounts).
    public static final long PAM_RESELEVATIONACCOUNTS = 1L;
}
