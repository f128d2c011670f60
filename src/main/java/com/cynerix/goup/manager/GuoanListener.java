/*
 * Empty callbacks GuoanManager calls after each feed refresh; subclasses override the ones they
 * need.
 */
package com.cynerix.goup.manager;

public class GuoanListener {

    public void onSchedulesUpdate() {}

    public void onListOfNewsUpdate(){}

    public void onVideosUpdate(){}

}
