// Stand-in for com.calvodex.appgateway.shared.dataobjects.result.ResultObject, the application-gateway engine's call result: a plain data holder.
package com.calvodex.appgateway.shared.dataobjects.result;

public record ResultObject<T>(boolean status, String message, T resultData) {
}
