package androidx.webkit;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for androidx.webkit's WebViewAssetLoader, which no registry here serves: a request for
 * https://DOMAIN/PREFIX/rest is answered by the handler of that prefix with "rest"; anything else
 * is left to the web view.
 */
public final class WebViewAssetLoader {
    public interface PathHandler {
        WebResourceResponse handle(String path);
    }

    private final String mDomain;
    private final Map<String, PathHandler> mHandlers;

    private WebViewAssetLoader(String domain, Map<String, PathHandler> handlers) {
        mDomain = domain;
        mHandlers = handlers;
    }

    public WebResourceResponse shouldInterceptRequest(Uri url) {
        String path = url.getPath();
        if (!"https".equals(url.getScheme()) || !mDomain.equals(url.getAuthority()) || path == null) {
            return null;
        }
        for (Map.Entry<String, PathHandler> handler : mHandlers.entrySet()) {
            if (path.startsWith(handler.getKey())) {
                // A null from the first matching handler is returned here, while androidx tries
                // later matching handlers.
                return handler.getValue().handle(path.substring(handler.getKey().length()));
            }
        }
        return null;
    }

    public static final class Builder {
        private String mDomain = "appassets.androidplatform.net";
        private final Map<String, PathHandler> mHandlers = new LinkedHashMap<>();

        public Builder setDomain(String domain) {
            mDomain = domain;
            return this;
        }

        /**
         * There is no check here, while androidx throws IllegalArgumentException unless the prefix
         * starts and ends with '/'.
         */
        public Builder addPathHandler(String prefix, PathHandler handler) {
            mHandlers.put(prefix, handler);
            return this;
        }

        public WebViewAssetLoader build() {
            return new WebViewAssetLoader(mDomain, mHandlers);
        }
    }
}
