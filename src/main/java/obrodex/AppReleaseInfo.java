/*
 * Supplies fixed release metadata, such as project, version, build number, timestamp and contact
 * details, by overriding each getter of the ReleaseInfo base class with a private static field.
 * The main method shows this through JReleaseInfoViewer: as text when the first argument is "-t",
 * otherwise in its info view.
 */
package obrodex;

import com.lanbelor.releaseinfo.JReleaseInfoViewer;
import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{

	/**
	 * The long is milliseconds since the epoch, as the Date constructor takes it; getBuildDate
	 * hands out this same mutable Date object.
	 */
	private static Date buildDate = new Date(1600333204497L);

	@Override
	public Date getBuildDate()
	{
		return buildDate;
	}

	private static String project = "ObroDex";

	@Override
	public String getProject()
	{
		return project;
	}

	private static String buildTimeStamp = "20200917-1100";

	@Override
	public String getBuildTimeStamp()
	{
		return buildTimeStamp;
	}

	private static String copyright = "Example Corp.";

	@Override
	public String getCopyright()
	{
		return copyright;
	}

	private static String mail = "office@examplecorp.example";

	@Override
	public String getMail()
	{
		return mail;
	}

	private static String version = "TS-3.3.0-SNAPSHOT";

	@Override
	public String getVersion()
	{
		return version;
	}

	private static String buildRevision = "0";

	@Override
	public String getBuildRevision()
	{
		return buildRevision;
	}

	private static String company = "Example Corp.";

	@Override
	public String getCompany()
	{
		return company;
	}

	private static String buildHost = "jenkins 10.10.8.68";

	@Override
	public String getBuildHost()
	{
		return buildHost;
	}

	private static String buildNumber = "1109";

	@Override
	public String getBuildNumber()
	{
		return buildNumber;
	}

	private static String home = "http://www.examplecorp.example";

	@Override
	public String getHome()
	{
		return home;
	}

	public static void main(String[] args) throws Exception
	{
		// Checking the length first keeps an empty argument array from reading args[0]; that case
		// and any first argument other than "-t" take the else branch.
		if ((args.length != 0) && args[0].equals("-t"))
		{

			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);

			view.showText();
		}
		else
		{

			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);

			view.showInfo();
		}
	}

}
