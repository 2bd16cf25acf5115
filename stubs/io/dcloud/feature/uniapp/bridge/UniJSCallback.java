// Stand-in for the uni-app host's callback that carries a reply back to the page.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
