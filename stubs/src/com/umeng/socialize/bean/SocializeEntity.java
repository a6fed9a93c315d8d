// Stand-in for the Umeng share SDK (com.umeng.socialize), which no package registry serves.
// Handed to the share listener; the app never reads it.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
