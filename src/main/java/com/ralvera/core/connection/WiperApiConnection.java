/*
 * Describes a connection to the Wiper API. Each request names a controller, serializes itself to
 * JSON and builds its own result from the response. executeRequest runs a request asynchronously,
 * while the connection holds the server info and the auth token.
 */
package com.ralvera.core.connection;

import com.ralvera.ArgumentChecks;
import java.io.IOException;

import javax.annotation.Nullable;
import com.google.common.util.concurrent.ListenableFuture;

public interface WiperApiConnection {

  enum Controller {

    account("account"), contact("contact"), event("event"), admin("admin"), base_state("base_state"),
    chat_history("chat-history"), push_service("push_service"), whisper("whisper"), youtube("youtube"),
    playlist("playlist"), attachment("attachment"), user_album("user_album"), avatar("avatar"),
    video("video"), movie("movie"), purchase("purchase"), call("call"),
    room("room"), room_message("room_message");

    private final String path;

    private Controller(String pathValue) {
      this.path = ArgumentChecks.notBlank(pathValue);
    }

    @Override
    public final String toString() {
      // Returns the path segment, which can differ from the constant name: chat_history gives
      // chat-history.
      return path;
    }
  }

  public abstract interface Request<T> {

    public abstract boolean needsAuth();

    public abstract Controller getController();

    public abstract String toJson() throws IOException;

    public abstract String getID();

    public abstract String getApiVersion();

    /**
     * Turns the raw response text into the request's typed result, and may throw on unreadable
     * data or an API error.
     */
    public abstract T buildResult(String responseData) throws IOException, WiperApiException;

    public abstract void setResourceID(@Nullable String resourceID);
  }

  public abstract <T> ListenableFuture<T> executeRequest(Request<T> request);

  public abstract ServerInfo getServerInfo();

  public abstract AuthToken getAuthToken();

  public abstract void setServerInfo(ServerInfo serverInfo);

  public abstract void clearAuthToken();

  public abstract boolean isConnected();
}
