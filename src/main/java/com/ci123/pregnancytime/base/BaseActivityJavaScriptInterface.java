/*
 * Empty class with no members, so it adds no behaviour.
 */
package com.ci123.pregnancytime.base;

public class BaseActivityJavaScriptInterface{
}
