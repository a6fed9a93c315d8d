// Stand-in for the Umeng share SDK (com.umeng.socialize), which no package registry serves.
package com.umeng.socialize.controller;

public enum RequestType {
	SOCIAL
}
