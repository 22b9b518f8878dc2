/*
 * Connects a native layer to the Facebook SDK. Each entry method runs its SDK work inside a
 * UIThreadRunner or UIThreadRunnerWithResult operation and returns at most a boolean or a string
 * directly. Asynchronous outcomes go back through the native callbacks, each invoked from an
 * operation queued on AppThreadRunner. Session changes all pass through onSessionStateChange,
 * which reports login, logout and failure, asks for read permissions that authorize listed but the
 * session lacks, and replays a URL held by handleUrl. Publish actions first obtain
 * publish_actions, and that grant and share-dialog results come back through onActivityResult.
 */
package com.drarelin.frf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.android.Facebook;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;
import com.facebook.widget.WebDialog;
import com.drarelin.exhaustthing.R;
import com.drarelin.frf.thread.AppThreadRunner;
import com.drarelin.frf.thread.UIThreadRunner;
import com.drarelin.frf.thread.UIThreadRunnerWithResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds per-instance session state between calls: the read permissions from authorize, a held URL
 * and at most one pending share-dialog call.
 */
public class FacebookProxy {
	
	/**
	 * Request code set on every permission request made here, so its result reaches the session
	 * through onActivityResult with this code.
	 */
	private static final int REAUTH_ACTIVITY_CODE = 100;
	
	private MainActivity m_mainActivity;
	private Facebook m_facebook;
	/**
	 * Read permissions from the last authorize call; onSessionStateChange compares them with the
	 * session's granted permissions when the state is OPENED.
	 */
	String m_readPermissions[];
	/**
	 * Reset by authorize and set once the extra read-permission request is sent, so a later OPENED
	 * state does not ask a second time.
	 */
	boolean m_readPermissionsRequested;
	private Handler m_handler;
	private SharedPreferences m_preferrences;
	/**
	 * URL kept by handleUrl while waiting for login; onSessionStateChange replays it on OPENED and
	 * then clears it.
	 */
	private Uri m_initialUri;
	/**
	 * The one share-dialog call awaiting an activity result; trackPendingDialogCall replaces it
	 * and the activity-result handling clears it.
	 */
	private FacebookDialog.PendingCall m_pendingFacebookDialogCall;
	
	//Native Defined
	public native int onLoginActivity(int result);
	/**
	 * Implemented natively; the status argument is 0 for success and 1 for failure in every call
	 * made here, and onSendRequestResult also uses 2 for a cancelled or empty request dialog.
	 */
	public native int onLogout();
	public native int onUserDataReceived(int result, String id, Object[] userData, Object[] values, String errorMessage);
	public native int onUserFriendsListReceived(int result, Object[] userIds, Object[] userNames, String errorMessage);
	public native int onSendRequestResult(int status, String errorMessage);
	public native int onReceivedRequest(int result, String requestID, String from_user, String from_user_name, String data, String errorString);
	public native int onGraphActionResult(int error, String resultData, String errorMessage);
	public native int onPostScoreResult(int error, String errorMessage);
	
	/**
	 * Starts with no held URL and no pending dialog call; the activity is used for UI-thread work,
	 * dialogs, resources and the fragment manager.
	 */
	FacebookProxy(MainActivity mainActivity)
	{
		m_mainActivity = mainActivity;
		m_handler = new Handler();
		m_initialUri = null;
		m_pendingFacebookDialogCall = null;
	}
	
	/**
	 * Does no work and reports success.
	 */
	boolean initialize()
	{
		return true;
	}
	
