/*
 * Carries the paging, cursor, filter and sort options for session and event queries. Most setters
 * have a String overload that parses raw request text and falls back to a default or keeps the
 * current value when the text is missing or malformed. Defaults are page 0, page size 10,
 * ascending order, sensor events hidden, only user-started processes shown, and category ALL.
 */
package com.calvodex.pam360.agent.sensor;

import java.sql.Timestamp;

public class SessionParams
{

    /**
     * Page-size bounds exposed to callers; the setters below do not consult them.
     */
    public static final int MIN_PAGE_SIZE = 10;
    public static final int MAX_PAGE_SIZE = 100;

    public enum EventsCategory
    {
        ALL,
        MANAGED,
        UNMANAGED
    }

    private Long auditId = null;
    private Integer page = 0;
    private String searchText;
    private String eventsFilter = "";
    private EventsCategory eventsCategory = EventsCategory.ALL;
    private Integer pageSize = 10;
    private boolean isTotalRowCountNeeded = false;
    private Long cursorId = null;
    private Timestamp cursorTime = null;
    private Boolean isAscending = true;
    private Boolean isHideSensorEvents = true;
    private Boolean isShowOnlyUserStartedProcesses = true;

    public Long getAuditId()
    {
        return auditId;
    }

    /**
     * Any null or non-numeric text, for example "12a", clears the audit id to null, because
     * Long.parseLong throws NumberFormatException for both.
     */
    public void setAuditId(String auditId)
    {
        try {
            this.auditId = Long.parseLong(auditId);
        } catch(NumberFormatException e) {
            this.auditId = null;
        }
    }

    public void setAuditId(Long auditId)
    {
        this.auditId = auditId;
    }

    public Integer getPage()
    {
        return page;
    }

    /**
     * Unparsable or null text resets the page to 0 rather than keeping an earlier value.
     */
    public void setPage(String page)
    {
        try {
            this.page = Integer.parseInt(page);
        } catch(NumberFormatException e) {
            this.page = 0;
        }
    }

    public void setPage(Integer page)
    {
        this.page = page;
    }

    public Integer getPageSize()
    {
        return pageSize;
    }

    /**
     * Only positive sizes are stored; 0 or -5 leaves the previous size, so the default of 10
     * survives.
     */
    public void setPageSize(Integer pageSize)
    {
        if(pageSize > 0) {
            this.pageSize = pageSize;
        }
    }

    /**
     * Unlike the Integer overload, any parsed value is stored, including zero or negatives such as
     * "-5"; unparsable or null text keeps the current size.
     */
    public void setPageSize(String size)
    {
        try {
            pageSize = Integer.parseInt(size);
        } catch(NumberFormatException e) {
            // ignore
        }
    }

    public String getSearchText()
    {
        return searchText;
    }

    /**
     * Null is ignored, so the text stays null until a non-null value is set and is never cleared
     * back to null.
     */
    public void setSearchText(String searchText)
    {
        if(searchText != null) {
            this.searchText = searchText;
        }
    }

    public String getEventsFilter()
    {
        return eventsFilter;
    }

    /**
     * Null is ignored, so the filter keeps its initial non-null value until set.
     */
    public void setEventsFilter(String eventsFilter)
    {
        if(eventsFilter != null) {
            this.eventsFilter = eventsFilter;
        }
    }

    public boolean isTotalRowCountNeeded()
    {
        return isTotalRowCountNeeded;
    }

    public void setTotalRowCountNeeded(boolean totalRowCountNeeded)
    {
        isTotalRowCountNeeded = totalRowCountNeeded;
    }

    public EventsCategory getEventsCategory()
    {
        return eventsCategory;
    }

    /**
     * Matching ignores case, so "Managed" gives MANAGED; null or any other text gives ALL.
     */
    public void setEventsCategory(String eventsCategory)
    {
        if("managed".equalsIgnoreCase(eventsCategory)) {
            this.eventsCategory = EventsCategory.MANAGED;
        } else if("unmanaged".equalsIgnoreCase(eventsCategory)) {
            this.eventsCategory = EventsCategory.UNMANAGED;
        } else {
            this.eventsCategory = EventsCategory.ALL;
        }
    }

    public Long getCursorId()
    {
        return cursorId;
    }

    /**
     * Null or non-numeric text clears the cursor to null.
     */
    public void setCursorId(String cursorId)
    {
        try {
            this.cursorId = Long.parseLong(cursorId);
        } catch(NumberFormatException e) {
            this.cursorId = null;
        }
    }

    public Timestamp getCursorTime()
    {
        return cursorTime;
    }

    /**
     * Reads the text as milliseconds since the epoch; because every Exception is caught, null or
     * bad text leaves the cursor time null.
     */
    public void setCursorTime(String cursorTime)
    {
        try {
            long value = Long.parseLong(cursorTime);
            this.cursorTime = new Timestamp(value);
        } catch(Exception e) {
            this.cursorTime = null;
        }
    }

    public Boolean getAscending()
    {
        return isAscending;
    }

    public void setAscending(Boolean ascending)
    {
        isAscending = ascending;
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any case, so "yes" or "1" give false;
     * null keeps the current order.
     */
    public void setAscending(String ascending)
    {
        if(ascending != null) {
            isAscending = Boolean.parseBoolean(ascending);
        }
    }

    public Boolean getHideSensorEvents()
    {
        return isHideSensorEvents;
    }

    /**
     * Same rule as setAscending(String): null keeps the current flag, and any text other than
     * "true" turns it off.
     */
    public void setHideSensorEvents(String hideSensorEvents)
    {
        if(hideSensorEvents != null) {
            isHideSensorEvents = Boolean.parseBoolean(hideSensorEvents);
        }
    }

    public Boolean getShowOnlyUserStartedProcesses()
    {
        return isShowOnlyUserStartedProcesses;
    }

    /**
     * Same rule: null keeps the current flag, and text other than "true" in any case sets it to
     * false.
     */
    public void setShowOnlyUserStartedProcesses(String showOnlyUserStartedProcesses)
    {
        if(showOnlyUserStartedProcesses != null) {
            isShowOnlyUserStartedProcesses = Boolean.parseBoolean(showOnlyUserStartedProcesses);
        }
    }
}
