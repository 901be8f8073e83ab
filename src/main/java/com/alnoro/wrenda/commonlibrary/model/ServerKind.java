package com.alnoro.wrenda.commonlibrary.model;

/** The servers that the server configuration and the developer settings switch between. */
public enum ServerKind {
    /** The production servers. */
    LIVE,
    /** The staging servers. */
    STAGE,
    /** A server whose URL is entered in the developer settings. */
    CUSTOM
}
