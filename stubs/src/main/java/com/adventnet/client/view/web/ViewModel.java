// Stand-in for the host web client's view model (com.adventnet.client.view.web.ViewModel), not served by any registry: the view's name and controller.
package com.adventnet.client.view.web;

public class ViewModel {

    private final String viewName;
    private final ViewController controller;

    public ViewModel(String viewName, ViewController controller) {
        this.viewName = viewName;
        this.controller = controller;
    }

    public String getViewName() {
        return viewName;
    }

    public ViewController getController() {
        return controller;
    }
}
