/*
 * Empty subclass of BaseActivity that adds no members of its own.
 */
package com.ci123.pregnancytime.base;

public class BaseWebView extends BaseActivity{
}
