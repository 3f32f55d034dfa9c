/*
 * OkHttp interceptor for Graph calls that adds a Prefer header asking for immutable ids. When a
 * user context is set, it also rewrites /me paths so the call targets that user's mailbox.
 */
package com.calvodex.servicedesk.mailutils.graph;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class GraphInterceptor implements Interceptor{

	/**
	 * Null disables the /me rewriting; only the Prefer header is then added.
	 */
	private final String userContext;
	
	private GraphInterceptor(Builder builder) {
		this.userContext = builder.userContext;
	}

    @Override
    public Response intercept(final Chain chain) throws IOException {
        Request request = chain.request();
        // addHeader appends, so a Prefer header already on the request is kept alongside this one.
        request = request.newBuilder()
				.addHeader("Prefer", "IdType=\"ImmutableId\"")
				.build();

		// Redirect /me requests to the configured user's mailbox
		if (this.userContext != null) {
			String url = request.url().toString();
			// With context "x", ".../v1.0/me/messages" becomes ".../v1.0/users/x/messages" and
			// ".../me?$top=1" becomes ".../users/x?$top=1". A URL ending in "/me" is cut at its
			// last "/me", and "/users/x" is appended.
			if (url.contains("/me/") || url.contains("/me?") || url.endsWith("/me")) {
				url = url.replace("/me/", "/users/" + this.userContext + "/");
				url = url.replace("/me?", "/users/" + this.userContext + "?");

				if (url.endsWith("/me")) {
					url = url.substring(0, url.lastIndexOf("/me")) + "/users/" + this.userContext;
				}

				request = request.newBuilder().url(url).build();
			}
		}
        return chain.proceed(request);
    }
	
	public static Builder builder() {
		return new Builder();
	}
	
	public static class Builder {
		private String userContext;
		public Builder withUserContext(String userContext) {
			this.userContext = userContext;
			return this;
		}
		
		public GraphInterceptor build() {
			return new GraphInterceptor(this);
		}
	}
}
