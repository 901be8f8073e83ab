package com.zalrolix.fplib.workflow.selectphoto;

/**
 * What a picker page shows: not decided yet, the source's login, or its photo list. The ordinal is
 * kept in saved state.
 */
public enum SelectMode {
    Unknown,
    Login,
    PhotoList
}
