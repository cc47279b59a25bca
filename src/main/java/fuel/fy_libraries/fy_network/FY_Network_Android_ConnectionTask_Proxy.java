/*
 * Creates a FY_Network_Android_ConnectionTask on the Activity's UI thread while handing the caller
 * a connection ID at once. The constructor stores every request argument, takes the next ID from a
 * static counter and posts itself with runOnUiThread. run later builds the task from the stored
 * fields. cancel works with that pending run: it either marks the request so run builds nothing,
 * or waits until the task exists and passes the cancellation on.
 */
package fuel.fy_libraries.fy_network;

import android.app.Activity;
import android.os.Looper;

import java.util.HashMap;

public class FY_Network_Android_ConnectionTask_Proxy implements Runnable {

	private String urlString;
	private int timeout;
	private String postString;
	private String consumerKey;
	private String consumerSecret;
	private String accessToken;
	private String tokenSecret;
	private String filename;
	private byte[] fileDataToAttach;
	private String fileToAttachName;
	private String fileToAttachContentType;
	private HashMap<String,String> postParameters;
	private int connectionID;
	private static int nextConnectionID=0;
	/**
	 * volatile because run writes this on the UI thread while cancel may poll it from another
	 * thread.
	 */
	private volatile FY_Network_Android_ConnectionTask task;
	private boolean cancelledBeforeStart = false;
	
	public FY_Network_Android_ConnectionTask_Proxy(Activity activity, String urlString, int timeout, String postString, String consumerKey, String consumerSecret, String accessToken, String tokenSecret, String filename, byte[] fileDataToAttach, String fileToAttachName, String fileToAttachContentType, HashMap<String,String> postParameters) {
		this.urlString = urlString;
		this.timeout = timeout;
		this.postString = postString;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.accessToken = accessToken;
		this.tokenSecret = tokenSecret;
		this.filename = filename;
		this.fileDataToAttach = fileDataToAttach;
		this.fileToAttachName = fileToAttachName;
		this.fileToAttachContentType = fileToAttachContentType;
		this.postParameters = postParameters;
		// Pre-increment gives the first proxy ID 1 and later ones 2, 3 and so on; the counter is
		// shared by every instance in the process.
		connectionID = ++nextConnectionID;
		task = null;
        // Posting must come after all fields are set, since run reads them; when called on the UI
        // thread itself, runOnUiThread runs this at once, so task is set before the constructor
        // returns.
        activity.runOnUiThread(this);
	}

	@Override
	public void run() {
		
		if (cancelledBeforeStart) {
			return;
		}
		task = new FY_Network_Android_ConnectionTask(connectionID, urlString, timeout, postString, consumerKey, consumerSecret, accessToken, tokenSecret, filename,
				fileDataToAttach, fileToAttachName, fileToAttachContentType, postParameters);

	}
	
	
    public int getConnectionID() {
		return connectionID;
	}
    
    public boolean cancel(boolean mayInterruptIfRunning) {

    	// On the UI thread the posted run can't start while this waits, so it is told to start no task.
    	if (task == null && Looper.myLooper() == Looper.getMainLooper()) {
    		cancelledBeforeStart = true;
    		return true;
    	}
    	// Off the UI thread, this loops in 5 ms sleeps until run has created the task; an
    	// interrupt is only printed, and the loop keeps waiting.
    	while (task == null) {
            System.out.println("[NOT FY_Log] waiting in FY_Network_Android_ConnectionTask_Proxy.cancel"  );
    		try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
    	}
    	// The result is whatever the task's own cancel reports.
    	return task.cancel(mayInterruptIfRunning);
    }


}
