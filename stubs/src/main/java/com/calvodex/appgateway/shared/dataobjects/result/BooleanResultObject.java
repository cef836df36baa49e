// Stand-in for com.calvodex.appgateway.shared.dataobjects.result.BooleanResultObject, the application-gateway engine's yes/no result: a plain data holder.
package com.calvodex.appgateway.shared.dataobjects.result;

public record BooleanResultObject(boolean status, String message) {
}
