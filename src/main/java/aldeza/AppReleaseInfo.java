/*
 * Supplies fixed build and release metadata to a release-info base class by overriding each getter
 * to return a private static constant. It also offers a command-line entry point that passes this
 * class to a viewer. No value is computed at run time; each is set once when the class loads.
 */
package aldeza;

import com.lanbelor.releaseinfo.JReleaseInfoViewer;
import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

	
	@Override
	public Date getBuildDate() {
		return buildDate;
	}
	/**
	 * Built from a fixed millisecond count, so the build date stays the same between runs.
	 */
	private static Date buildDate = new Date(1603192409046L);

	
    @Override 
    public String getProject() {
    	return project;
    }
    private static String project = "AldeZa";
	
	@Override
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}
	private static String buildTimeStamp = "20201020-1313";


	@Override
	public String getCopyright() {
		return copyright;
	}
	private static String copyright = "Northwind Systems Ltd.";

    @Override 
    public String getMail() {
    	return mail;
    }
    private static String mail = "office@northwind.example";

    @Override 
    public String getVersion() {
    	return version;
    }
    private static String version = "TS-3.2.0";

    @Override 
    public String getBuildRevision() {
    	return buildRevision;
    }
    private static String buildRevision = "0";


    @Override 
    public String getCompany() {
    	return company;
    }
    private static String company = "Northwind Systems Ltd.";

    @Override 
    public String getBuildHost() {
    	return buildHost;
    }
    private static String buildHost = "jenkins 10.10.8.68";

    @Override 
    public String getBuildNumber() {
    	return buildNumber;
    }
    private static String buildNumber = "1141";

    @Override 
    public String getHome() {
    	return home;
    }
    private static String home = "http://www.northwind.example";
    
    
    public static void main( String[] args) throws Exception {
        // Only an exact first argument of -t selects text output; no arguments or any other
        // argument opens the default info display. The length check keeps args[0] from being read
        // on an empty array.
        if( args.length!=0 && args[0].equals( "-t")) {
          JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class);
          view.showText();
        } else {
          JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class);
          view.showInfo();
        }
      }

}
