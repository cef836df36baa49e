// Stand-in for com.adventnet.mfw.service.Service, the host server's module service interface, not served by any registry.
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service {

    void create(DataObject serviceDO) throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    void destroy() throws Exception;
}
