/*
 * Subclass of WebViewClient that overrides nothing and inherits its defaults.
 */
package com.ci123.pregnancytime.base;

import android.webkit.WebViewClient;

public class BaseActivityWebViewClient extends WebViewClient {
}
