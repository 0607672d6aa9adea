/*
 * Uploads stored crash reports and deletes each one the server accepts. run loads every report
 * from ReportStorage, posts each one as a URL-encoded form with fields a, t and d, and removes it
 * only when postReport reports success. Reports that fail stay stored, so a later run sends them
 * again. The HTTP calls block, so run belongs on a background thread.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class BugReportSender implements Runnable
{
    /**
     * Holds the application context rather than the caller's, so a sender that outlives an
     * Activity keeps no reference to it.
     */
    private Context appContext;

    public BugReportSender(Context context)
    {
        appContext = context.getApplicationContext();
    }

    /**
     * Returns true only for a 200 status whose body equals "ok", ignoring case. A body of "OK"
     * passes, but "ok\n" or a redirect does not, so that report stays stored.
     */
    private boolean postReport(CrashReport crashData)
    {
        try
        {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("http://reports.example/bugsence/report.php");

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("a", crashData.getApplicationName()));
            nameValuePairs.add(new BasicNameValuePair("t", crashData.getTitle()));
            nameValuePairs.add(new BasicNameValuePair("d", crashData.getDescription()));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpclient.execute(httppost);

            if (response.getStatusLine().getStatusCode() == 200) {
                String resposneBody = EntityUtils.toString(response.getEntity());
                return "ok".equalsIgnoreCase(resposneBody);
            }

            return false;
        }
        catch (Exception e) {
            return false;
        }
    }

    @Override
    public void run()
    {
        // The ReportStorage class lock is held for the whole load, post and remove loop. Two
        // senders running at once therefore take turns and never post the same stored reports in
        // parallel.
        synchronized (ReportStorage.class) {
            List<CrashReport> reports = ReportStorage.loadReports(appContext);
            // Null from loadReports means there is nothing to send.
            if (reports == null) {
                return;
            }

            for (CrashReport crashData : reports) {
                if (postReport(crashData)) {
                    ReportStorage.removeReport(appContext, crashData);
                }
            }
        }
    }
}
