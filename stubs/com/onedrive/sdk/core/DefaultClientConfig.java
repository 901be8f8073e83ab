// Stand-in for the OneDrive SDK's DefaultClientConfig: an authenticator with main-looper
// executors and an in-memory logger level.
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;
import com.onedrive.sdk.logger.LoggerLevel;

import sdkstubs.MainThread;

public class DefaultClientConfig implements IClientConfig {
    private final MSAAuthenticator authenticator;
    private final IExecutors executors = new IExecutors() {
        @Override
        public void performOnForeground(Runnable runnable) {
            MainThread.post(runnable);
        }
    };
    /**
     * Sends nothing and carries only a name, unlike the SDK's provider, which makes the HTTP
     * calls.
     */
    private final IHttpProvider httpProvider = new IHttpProvider() {
        @Override
        public String getName() {
            return "albums-folder";
        }
    };
    private final ILogger logger = new ILogger() {
        private LoggerLevel level = LoggerLevel.Error;

        @Override
        public void a(LoggerLevel level) {
            this.level = level;
        }

        @Override
        public LoggerLevel getLoggingLevel() {
            return level;
        }
    };

    private DefaultClientConfig(MSAAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    public static IClientConfig createWithAuthenticator(MSAAuthenticator authenticator) {
        return new DefaultClientConfig(authenticator);
    }

    @Override
    public MSAAuthenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public IHttpProvider b() {
        return httpProvider;
    }

    @Override
    public IExecutors d() {
        return executors;
    }

    @Override
    public ILogger e() {
        return logger;
    }
}
