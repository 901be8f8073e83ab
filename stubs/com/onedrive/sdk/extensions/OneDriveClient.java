// Stand-in for the OneDrive SDK's OneDriveClient and its Builder (members by the SDK's shipped
// short names: Builder.a(config) fromConfig, Builder.a(activity, callback) loginAndBuildClient).
// The drive it opens is the albums folder on this machine (sdkstubs.AlbumsFolder, the system
// property "stubs.albums.dir"); the log-in signs in the plain account of this machine.
package com.onedrive.sdk.extensions;

import android.app.Activity;

import com.onedrive.sdk.authentication.IAccountInfo;
import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;

public class OneDriveClient implements IOneDriveClient {
    private final IClientConfig config;

    OneDriveClient(IClientConfig config) {
        this.config = config;
    }

    @Override
    public IAuthenticator a() {
        return config.getAuthenticator();
    }

    @Override
    public IDriveRequestBuilder b() {
        return new IDriveRequestBuilder(config);
    }

    public static class Builder {
        private IClientConfig config;

        public Builder a(IClientConfig config) {
            this.config = config;
            return this;
        }

        public void a(Activity activity, final ICallback<IOneDriveClient> callback) {
            final MSAAuthenticator authenticator = config.getAuthenticator();
            authenticator.a(config.d(), config.b(), activity, config.e());
            // Signs in at once without showing any page in the activity, and this stub's login
            // only ever reports success.
            authenticator.login(new ICallback<IAccountInfo>() {
                @Override
                public void a(IAccountInfo accountInfo) {
                    callback.a(new OneDriveClient(config));
                }

                @Override
                public void a(ClientException error) {
                    callback.a(error);
                }
            });
        }
    }
}
