package com.ci123.pregnancytime.home;

/**
 * What Home asks of its timeline fragment when a help overlay is tapped. It stands on its own: nested in Home
 * it would make Home and TimeFragment depend on each other's headers, which Java refuses as cyclic inheritance.
 */
public interface HomeListener{
	public void help1BeginToTimeAlbum();
	public void help2BeginToPublishState();
}
