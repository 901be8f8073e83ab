package com.zalrolix.fplib.events;

/**
 * Posted on the picker's event bus; carries nothing.
 */
public class LoggedInContinueFlowEvent {
}
