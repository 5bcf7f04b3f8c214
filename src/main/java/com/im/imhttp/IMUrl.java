package com.im.imhttp;

import java.net.URL;

public class IMUrl {
    private URL mUrl;

    public IMUrl(String url) {
        try {
            mUrl = new URL(url);
        } catch (Exception e) {
        } catch (Throwable t) {
        }
    }

    public boolean isInvalid() {
        return mUrl == null || mUrl.getHost() == null || mUrl.getHost().isEmpty();
    }

    public String getUrl(boolean withPath, boolean withQuery) {
        if (isInvalid()) {
            return null;
        }
        String s = mUrl.getProtocol() + "://" + mUrl.getHost() + (mUrl.getPort() < 0 ? "" : ":" + mUrl.getPort());
        if (withPath) {
            s += mUrl.getPath();
        }
        if (withQuery && mUrl.getQuery() != null) {
            s += "?" + mUrl.getQuery();
        }
        return s;
    }
}
