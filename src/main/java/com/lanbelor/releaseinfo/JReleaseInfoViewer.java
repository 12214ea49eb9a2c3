package com.lanbelor.releaseinfo;

import javax.swing.JOptionPane;

/**
 * JReleaseInfoViewer - shows the release values of a ReleaseInfo class,
 * as text on standard output or in a Swing window.
 */
public class JReleaseInfoViewer {

    private ReleaseInfo info = null;

    /**
     * @param releaseInfoClass class with the release values, it needs a public no-argument constructor
     * @throws Exception if the class can not be instantiated
     */
    public JReleaseInfoViewer(Class<? extends ReleaseInfo> releaseInfoClass) throws Exception {
        this.info = releaseInfoClass.getDeclaredConstructor().newInstance();
    }

    /**
     * @return the release values, a name and its value a line
     */
    private String getText() {
        return "project: " + info.getProject() + "\n"
                + "version: " + info.getVersion() + "\n"
                + "buildNumber: " + info.getBuildNumber() + "\n"
                + "buildRevision: " + info.getBuildRevision() + "\n"
                + "buildTimeStamp: " + info.getBuildTimeStamp() + "\n"
                + "buildDate: " + info.getBuildDate() + "\n"
                + "buildHost: " + info.getBuildHost() + "\n"
                + "company: " + info.getCompany() + "\n"
                + "copyright: " + info.getCopyright() + "\n"
                + "mail: " + info.getMail() + "\n"
                + "home: " + info.getHome() + "\n";
    }

    /**
     * prints the release values to standard output
     */
    public void showText() {
        System.out.print(getText());
    }

    /**
     * shows the release values in a message dialog
     */
    public void showInfo() {
        JOptionPane.showMessageDialog(null, getText(), info.getProject() + " - release info",
                JOptionPane.INFORMATION_MESSAGE);
    }
}
