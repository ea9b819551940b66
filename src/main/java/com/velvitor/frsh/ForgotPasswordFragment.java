/*
 * Runs the forgot-password screen: a click checks the mobile and name fields, then an AsyncTask
 * posts mobile, name and email as JSON to the server and shows the outcome. While the fragment is
 * shown, the navigation drawer is locked closed and the action bar is hidden. The background task
 * records each failure in the shared exceptions list. onPostExecute checks that list first: any
 * entry goes to NetworkUtility's handler. Otherwise the parsed status picks either a green toast
 * and a switch to login, or a red toast with the server's validation message. The wrapper classes
 * carry input into the task and parsed output back.
 */
package com.velvitor.frsh;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordFragment extends Fragment{
	
	EditText mName, mEmail, mMobile;
	Button mForgotBtn;
	
	 /**
	  * Keys read from the first object of the JSON array the server returns.
	  */
	 public static final String STATUS = "status";
	 public static final String VALIDATION = "validation";
	   /**
	    * Keys of the JSON request body built in returnForgotData.
	    */
	   public static final String NAME = "userName";
	  public static final String EMAIL = "email";
	  public static final String MOBILE = "mobileNo";
	  
	  /**
	   * Failures collected during one request. onPostExecute treats any entry, including a
	   * recorded non-200 reply, as an error and skips the normal result.
	   */
	  List<Exception> exceptions;
	  
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {

		View rootView = inflater.inflate(
			R.layout.fragment_forgot_password, container, false);
		
		 ((MainActivity)getActivity()).mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED); 
	        
	        // Both the drawer and the action bar belong to the host, so this fragment needs
	        // MainActivity as its activity.
	        ActionBar actionBar;
	        
	        actionBar = ((MainActivity)getActivity()).getSupportActionBar();
	        actionBar.hide();
	        
	        
	        mName=(EditText)rootView.findViewById(R.id.nameForgot);
		    mEmail=(EditText)rootView.findViewById(R.id.emailForgot);
		    mMobile=(EditText)rootView.findViewById(R.id.mobileForgot);
		     
		    mForgotBtn=(Button)rootView.findViewById(R.id.forgotBtn);
		     
		     mName.setTypeface(MainActivity.typeface2);
			 mEmail.setTypeface(MainActivity.typeface2);
			 mMobile.setTypeface(MainActivity.typeface2);
			   
		     mForgotBtn.setTypeface(MainActivity.typeface2);
		
		     exceptions = new ArrayList<Exception>();
		     
		     mForgotBtn.setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View arg0) {
		       
		       // Closes the keyboard before a dialog or the progress spinner appears.
		       InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		          imm.hideSoftInputFromWindow(mMobile.getWindowToken(), 0);
		          imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
		          imm.hideSoftInputFromWindow(mName.getWindowToken(), 0);
		          
		          // Mobile is checked before name, so when both are empty only the mobile dialog
		          // shows. Email may be blank and is then sent as an empty string.
		          if(mMobile.getText().toString()==null || "".equals(mMobile.getText().toString()))
		          {
			          // The dialog's button only closes it; this listener does nothing.
			          DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				        	  
							    @Override
							    public void onClick(DialogInterface dialog, int which) { }
							};
		
						NetworkUtility networkUtility = new NetworkUtility(getActivity());
						networkUtility.customInfoDialogue("MOBILE NUMBER REQUIRED", getActivity().getResources().getString(R.string.no_mobile_cancel), dialogClickListener);
		          }
		          
		          else if(mName.getText().toString()==null || "".equals(mName.getText().toString()))
		          {
			         
		        	  DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				        	  
							    @Override
							    public void onClick(DialogInterface dialog, int which) { }
							};
		
						NetworkUtility networkUtility = new NetworkUtility(getActivity());
						networkUtility.customInfoDialogue("NAME REQUIRED", getActivity().getResources().getString(R.string.no_name_checkout), dialogClickListener);
		          }
		          
		       else{
		       
		    	  SendWrapper sendWrapper = new SendWrapper();
			       
			       // Values are trimmed only here, so a field holding just spaces passes the empty
			       // check above but is sent as an empty string.
			       sendWrapper.mobile = mMobile.getText().toString().trim();
			       sendWrapper.name = mName.getText().toString().trim();
			       sendWrapper.email = mEmail.getText().toString().trim();
			       
			       ForgotPassword forgotPassword = new ForgotPassword();
		    	  
			       // The work runs off the UI thread; onPreExecute shows the progress dialog
			       // before the request starts.
			       forgotPassword.execute(sendWrapper);
		        
		       }
		      }
		     });
		
		return rootView;
	}

	 private class ForgotPassword extends AsyncTask<SendWrapper, Integer, GetWrapper> {

		  private TransparentProgressDialog progressDialog;

		  @Override
		  protected void onPreExecute() {
		   // On failure this dialog is dismissed in doInBackground's catch blocks; on success it
		   // is dismissed in onPostExecute.
		   progressDialog = new TransparentProgressDialog(getActivity(), R.drawable.rotating_progress_bar_spoon);
		   progressDialog.setCancelable(false);
		   progressDialog.show();
		  }

		  @Override
		  protected void onProgressUpdate(Integer... values) {
		  }

		@Override
		  protected GetWrapper doInBackground(SendWrapper... arg0) {
		   
		   // Resetting the list here clears errors from an earlier click, so they cannot force the
		   // error path again.
		   exceptions = new ArrayList<Exception>();
		   
		   String mobile = arg0[0].mobile;
		   String email = arg0[0].email;
		   String name = arg0[0].name;
		   
		   GetWrapper getWrapper = new GetWrapper();
		   
		   try {
		    
		    // Only the first array element is read. For example, a body of
		    // [{"status":false,"validation":"X"}] gives status false and message X, which
		    // validateOnUI shows in a red toast. A missing key makes getBoolean or getString throw
		    // JSONException.
		    String responseBody = returnForgotData(mobile,name,email);
		    
		    JSONArray jsonArray = new JSONArray(responseBody);
			   JSONObject jobj = jsonArray.getJSONObject(0);
			   
		    Boolean status = jobj.getBoolean(STATUS);
		    
			   String validationMessage = jobj.getString(VALIDATION);
				
			   getWrapper.status = status;
			   getWrapper.validationMsg = validationMessage;
			  
		   } catch (IOException e) {
		    e.printStackTrace();
		    
		    // After any failure the wrapper's fields stay null, and the recorded exception makes
		    // onPostExecute take the error path instead of reading them.
		    exceptions.add(e);
		    
		    // Dismissed here because onPostExecute's error branch leaves the dialog open.
		    if(progressDialog!=null)
		     progressDialog.dismiss();
		   } catch (JSONException e) {
		    e.printStackTrace();
		    
		    exceptions.add(e);
		    
		    if(progressDialog!=null)
		     progressDialog.dismiss();
		   }
		   
		   catch (Exception e) {
			    e.printStackTrace();
			    
			    exceptions.add(e);
			    
			    if(progressDialog!=null)
			     progressDialog.dismiss();
			   }
		   return getWrapper;
		  }
		  
		  
		  // Up to three attempts; the response stays null when the server answers with a non-200 code
		  protected String returnForgotData(String mobile,String name,String email) throws Exception{
		   
		   // Every attempt posts to the same endpoint under GlobalConstants.DOMAIN.
		   String strURL = GlobalConstants.DOMAIN+"app/signup/";
		   
		   URL url = new URL(strURL);
		   
		   String responseString = null;
		   HttpURLConnection connection = null;
		   
		   // If an attempt throws, the connection is disconnected and the next attempt starts. A
		   // completed exchange, whether 200 or not, disconnects and returns at once, so a later
		   // attempt runs only after an exception.
		   for(int i=0;i<3;i++){
			   Log.i("CANCEL", "TRY NO: "+i);
		        try {
		          // A new connection is opened for each attempt and carries the session cookie
		          // from MainActivity.
		          connection = (HttpURLConnection) url.openConnection();
		          connection.setDoOutput(true);
		          connection.setDoInput(true);
		          connection.setRequestProperty("Content-Type",
		            "application/json; charset=UTF-8");
		          connection.setRequestProperty("Accept", "application/json");
		          connection.setRequestProperty("Cookie",MainActivity.sessionId);
		          connection.setRequestMethod("POST");

		          // Timeouts are in milliseconds: 4 s to connect and 6 s to read. Exceeding either
		          // throws an IOException, which leads to the next attempt.
		          connection.setConnectTimeout(4000);
		          connection.setReadTimeout(6000);

		          JSONObject mRequest = new JSONObject();

		          try {
		           
		        	  mRequest.put(MOBILE, mobile);
		        	  mRequest.put(NAME, name);
		        	  mRequest.put(EMAIL, email);
		              
		          } catch (JSONException e) {
		            e.printStackTrace();
		          }
		         
		          OutputStreamWriter wr = new OutputStreamWriter(
		            connection.getOutputStream());
		          wr.write(mRequest.toString());
		          wr.flush();
		          
		          StringBuilder sb = new StringBuilder();

		          // Reading the response code completes the request and waits for the server's
		          // reply.
		          int HttpResult = connection.getResponseCode();

		          if (HttpResult == HttpURLConnection.HTTP_OK)
		          {

		        	  Log.i("FORGOT", "EVERYTHING IS OK");
		        	  
		           BufferedReader br = new BufferedReader(
		             new InputStreamReader(connection.getInputStream(),
		               "utf-8"));
		           String line = null;
		           while ((line = br.readLine()) != null) {
		            // Each line gets a trailing newline, so the body ends with one; JSON parsing
		            // ignores it.
		            sb.append(line + "\n");
		           }

		           br.close();

		           System.out.println("" + sb.toString());

		           responseString = sb.toString();

		          } else {
		            System.out.println(connection.getResponseMessage());
		            // This recorded exception is what routes onPostExecute to the error handler.
		            // The null body is still returned, so parsing it in doInBackground then throws
		            // and is caught there too.
		            Exception e = new Exception("Response code not 200");
		    		exceptions.add(e);
		          }
		         } 
		        catch (MalformedURLException e) {
		          connection.disconnect();
		          continue;
		         } 
		        catch (IOException e) {
		          connection.disconnect();
		          continue;
		         }
		         catch (Exception e) {
		          connection.disconnect();
		          continue;
		         }

		        connection.disconnect();
		        return responseString;
		   
		   }
		   
		   // Reached only after all three attempts threw. The exception propagates to
		   // doInBackground's generic catch.
		   connection.disconnect();
		   
		   Exception e = new Exception("Failed to download after 2 attempts");
		   exceptions.add(e);
		   
		   throw e;
		  }
		   
		@Override
		   protected void onPostExecute(GetWrapper result) {
			   // The fragment may have been detached while the request ran; without an activity,
			   // neither the handler nor the toasts can be built.
			   if (getActivity() == null) {
			   	return;
			   }
			   
			   // Any recorded exception takes priority, even if a response was parsed.
			   if(exceptions.size() != 0){
				
			   NetworkUtility networkUtility=new NetworkUtility(getActivity());
							
			    networkUtility.handleException();
			   
			   }
			   
			   else{
			   
			   super.onPostExecute(result);
			   
			   if(progressDialog!=null)
				   progressDialog.dismiss();
			   
			   validateOnUI(result);
			   
			   }
			  
		  }

		 }

		 private void validateOnUI(GetWrapper getWrapper){
			 
			 // A null status counts as failure, so the red toast is shown.
			 if(getWrapper.status != null && getWrapper.status)
			   {
				 
				 LayoutInflater inflater = getActivity().getLayoutInflater();
					View layout = inflater.inflate(R.layout.toast_layout_green, null);

			        TextView text = (TextView) layout.findViewById(R.id.text);
			        text.setText(getResources().getString(R.string.new_password_sent));
			          
			        // The toast uses the application context with a custom view, centred
			        // vertically.
			        Toast toast = new Toast(getActivity().getApplicationContext());
			        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			         
			        toast.setDuration(Toast.LENGTH_LONG);
			        toast.setView(layout);
			        toast.show();
			       
			       ((MainActivity)getActivity()).gotoLogin();
			   }

			   else{
				   
				   LayoutInflater inflater = getActivity().getLayoutInflater();
					View layout = inflater.inflate(R.layout.toast_layout_red, null);

			        TextView text = (TextView) layout.findViewById(R.id.text);
			        // validationMsg is the server's validation string, shown unchanged.
			        text.setText(getWrapper.validationMsg);
			          
			        Toast toast = new Toast(getActivity().getApplicationContext());
			        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			         
			        toast.setDuration(Toast.LENGTH_LONG);
			        toast.setView(layout);
			        toast.show();
			   }
			   			 
		 }

		   /**
		    * Result of one request; both fields stay null unless parsing succeeds.
		    */
		   public class GetWrapper{
			  
			   public Boolean status;
			   public String validationMsg;
		  }

		 /**
		  * Trimmed field values handed to the task.
		  */
		 public class SendWrapper{
			   public String mobile;
			   public String email;
			   public String name;
			  }

}
