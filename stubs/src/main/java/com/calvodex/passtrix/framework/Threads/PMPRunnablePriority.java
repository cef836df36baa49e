// Stand-in for com.calvodex.passtrix.framework.Threads.PMPRunnablePriority, the host's job priority: only the values this module uses.
package com.calvodex.passtrix.framework.Threads;

public enum PMPRunnablePriority {
    ANONYMOUS
}
