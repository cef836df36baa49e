// Stand-in for com.calvodex.appgateway.cli.AgAPI, the maker's application-gateway engine entry: result handlers are kept for the engine to call.
package com.calvodex.appgateway.cli;

import com.calvodex.appgateway.cli.resources.interfaces.work.AppgatewayTaskResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class AgAPI {
    public static final List<AppgatewayTaskResult> resultHandlers = new CopyOnWriteArrayList<>();
    public static Consumer<AppgatewayTaskResult> registerResultHandler = resultHandlers::add;
}
