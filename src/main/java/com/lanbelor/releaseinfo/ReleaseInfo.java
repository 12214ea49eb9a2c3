/*
 * Declares the eleven release values that a subclass must supply; JReleaseInfoViewer creates the
 * subclass through its no-argument constructor and reads every getter to build its text or dialog.
 */
package com.lanbelor.releaseinfo;

import java.util.Date;

/**
 * ReleaseInfo - base class of the release values of an application.
 */
public abstract class ReleaseInfo {

    public abstract Date getBuildDate();

    public abstract String getProject();

    public abstract String getBuildTimeStamp();

    public abstract String getCopyright();

    public abstract String getMail();

    public abstract String getVersion();

    public abstract String getBuildRevision();

    public abstract String getCompany();

    public abstract String getBuildHost();

    public abstract String getBuildNumber();

    public abstract String getHome();
}