	/**
	 * Returns true when it started opening a session and false when one is already open, in which
	 * case no callback fires. The permissions are stored before the UI hop because
	 * onSessionStateChange reads them once the session opens.
	 */
	boolean authorize(final boolean showLoginUI, final String []readPermissions, int write_permissions)
	{
		m_readPermissions = readPermissions;
		m_readPermissionsRequested = false;
		UIThreadRunnerWithResult<Boolean> runner = new UIThreadRunnerWithResult<Boolean>(m_mainActivity,
				new UIThreadRunnerWithResult.Operation<Boolean>(){
			
				@Override
				public Boolean perform() {
					
					if(!isSessionValidInternal())
					{					
						// State changes of the session opened here arrive through
						// onSessionStateChange.
						Session session = Session.openActiveSession(m_mainActivity, showLoginUI, new Session.StatusCallback() {
				            
							  	@Override
				                public void call(Session session, SessionState state, Exception exception) {
							  		onSessionStateChange(session, state, exception);
				                }
				            });
						
						// A null session means nothing is being opened, so the native side gets
						// failure 1 right away while this method still returns true.
						if(session == null) 
						{
							AppThreadRunner appRunner = new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
												
												@Override
												public void perform() {
													onLoginActivity(1);
												}
											});
							appRunner.queue();	
						}
	
						return true;
					}
					else
					{
						return false;
					}
				}
			}
		);
		
		return runner.startAndWaitUntillComplete();
	}
	
	/**
	 * Returns the access token of the open session, or an empty string when no session is open.
	 */
	String getSessionKey()
	{
		UIThreadRunnerWithResult<String> runner = new UIThreadRunnerWithResult<String>(m_mainActivity,
			new UIThreadRunnerWithResult.Operation<String>(){
				
				@Override
				public String perform() {
					
					if(!isSessionValidInternal())
						return "";
					
					return Session.getActiveSession().getAccessToken();
					
				}
			}
		);
		
		return runner.startAndWaitUntillComplete();
	}
	
	/**
	 * Closes the open session and clears its stored token; the session's status callback can then
	 * report CLOSED, which reaches onLogout.
	 */
	void logout()
	{

		UIThreadRunner runner = new UIThreadRunner(m_mainActivity,
				new UIThreadRunner.Operation(){
			
				@Override
				public void perform() {
					if(isSessionValidInternal())
					{
						Session.getActiveSession().closeAndClearTokenInformation();
					}
				}
			});
		
		runner.startAndWaitUntillComplete();
	}
	
	/**
	 * The public wrappers call this inside a UIThreadRunner operation rather than directly.
	 */
	private boolean isSessionValidInternal()
	{
		Session session = Session.getActiveSession();
		return session!= null && session.isOpened();
	}
	
	boolean isSessionValid()
	{
		UIThreadRunnerWithResult<Boolean> runner = new UIThreadRunnerWithResult<Boolean>(m_mainActivity,
				new UIThreadRunnerWithResult.Operation<Boolean>(){
			
				@Override
				public Boolean perform() {
					return isSessionValidInternal();
				}
			}
		);
		
		return runner.startAndWaitUntillComplete();
	}
	
	 /**
	  * Shows the request dialog only when a session is open; without one nothing is reported. The
	  * dialog outcome maps to onSendRequestResult as 0 when a request id comes back, 1 with the
	  * error message, or 2 when cancelled or no id is returned.
	  */
	 void sendRequest(final String title, final String message, final String[] suggestedFriends, final String data)
	 {
		 UIThreadRunner runner = new UIThreadRunner(m_mainActivity, 
				new UIThreadRunner.Operation(){
					@Override
					public void perform()
					{
						if(isSessionValidInternal())
						{
							Bundle params = new Bundle();
							
							if(suggestedFriends != null && suggestedFriends.length > 0)
							{
								// Joins the suggested friends with commas, skipping entries made
								// only of spaces before the last one, which is always appended.
								// For example {"a", " ", "b"} gives "a," then skips " " and
								// appends "b", giving "a,b".
								StringBuilder strBuilder = new StringBuilder();
								for(int i=0;i < suggestedFriends.length-1;i++)
								{
									if(!suggestedFriends[i].matches(" *"))
									{
										strBuilder.append(suggestedFriends[i]);
										strBuilder.append(",");
									}
								}
								strBuilder.append(suggestedFriends[suggestedFriends.length-1]);
								params.putString("suggestions",strBuilder.toString());
							}
							
					        // The dialog is built on the active session with the params bundle,
					        // which stays empty when no friends were suggested.
					        WebDialog.RequestsDialogBuilder requestDialogBuilder = new WebDialog.RequestsDialogBuilder(m_mainActivity, Session.getActiveSession(), params);

					        requestDialogBuilder.setTitle(title);
					        requestDialogBuilder.setMessage(message);
					        requestDialogBuilder.setData(data);
					        requestDialogBuilder.setOnCompleteListener(new WebDialog.OnCompleteListener() {

								@Override
								public void onComplete(Bundle values,
										FacebookException error) {
									// A cancelled dialog is reported as 2 with an empty message,
									// and any other error as 1 with its message.
									if(error != null)
									{
										if(error instanceof FacebookOperationCanceledException)
										{
										
											AppThreadRunner appRunner = new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
												
												@Override
												public void perform() {
													onSendRequestResult(2, "");
												}
											});
											appRunner.queue();
										}
										else
										{
											AppThreadRunner appRunner = new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
												
												@Override
												public void perform() {
													onSendRequestResult(1, error.getMessage());
												}
											});
											appRunner.queue();
										}
									}
					                else 
					                {
					                	
					                	// A completed dialog without a request id is treated like
					                	// a cancel and reported as 2.
					                	String request = values.getString("request");
					                    if (request != null) 
					                    {
					                    	AppThreadRunner appRunner = new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
												
												@Override
												public void perform() {
													onSendRequestResult(0, null);
												}
											});
											appRunner.queue();
					                    } 
					                    else
					                    {
											AppThreadRunner appRunner = new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
												
												@Override
												public void perform() {
													onSendRequestResult(2, "");
												}
											});
											appRunner.queue();
					                    }
									}
								}
						    });

					        WebDialog requestDialog = requestDialogBuilder.build();
					        requestDialog.show();
						}
					}
				});
		 
		 runner.startAndWaitUntillComplete();
	 }
	 
	 /**
	  * Tries the share dialog first and, when building or presenting it throws FacebookException,
	  * falls back to the web feed dialog with the same fields. Neither path reports a result to
	  * the native side.
	  */
	 void publishFeed(final String name, final String caption, final String description, final String link, final String pictureLink)
	 {
		 UIThreadRunner runner = new UIThreadRunner(m_mainActivity, 
					new UIThreadRunner.Operation(){
						@Override
						public void perform()
						{	
							// Publish the post using the Share Dialog
							try
							{
								FacebookDialog.ShareDialogBuilder publishDialogBuilder = new FacebookDialog.ShareDialogBuilder(m_mainActivity);
								
								publishDialogBuilder.setCaption(caption);
								publishDialogBuilder.setName(name);
								publishDialogBuilder.setDescription(description);
								publishDialogBuilder.setLink(link);
								publishDialogBuilder.setPicture(pictureLink);
								
								FacebookDialog publishDialog = publishDialogBuilder.build();
								
								// The presented call is tracked so onActivityResult can match the
								// share dialog's result to it.
								trackPendingDialogCall(publishDialog.present());
							}
							catch(FacebookException exception)
							{
								// Fallback: publish the post using the Feed Dialog
						        Session session = Session.getActiveSession();

						        Bundle postParams = new Bundle();
						        postParams.putString("caption", caption);
						        postParams.putString("name", name);
						        postParams.putString("description", description);
						        postParams.putString("link", link);
						        postParams.putString("picture", pictureLink);
						        
						        if (session != null)
						        {
						            // The token is added only when a session exists, so the feed
						            // dialog is still shown without one.
						            postParams.putString("access_token", session.getAccessToken());
						        }

						        // The feed dialog is built from raw parameters, so the app id from
						        // resources and the redirect URI are set by hand here.
						        postParams.putString("app_id", m_mainActivity.getString(R.string.facebook_app_id));
						        postParams.putString("redirect_uri","fbconnect://success");

						        WebDialog webDialog = new WebDialog(m_mainActivity, "feed", postParams, android.R.style.Theme_Translucent_NoTitleBar, new WebDialog.OnCompleteListener() {
						            
									@Override
									public void onComplete(Bundle values, FacebookException error) {
										// Do nothing
									}
								});
						        webDialog.show();
							}									
						}
					});
			 
			 runner.startAndWaitUntillComplete();		
	 }
	 
	 /**
	  * Returns false without sending anything when no session is open; otherwise starts the me
	  * request and returns true, and the user data arrives later through onUserDataReceived.
	  */
	 public boolean getCurrentUserInfo()
	 {			
		 
		 UIThreadRunnerWithResult<Boolean> runner = new UIThreadRunnerWithResult<Boolean>(m_mainActivity, 
					new UIThreadRunnerWithResult.Operation<Boolean>(){
						@Override
						public Boolean perform()
						{
							if(!isSessionValidInternal())
								return false;
								
							Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {

	                            @Override
	                            public void onCompleted(final GraphUser user, Response response) {
	                                if (user != null) {
	                                	// Each field of the user object becomes one key and one
	                                	// value; values are turned into strings with toString, and
	                                	// keys and values go to the native side as two arrays
	                                	// built from views of the same map.
	                                	Map<String, Object> userMap = user.asMap();
	                                	final String userId = user.getId();
	                                	final Object[] userDataKeys = userMap.keySet().toArray();
	                                	
	                                	final String[] userDataValues = new String[userMap.values().size()];
	                                	Iterator<Object> itr = userMap.values().iterator();
	                                	int counter = 0;
	                                	
	                                	while(itr.hasNext())
	                                	{
	                                		userDataValues[counter++] = itr.next().toString();
	                                	}
	                                	
										AppThreadRunner appRunner = new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
											
											@Override
											public void perform() {
												onUserDataReceived(0, userId, userDataKeys, userDataValues, null);
											}
										});
										appRunner.queue();
									}
	                                else
	                                {
										// A null user is reported as failure 1 with an empty id
										// and the response's error message.
										AppThreadRunner appRunner = new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
											
											@Override
											public void perform() {
												onUserDataReceived(1, "", null, null, response.getError().getErrorMessage());
											}
										});
										appRunner.queue();
	                                }
	                            }
	                        }).executeAsync();
							return true;
						}
					});
			 
			 return runner.startAndWaitUntillComplete();
	 }
	 
	 /**
	  * Returns false without an open session; otherwise returns true and the friends arrive later
	  * through onUserFriendsListReceived.
	  */
	 public boolean getCurrentUserFriendsList()
	 {
		 UIThreadRunnerWithResult<Boolean> runner = new UIThreadRunnerWithResult<Boolean>(m_mainActivity, 
					new UIThreadRunnerWithResult.Operation<Boolean>(){
						@Override
						public Boolean perform()
						{
							if(!isSessionValidInternal())
								return false;
							
			                Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
			                	
			                    @Override
			                    public void onCompleted(List<GraphUser> users, Response response) {
			                        if (users != null && response.getError() == null) {
			                        	// Keyed by id, so a repeated id keeps the last name seen.
			                        	// Ids and names come from one HashMap, whose key and value
			                        	// views iterate in the same order, so index i in both
			                        	// arrays belongs to the same friend.
			                        	HashMap<String,String> nameIDmap = new HashMap<String,String>();
			                        	
			                        	for(int i=0;i < users.size();i++)
			                        	{
			                        		GraphUser user = users.get(i);
			                        		nameIDmap.put(user.getId(), user.getName());
			                        	}
			                        	
			                        	final Object[] userNames = nameIDmap.values().toArray();
			                        	final Object[] userIds =  nameIDmap.keySet().toArray();
			                        	
										AppThreadRunner appRunner = new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
											
											@Override
											public void perform() {
												onUserFriendsListReceived(0, userIds, userNames, null);
											}
										});
										appRunner.queue();
			                        }
			                        else
			                        {
										// Reached when users is null or the response carries an
										// error.
										AppThreadRunner appRunner = new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
											
											@Override
											public void perform() {
												onUserFriendsListReceived(1, null, null, response.getError().getErrorMessage());
											}
										});
										appRunner.queue();
			                        }
			                    }
			                }).executeAsync();
			                return true;
						}
					});
			 
			 return runner.startAndWaitUntillComplete();
	 }
	 
	 /**
	  * Adds a friend picker fragment with the given title and selection mode, only while a session
	  * is open.
	  */
	 protected void selectFriends(final String dialogTitle, final boolean multiSelect)
	 {
		 UIThreadRunner runner = new UIThreadRunner(m_mainActivity, 
					new UIThreadRunner.Operation(){
						@Override
						public void perform()
						{	
							if(isSessionValidInternal())
							{
								 FragmentManager fm = m_mainActivity.getSupportFragmentManager();
								 FriendPickerFragment fragment = new FriendPickerFragment();
								
								 fragment.setOnErrorListener(new PickerFragment.OnErrorListener() {
									
									@Override
									public void onError(PickerFragment<?> fragment,FacebookException error) {
									}
								});

								 fragment.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() {
									
									@Override
									public void onDoneButtonClicked(PickerFragment<?> fragment) {
									}
								});
								
								 fragment.setTitleText(dialogTitle);
								 fragment.setMultiSelect(multiSelect);
								
								 // The fragment is added without a container view, under the tag
								 // FACEBOOK_FRIEND_PICKER.
								 fm.beginTransaction()
								 .add(fragment, "FACEBOOK_FRIEND_PICKER")
								 .commit();	
							}
						}
					});
			 
			 runner.startAndWaitUntillComplete();			
	 }
	 
	 /**
	  * Splits the path at the first '?' into a path and key=value pairs joined
	  * by '&'. For example, "me/x.y?a=1&b=2" gives the path "me/x.y?" and the bundle {a:"1",
	  * b:"2"}. Each pair must contain '='. Parsing happens on the calling thread before the UI
	  * hop.
	  */
	 protected boolean postGraphAction(String graphPath)
	 {
			// Without a '?' the index is -1, so paramString is the whole path and graphPathNoParam
			// is empty.
			int index = graphPath.indexOf('?');
			
			String paramString = graphPath.substring(index + 1);
			
			final String graphPathNoParam = graphPath.substring(0, index + 1);
			String[] paramArray = paramString.split("&");
			
			final Bundle bundle = new Bundle();
			
			for(int i =0 ; i < paramArray.length ; i++)
			{
				// Only the first two parts of each pair are used, so "a=1=2" stores a:"1".
				String[] param = paramArray[i].split("=");
				bundle.putString(param[0], param[1]);
			}
		
		 	UIThreadRunnerWithResult<Boolean> runner = new UIThreadRunnerWithResult<Boolean>(m_mainActivity, 
					new UIThreadRunnerWithResult.Operation<Boolean>(){
						@Override
						public Boolean perform()
						{	
							// Without an open session false is returned and nothing is reported;
							// otherwise true is returned and the outcome arrives through
							// onGraphActionResult.
							if(!isSessionValidInternal())
								return false;
							else if(Session.getActiveSession().getPermissions().contains("publish_actions"))
							{
								// The POST runs with executeAndWait in doInBackground, off the
								// main thread, and onPostExecute hands the response to
								// graphActionRequestCompleted on the main thread.
								new AsyncTask<Void, Void, Response>() {
								    @Override
								    protected Response doInBackground(Void... voids) {
										Request request = new Request(Session.getActiveSession(), graphPathNoParam, bundle, HttpMethod.POST);
										return request.executeAndWait();
								    }

								    protected void onPostExecute(Response result) {
								    	graphActionRequestCompleted(result);
								    }
								}.execute();
							}
							else
							{
								// When publish_actions is missing, it is requested with friends as
								// the default audience, and the callback below continues once the
								// grant comes back through onActivityResult.
								List<String> authorizationPermissions = Arrays.asList("publish_actions");
								
								Session.NewPermissionsRequest permissionReq = new Session.NewPermissionsRequest(m_mainActivity, authorizationPermissions);
								permissionReq.setRequestCode(REAUTH_ACTIVITY_CODE);
								permissionReq.setDefaultAudience(SessionDefaultAudience.FRIENDS);
								
								permissionReq.setCallback(new Session.StatusCallback() {
									
									@Override
									public void call(Session session, SessionState state,
											Exception exception) {
										
										// The state change is also handled like any other session
										// change, so OPENED, CLOSED or CLOSED_LOGIN_FAILED notify
										// the native side before the post result.
										onSessionStateChange(session, state, exception);
										
										// A failed permission request reports 1 with the exception
										// message; otherwise the same background POST as above
										// runs.
										if(exception != null)
										{
											AppThreadRunner appRunner = new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
												
												@Override
												public void perform() {
													onGraphActionResult(1, null, exception.getLocalizedMessage());
												}
											});
											appRunner.queue();
										}
										else
										{
											new AsyncTask<Void, Void, Response>() {
											    @Override
											    protected Response doInBackground(Void... voids) {
													Request request = new Request(Session.getActiveSession(), graphPathNoParam, bundle, HttpMethod.POST);
													return request.executeAndWait();
											    }

											    protected void onPostExecute(Response result) {
											    	graphActionRequestCompleted(result);
											    }
											}.execute();
										}
									}
								});
					
								Session.getActiveSession().requestNewPublishPermissions(permissionReq);
							}
									
							return true;
						}
					});
			 
			return runner.startAndWaitUntillComplete();	
	 }
	 
	 /**
	  * Posts the score only when no score is stored or the new one is not lower. Session and
	  * permission handling follow postGraphAction, and the outcome goes through
	  * postScoreCompleted.
	  */
	 protected boolean postScore(final int score)
	 {
		 
		 	UIThreadRunnerWithResult<Boolean> runner = new UIThreadRunnerWithResult<Boolean>(m_mainActivity, 
					new UIThreadRunnerWithResult.Operation<Boolean>(){
						@Override
						public Boolean perform()
						{	
							if(!isSessionValidInternal())
								return false;
							else if(Session.getActiveSession().getPermissions().contains("publish_actions"))
							{
								new AsyncTask<Void, Void, Response>() {
								    @Override
								    protected Response doInBackground(Void... voids) {
										// The stored score is read first; if that read fails, its
										// error response goes straight to postScoreCompleted.
										Request request = new Request(Session.getActiveSession(), "me/scores", null, HttpMethod.GET);
										Response getScoreResponse = request.executeAndWait();
										
										if(getScoreResponse.getError() == null)
										{
											// The stored score is the "score" of the first entry in the
											// response's "data" list.
											JSONArray scores = (JSONArray)getScoreResponse.getGraphObject().asMap().get("data");
											Integer scoreInt = (scores != null && scores.length() > 0) ? (Integer)scores.optJSONObject(0).opt("score") : null;
											
											// Ties also post. For example, with 120 stored, a
											// score of 150 or 120 is posted, while 100 leaves
											// getScoreResponse null.
											if(scoreInt == null || score >= scoreInt)
											{
												Bundle bundle = new Bundle();
												bundle.putInt("score", score);
												Request request2 = new Request(Session.getActiveSession(), "me/scores", bundle, HttpMethod.POST);
												
												getScoreResponse = request2.executeAndWait();
											}
											else
											{
												//Did not set score, because it is less. Return null as a hack.
												getScoreResponse = null;
											}
										}
										
										return getScoreResponse;
								    }

									protected void onPostExecute(Response result) {
								    	postScoreCompleted(result);
								    }
								}.execute();
							}
							else
							{
								List<String> authorizationPermissions = Arrays.asList("publish_actions");
								
								Session.NewPermissionsRequest permissionReq = new Session.NewPermissionsRequest(m_mainActivity, authorizationPermissions);
								permissionReq.setRequestCode(REAUTH_ACTIVITY_CODE);
								permissionReq.setDefaultAudience(SessionDefaultAudience.FRIENDS);
								
								permissionReq.setCallback(new Session.StatusCallback() {
									
									@Override
									public void call(Session session, SessionState state,
											Exception exception) {
										
										onSessionStateChange(session, state, exception);
										
										if(exception != null)
										{
											AppThreadRunner appRunner = new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
												
												@Override
												public void perform() {
													onPostScoreResult(1, exception.getLocalizedMessage());
												}
											});
											appRunner.queue();
										}
										else
										{
											new AsyncTask<Void, Void, Response>() {
											    @Override
											    protected Response doInBackground(Void... voids) {

													// The same read-then-post sequence as the branch
													// above, run once the permission request ends
													// without an exception.
													Request request = new Request(Session.getActiveSession(), "me/scores", null, HttpMethod.GET);
													Response getScoreResponse = request.executeAndWait();
													
													if(getScoreResponse.getError() == null)
													{
														JSONArray scores = (JSONArray)getScoreResponse.getGraphObject().asMap().get("data");
														Integer scoreInt = (scores != null && scores.length() > 0) ? (Integer)scores.optJSONObject(0).opt("score") : null;
														
														if(scoreInt == null || score >= scoreInt)
														{
															Bundle bundle = new Bundle();
															bundle.putInt("score", score);
															Request request2 = new Request(Session.getActiveSession(), "me/scores", bundle, HttpMethod.POST);
															
															getScoreResponse = request2.executeAndWait();
														}
														else
														{
															//Did not set score, because it is less. Return null as a hack.
															getScoreResponse = null;
														}
													}
													
													return getScoreResponse;
											    }

											    protected void onPostExecute(Response result) {
										    		postScoreCompleted(result);
											    }
											}.execute();
										}
									}
								});
					
								Session.getActiveSession().requestNewPublishPermissions(permissionReq);
							}
									
							return true;
						}
					});
			 
			return runner.startAndWaitUntillComplete();	
	}
	 
	 /**
	  * Sends a DELETE for the given request id on the active session; the completion callback is
	  * empty, so nothing is reported.
	  */
	 protected void clearRequest(final String requestID)
	 {
	 	UIThreadRunner runner = new UIThreadRunner(m_mainActivity, 
			new UIThreadRunner.Operation(){
				@Override
				public void perform()
				{	
					Request request = new Request(
							Session.getActiveSession(),
							requestID,
							null,
							HttpMethod.DELETE,
							new Request.Callback() {
								public void onCompleted(Response response) {

								}
							});

					// executeBatchAsync sends the single request without waiting for the response.
					Request.executeBatchAsync(request);
				}
			}
		);
		
		runner.startAndWaitUntillComplete();
	 }
	 
	 /**
	  * Maps a POST response to onGraphActionResult: 1 with the server message when there is an
	  * error, 1 when the result has a missing or empty id, otherwise 0 with that id.
	  */
	 protected void graphActionRequestCompleted(Response response)
	 {
		if(response.getError() != null)
		{

			AppThreadRunner appRunner = new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
								
								@Override
								public void perform() {
									Log.e("FRF", response.getError().getErrorMessage());
									onGraphActionResult(1, null, response.getError().getErrorMessage());
								}
							});
			appRunner.queue();
		}
		else
		{

			GraphObject postResponse = response.getGraphObject();
			final String id = (String) postResponse.asMap().get("id");
			
			if(id == null || id.equals(""))
			{

				AppThreadRunner appRunner = new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
											
											@Override
											public void perform() {
												// The response carries no error here, only a missing id
												onGraphActionResult(1, null, "No id in response");
											}
										});
				appRunner.queue();
			}
			else
			{

				AppThreadRunner appRunner = new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
						
						@Override
						public void perform() {
							onGraphActionResult(0, id, null);
						}
					});
				appRunner.queue();
			}
		}
	 }
	 
	 /**
	  * Maps postScore's outcome. Null means the score was lower and was not posted, reported as 1
	  * with the text "No Error"; a response without an error gives 0; an error gives 1 with its
	  * message.
	  */
	 protected void postScoreCompleted(Response response)
	 {
		if(response == null)
		{

			AppThreadRunner appRunner = new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
								
								@Override
								public void perform() {
									onPostScoreResult(1, "No Error");
								}
							});
			appRunner.queue();
		}
		else if(response.getError() == null)
		{

			AppThreadRunner appRunner = new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
								
								@Override
								public void perform() {
									onPostScoreResult(0, null);
								}
							});
			appRunner.queue();
		}
		else
		{
			AppThreadRunner appRunner = new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
								
								@Override
								public void perform() {
									onPostScoreResult(1, response.getError().getErrorMessage());
								}
							});
			appRunner.queue();
		}
	 }
	 
	 /**
	  * Reads request_ids from the URL query, fetches each request object with its own GET and
	  * reports each one through onReceivedRequest. With waitForLogin the URL is also kept for
	  * onSessionStateChange to replay once a session opens, and it is still processed now.
	  */
	 public void handleUrl(final Uri targetUri, final boolean waitForLogin)
	 {
		 	UIThreadRunner runner = new UIThreadRunner(m_mainActivity, 
					new UIThreadRunner.Operation(){
						@Override
						public void perform()
						{			
							if(waitForLogin)
							{
								m_initialUri = targetUri;
							}
							
							String requestIdParam = targetUri.getQueryParameter("request_ids");
							
							if (requestIdParam != null)
							{
								// Ids are comma-separated; for example "111,222" starts two
								// separate GETs, and each reports on its own.
								final String[] requestIDs = requestIdParam.split(",");
								
								for(int i = 0; i < requestIDs.length;i++)
								{
									final String requestID = requestIDs[i];
									
									Request request = new Request(
											Session.getActiveSession(),
											requestIDs[i],
											null,
											HttpMethod.GET,
											new Request.Callback() {
												public void onCompleted(Response response) {
													
													GraphObject graphObject = response.getGraphObject();
													FacebookRequestError error = response.getError();
													
													if (graphObject != null) 
													{
														// Only a result with a data property is reported as
														// a received request; a null graph object reports
														// nothing.
														if (graphObject.getProperty("data") != null) {													
															
															Map<String,Object> resultData = graphObject.asMap();
															
															String fromNameTmp = null;
															String fromIdTmp = null;
															
															try
															{
																// The sender comes from the from object; a cast or
																// JSON error reports 1 with that exception's message
																// and stops handling this request.
																JSONObject from = (JSONObject) resultData.get("from");
																
																if(from != null)
																{
																	fromNameTmp = from.getString("name");
																	fromIdTmp = from.getString("id");
																}
															}
															catch(final Exception e)
															{
																AppThreadRunner appRunner = new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
																	
																	@Override
																	public void perform() {
																		onReceivedRequest(1, null, null, null, null, e.getLocalizedMessage());
																	}
																});
																appRunner.queue();
																return;
															}
															
															final String fromName = fromNameTmp;
															final String fromId = fromIdTmp;
															final String data = (String)resultData.get("data");
															
															// Success needs both the sender name and id; the
															// request id, sender id, sender name and data string
															// are passed in that order.
															if(fromName != null && fromId != null)
															{
																AppThreadRunner appRunner = new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
																	
																	@Override
																	public void perform() {
																		onReceivedRequest(0, requestID, fromId, fromName, data, null);
																	}
																});
																appRunner.queue();
															}
															else
															{
																AppThreadRunner appRunner = new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
																	
																	@Override
																	public void perform() {
																		// The response carries no error here, only a missing sender
																		onReceivedRequest(1, null, null, null, null, "No sender in request");
																	}
																});
																appRunner.queue();
															}
															
														} 
							                            else if (error != null) 
							                            {															
															// Reached when the graph object has no data property
															// but the response carries an error.
															AppThreadRunner appRunner = new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
																
																@Override
																public void perform() {
																	onReceivedRequest(1, null, null, null, null, error.getErrorMessage());
																}
															});
															appRunner.queue();
							                            }
													}											
												}
											});
							
									Request.executeBatchAsync(request);
								}															 
							}
						}
					});
			 
			 runner.startAndWaitUntillComplete();
	 }
	 
	 /**
	  * Called from every session status callback set up here; the work is queued on
	  * AppThreadRunner. On OPENED it reports 0, checks each stored read permission against the
	  * session, and asks for the whole list again at most once per authorize call.
	  */
	 protected void onSessionStateChange(final Session session, final SessionState state, final Exception exception) {		 		 
		 AppThreadRunner appRunner = new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
				 				
						@Override
						public void perform() {
							 switch (state) {

			                 	case OPENED:
			                 		onLoginActivity(0);

			                     	boolean allPermissionsOK = true;
			                     	
			                     	// One missing permission marks the set incomplete, and the
			                     	// request then asks for the full list, not only the missing
			                     	// entries.
			                     	for(String permission:m_readPermissions)
			                     	{
			                     		if(!Session.getActiveSession().getPermissions().contains(permission))
			                     			allPermissionsOK = false;
			                     	}
			                 		
			                     	if(!allPermissionsOK && !m_readPermissionsRequested)
			                     	{				                     		
			                     		List<String> authorizationPermissions = Arrays.asList(m_readPermissions);
										
										Session.NewPermissionsRequest permissionReq = new Session.NewPermissionsRequest(m_mainActivity, authorizationPermissions);
										permissionReq.setRequestCode(REAUTH_ACTIVITY_CODE);
										permissionReq.setCallback(new Session.StatusCallback() {
											
											@Override
											public void call(Session session, SessionState state,
													Exception exception) {
												onSessionStateChange(session, state, exception);
											}
										});
					
										Session.getActiveSession().requestNewReadPermissions(permissionReq);
									
			                     		
				                     	// Set after sending, so the OPENED state that follows the
				                     	// reply skips this block whether or not everything was
				                     	// granted.
				                     	m_readPermissionsRequested = true;
			                     	}
				                     	
			                     	// Replays, once, a URL that handleUrl stored while waiting for
			                     	// login. Passing false keeps the replay from storing it again.
			                     	if(m_initialUri != null)
			                     	{
			                     		handleUrl(m_initialUri, false);
			                     		m_initialUri = null;
			                     	}

			                    break;

							 	// A failed login is logged with the exception text and reported as
							 	// 1.
							 	case CLOSED_LOGIN_FAILED:
							 		Log.e("FRF","Error: FacebookProxy:: Login failed: (" + exception.getLocalizedMessage() +")");
							 		onLoginActivity(1);
							 	break;
			                    
			                 	// CLOSED, as after logout, goes to onLogout; other states, such as
			                 	// token updates, report nothing.
			                 	case CLOSED:
			                 		onLogout();
			                 		break;

			                 	default:
			                 		break;
			                    
			                }
						}
				 });
	
			appRunner.queue();		 
	 }
	 
	 /**
	  * The session gets the result first, so login and permission requests can finish. The tracked
	  * share-dialog call is then matched, with callbacks that do nothing.
	  */
	 protected void onActivityResult(int requestCode, int resultCode, Intent data)
	 {
		 Session session = Session.getActiveSession();
	        
		 if (session != null) {
			 session.onActivityResult(m_mainActivity, requestCode, resultCode, data);
	     }
		 
			handleFacebookDialogActivityResult(requestCode, resultCode, data,
					new FacebookDialog.Callback() {
						@Override
						public void onError(FacebookDialog.PendingCall pendingCall, Exception error,
								Bundle data) {
							// Do nothing
						}

						@Override
						public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
							// Do nothing
						}
					});
		}
	 
	 /**
	  * Only one call is tracked; a call still pending is cancelled without a callback before the
	  * new one replaces it.
	  */
	 public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
			if (m_pendingFacebookDialogCall != null) {
				// print debug message, we include so that client knows what happened if this creates an issue
				Log.i("FRF", "Info: FacebookProxy:: Tracking new app call while one is still pending; canceling pending call.");
				cancelPendingAppCall(null);
			}
			m_pendingFacebookDialogCall = pendingCall;
	}
	 
	 /**
	  * Returns false when no call is pending or the request code differs, and leaves any pending
	  * call in place. Otherwise the call is handled or cancelled, cleared, and true is returned.
	  */
	 private boolean handleFacebookDialogActivityResult(int requestCode, int resultCode, Intent data, final FacebookDialog.Callback facebookDialogCallback)
	 {
		 boolean result = true;
		
		 
		 if (m_pendingFacebookDialogCall != null && m_pendingFacebookDialogCall.getRequestCode() == requestCode) {
				if (data != null) {
					// this is a response to a facebook app call and needs to be handled by the Facebook SDK
					UUID callId = null;
					// The result carries the call id as a UUID string; a missing or unparsable id
					// leaves callId null.
					String callIdStringId = data.getStringExtra("com.facebook.platform.protocol.CALL_ID");
					
					if (callIdStringId != null) {
						try {
							callId = UUID.fromString(callIdStringId);
						} catch (IllegalArgumentException exception) {
							// intentionally swallowed; an unparsable call id is treated as a mismatch
						}
					}

					// A different or missing id cancels the pending call through the callback
					// instead of passing another call's result to the SDK.
					if (callId == null || (!m_pendingFacebookDialogCall.getCallId().equals(callId))) {
						// the result does not belong to the pending call, so cancel it
						cancelPendingAppCall(facebookDialogCallback);
					} 
					else 
					{
						FacebookDialog.handleActivityResult(m_mainActivity, m_pendingFacebookDialogCall, requestCode, data, facebookDialogCallback);
					}

					m_pendingFacebookDialogCall = null;
				} 
				else
				{
					// A result without data is treated as a cancellation.
					cancelPendingAppCall(facebookDialogCallback);
				}
		}
		 else
		 {
			 result = false;
		 }
		 
		return result;
	}
	 
	 /**
	  * With a callback, builds a result intent that copies the call id, action and protocol
	  * version from the pending request and adds the error type UnknownError, so
	  * FacebookDialog.handleActivityResult reports the call as failed. Without a callback the call
	  * is only dropped, and either way the pending call is cleared.
	  */
	 private void cancelPendingAppCall(FacebookDialog.Callback facebookDialogCallback)
	 {
	       // We do need to "notify" the facebookDialogCallback that the pendingCall was cancelled.
	        if (facebookDialogCallback != null) 
	        {
	            Intent requestIntent = m_pendingFacebookDialogCall.getRequestIntent();

	            Intent resultIntent = new Intent();

	            resultIntent.putExtra("com.facebook.platform.protocol.CALL_ID",
	            		requestIntent.getStringExtra("com.facebook.platform.protocol.CALL_ID"));
	            
	            resultIntent.putExtra("com.facebook.platform.protocol.PROTOCOL_ACTION",
	            		requestIntent.getStringExtra("com.facebook.platform.protocol.PROTOCOL_ACTION"));
	            
	            resultIntent.putExtra("com.facebook.platform.protocol.PROTOCOL_VERSION",
	            		requestIntent.getIntExtra("com.facebook.platform.protocol.PROTOCOL_VERSION", 0));
	            
	            resultIntent.putExtra("com.facebook.platform.status.ERROR_TYPE",
	                    "UnknownError");
	            

	            FacebookDialog.handleActivityResult(
	            		m_mainActivity,
	            		m_pendingFacebookDialogCall, 
	            		m_pendingFacebookDialogCall.getRequestCode(),
	                    resultIntent, 
	                    facebookDialogCallback
	                    );
	        }

	        m_pendingFacebookDialogCall = null;
	 }
}
