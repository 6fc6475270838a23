/*
 * Names the kind of client that published content, each constant holding a display name that
 * fromName matches case-insensitively to turn a string back into a constant.
 */
package com.elverel.domain.content.publishing;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public enum PublishingClientType {
    REST("REST"),
    TAB_CMD("TABCMD"),
    DESKTOP("Desktop"),
    SYNC_CLIENT("Online Sync Client"),
    COMMANDLINE_UTIITY("Tableau Command Line Utility"),
    STARTERS("Starters"),
    SAMPLES("Samples"),
    WEB_AUTHORING("Web Authoring"),
    REVERT("Revert workbook"),
    BACKGROUNDER("Backgrounder"),
    UNKNOWN("Unknown"),
    BUNDLES("Bundles");
    
    private String m_name;
    
    private PublishingClientType(String name)
    {
        this.m_name = name;
    }
    
    public String getName()
    {
        return this.m_name;
    }
    
    /**
     * Scans values() in declaration order and returns the first match ignoring case, so "rest" or
     * "REST" both give REST; null, blank or unmatched input throws IllegalArgumentException.
     */
    public static PublishingClientType fromName(String name)
    {
        if (StringUtils.isNotBlank(name))
        {
            for (PublishingClientType pct : PublishingClientType.values())
            {
                if (Objects.equals(name.toLowerCase(), pct.getName().toLowerCase()))
                {
                    return pct;
                }
            }
        }
        
        throw new IllegalArgumentException("Couldn't identify PublishingClientType using name: " + name);
    }
}
