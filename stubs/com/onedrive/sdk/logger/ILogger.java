// Stand-in for the OneDrive SDK's ILogger (the app names setLoggingLevel by the SDK's shipped
// short name a).
package com.onedrive.sdk.logger;

public interface ILogger {
    void a(LoggerLevel level);

    LoggerLevel getLoggingLevel();
}
