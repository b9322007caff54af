/*
 * Wraps the customer web service calls: activable scenarios for one customer, the organization
 * group tree overall or for one customer, and customer lists with or without the view-image
 * restriction. Each public method builds its URL from the server URL and fixed path constants, and
 * gets a fresh token through the shared auth state. It then starts an AsyncTask that fetches and
 * parses on a background thread and delivers the result to the caller's listener on the main
 * thread. Caught failures become a null result, so listeners get either a failure callback or
 * null, and all tasks share one set that cancelTasks empties.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.OrganizationGroupTreeTO;
import com.tellelin.android.data.OrganizationTO;
import com.tellelin.android.data.ScenarioTO;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.filters.GetCustomersListener;
import com.tellelin.android.filters.GetGroupsTreeListener;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.parsers.CustomerWSParsers;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.responses.listeners.GetActivableScenariosWSListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

public class CustomerWSAsyncTasks {

    private static final String TAG = "CustomerWSAsyncTasks";
    private RestClientManager restClientManager;
    private UserManager userManager;
    /**
     * Every task started by any method here, held until cancelTasks. Tasks are not removed when
     * they finish.
     */
    private Set<AsyncTask> tasks;


    public CustomerWSAsyncTasks(Context applicationContext){
        restClientManager = RestClientManager.getInstance(applicationContext);
        userManager = UserManager.getInstance(applicationContext);
        tasks = new HashSet<AsyncTask>();
    }

    /**
     * After cancellation AsyncTask skips onPostExecute, so requests cancelled here trigger no
     * listener callback, not even the failure or null one.
     */
    public void cancelTasks() {
        if (tasks != null){
            for (AsyncTask task : tasks) {
                task.cancel(true);
            }
            tasks.clear();
        }
    }

    /**
     * Fetches the scenarios that can be activated for customerId and reports them through the
     * listener's success or failure callback.
     */
    public void getActivableScenarios(long customerId,
                               final GetActivableScenariosWSListener callbackTarget){


        Log.v(TAG, "getActivableScenarios for customer id : " + customerId);

        // The customer id fills the %s. For customer 42 the URL is the server URL, then
        // CUSTOMER_WS_REST_URL, then 42/, then the activable scenarios request path.
        String url = String.format(restClientManager.getServerURL()
                + Csts.CUSTOMER_WS_REST_URL + "%s/" + Csts.CUSTOMER_WS_ACTIVABLE_SCENARIOS_REQUEST, customerId);

        Log.v(TAG, "url for getting activable scenarios : " + url);

        AuthState authState = userManager.getAuthState();
        final HttpUrl urlObject = HttpUrl.parse(url);

        //Get a fresh access token
        authState.performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // Unlike getCustomers, any refresh error here, network errors included, logs the
                // user out and sends no request.
                if (ex != null) {
                    //Token refresh has failed
                    userManager.logout();
                } else {
                    final String bearerHeader = "Bearer " + accessToken;

                    AsyncTask<Void,Void,List<ScenarioTO>> task = new AsyncTask<Void,Void,List<ScenarioTO>>(){

                        @Override
                        protected List<ScenarioTO> doInBackground(Void... params) {

                            String jsonResponse;
                            List<ScenarioTO> parsedResponse = null;

                            try {
                                jsonResponse = VPRestClient.callRestWS(urlObject,bearerHeader);
                                parsedResponse = CustomerWSParsers.parseGetActivableScenariosResponse(jsonResponse);
                            }
                            catch (VPRestCallException e) {
                                Log.e(TAG, "Error data will be parsed", e);
                                ErrorParsers.parseError(e.getJsonData());

                            } catch (IOException e) {
                                Log.e(TAG, "Could not call the WS : " + e.getMessage(),e);
                            } catch (Exception e) {
                                Log.e(TAG, "Error : " + e.getMessage(),e);
                            }

                            // Null after any caught exception. A parsed list, even an empty one,
                            // goes to the success callback.
                            return parsedResponse;
                        }

                        @Override
                        protected void onPostExecute(List<ScenarioTO> response) {
                            super.onPostExecute(response);

                            if (response != null){
                                Log.v(TAG, "Get activable scenarios successfully");
                                callbackTarget.onGetActivableScenariosSuccesfully(response);
                            }
                            else{
                                Log.v(TAG, "Activable scenarios couldn't be retrieved");
                                // Scenario failures use a separate callback with no argument,
                                // while the group and customer methods pass null to their one
                                // handler.
                                callbackTarget.onGetActivableScenariosFailure();
                            }
                        }

                    };

                    task.execute();
                    tasks.add(task);

                }
            }
        });
    }

    /**
     * Requests the group tree without a customer id. Success and failure both arrive through
     * handleGetGroupsTree, and failure arrives as null.
     */
    public void getGroupsTree(final GetGroupsTreeListener callbackTarget){
        Log.v(TAG, "getGroupsTree");

        String url = String.format(restClientManager.getServerURL() + Csts.CUSTOMER_WS_REST_URL + Csts.CUSTOMER_WS_CUSTOMERS_GROUPS_TREE_REQUEST);

        Log.v(TAG, "url for getting groups tree : " + url);

        AuthState authState = userManager.getAuthState();
        final HttpUrl urlObject = HttpUrl.parse(url);

        //Get a fresh access token
        authState.performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // Any refresh error logs out here, network errors included, so this method sends
                // no request while offline refresh fails.
                if (ex != null) {
                    //Token refresh has failed
                    userManager.logout();
                } else {
                    final String bearerHeader = "Bearer " + accessToken;

                    AsyncTask<Void,Void,List<OrganizationGroupTreeTO>> task = new AsyncTask<Void,Void,List<OrganizationGroupTreeTO>>(){

                        @Override
                        protected List<OrganizationGroupTreeTO> doInBackground(Void... params) {

                            String jsonResponse;
                            List<OrganizationGroupTreeTO> parsedResponse = null;

                            try {
                                jsonResponse = VPRestClient.callRestWS(urlObject,bearerHeader);
                                // Shares its parser with getGroupsTreeForCustomer, so both
                                // listeners receive OrganizationGroupTreeTO lists.
                                parsedResponse = CustomerWSParsers.parseGetOrganizationGroupsTreeTOResponse(jsonResponse);
                            }
                            catch (VPRestCallException e) {
                                Log.e(TAG, "Error data will be parsed", e);
                                ErrorParsers.parseError(e.getJsonData());

                            } catch (IOException e) {
                                Log.e(TAG, "Could not call the WS : " + e.getMessage(),e);
                            } catch (Exception e) {
                                Log.e(TAG, "Error : " + e.getMessage(),e);
                            }

                            return parsedResponse;
                        }

                        @Override
                        protected void onPostExecute(List<OrganizationGroupTreeTO> response) {
                            super.onPostExecute(response);

                            if (response != null){
                                Log.v(TAG, "Get groups tree successfully");
                                callbackTarget.handleGetGroupsTree(response);
                            }
                            else{
                                // The listener gets null, so a waiting screen can end its refresh.
                                Log.v(TAG, "Groups tree couldn't be retrieved");
                                callbackTarget.handleGetGroupsTree(null);
                            }
                        }

                    };

                    // The task is registered only after execute has been called, and it stays in
                    // the set after it finishes.
                    task.execute();
                    tasks.add(task);

                }
            }
        });
    }

    /**
     * Follows the same flow as getGroupsTree, but the path carries the customer id and results go
     * to handleGetGroupsTreeForCustomer.
     */
    public void getGroupsTreeForCustomer(Long customerId, final GetGroupsTreeListener callbackTarget){
        Log.v(TAG, "getGroupsTreeForCustomer");

        // customerId is boxed, so %s renders it as digits. For 7 the path ends in 7/ followed by
        // the tree request, and a null id is rendered as the text null.
        String url = String.format(restClientManager.getServerURL()
                + Csts.CUSTOMER_WS_REST_URL + "%s/" + Csts.CUSTOMER_WS_CUSTOMERS_GROUPS_TREE_REQUEST , customerId);

        Log.v(TAG, "url for getting groups tree for customer: " + url);

        AuthState authState = userManager.getAuthState();
        final HttpUrl urlObject = HttpUrl.parse(url);

        //Get a fresh access token
        authState.performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // Any refresh error, a network error included, logs out without sending the
                // request.
                if (ex != null) {
                    //Token refresh has failed
                    userManager.logout();
                } else {
                    final String bearerHeader = "Bearer " + accessToken;

                    AsyncTask<Void,Void,List<OrganizationGroupTreeTO>> task = new AsyncTask<Void,Void,List<OrganizationGroupTreeTO>>(){

                        @Override
                        protected List<OrganizationGroupTreeTO> doInBackground(Void... params) {

                            String jsonResponse;
                            List<OrganizationGroupTreeTO> parsedResponse = null;

                            try {
                                jsonResponse = VPRestClient.callRestWS(urlObject,bearerHeader);
                                parsedResponse = CustomerWSParsers.parseGetOrganizationGroupsTreeTOResponse(jsonResponse);
                            }
                            catch (VPRestCallException e) {
                                Log.e(TAG, "Error data will be parsed", e);
                                ErrorParsers.parseError(e.getJsonData());

                            } catch (IOException e) {
                                Log.e(TAG, "Could not call the WS : " + e.getMessage(),e);
                            } catch (Exception e) {
                                Log.e(TAG, "Error : " + e.getMessage(),e);
                            }

                            return parsedResponse;
                        }

                        @Override
                        protected void onPostExecute(List<OrganizationGroupTreeTO> response) {
                            super.onPostExecute(response);

                            if (response != null){
                                Log.v(TAG, "Get groups tree for customer successfully");
                                // The list is passed on as parsed, with no conversion, unlike the
                                // two customer methods below.
                                callbackTarget.handleGetGroupsTreeForCustomer(response);
                            }
                            else{
                                // As in getGroupsTree, a failure reaches the listener as null.
                                Log.v(TAG, "Groups tree for customer couldn't be retrieved");
                                callbackTarget.handleGetGroupsTreeForCustomer(null);
                            }
                        }

                    };

                    task.execute();
                    tasks.add(task);

                }
            }
        });
    }

    /**
     * Fetches the customers the user may view images for, converted into the same tree type that
     * the group methods deliver.
     */
    public void getCustomersWithViewImageAccess(final GetCustomersListener callbackTarget) {
        Log.v(TAG, "getCustomersWithViewImageAccess");
        String url = String.format(restClientManager.getServerURL()
                + Csts.CUSTOMER_WS_REST_URL + Csts.CUSTOMER_WS_CUSTOMERS_VIEW_IMAGE_ACCESS_REQUEST);

        Log.v(TAG, "url for getting customers with view image access : " + url);

        AuthState authState = userManager.getAuthState();
        final HttpUrl urlObject = HttpUrl.parse(url);

        //Get a fresh access token
        authState.performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // As in the group methods, any refresh error logs out and no request is made.
                if (ex != null) {
                    //Token refresh has failed
                    userManager.logout();
                } else {
                    final String bearerHeader = "Bearer " + accessToken;

                    AsyncTask<Void,Void,List<OrganizationTO>> task = new AsyncTask<Void,Void,List<OrganizationTO>>(){

                        @Override
                        protected List<OrganizationTO> doInBackground(Void... params) {

                            String jsonResponse;
                            List<OrganizationTO> parsedResponse = null;

                            try {
                                jsonResponse = VPRestClient.callRestWS(urlObject,bearerHeader);
                                // Uses the same organization parser as getCustomers, so both
                                // endpoints yield OrganizationTO lists before conversion.
                                parsedResponse = CustomerWSParsers.parseGetOrganizationTOResponse(jsonResponse);
                            }
                            catch (VPRestCallException e) {
                                Log.e(TAG, "Error data will be parsed", e);
                                ErrorParsers.parseError(e.getJsonData());

                            } catch (IOException e) {
                                Log.e(TAG, "Could not call the WS : " + e.getMessage(),e);
                            } catch (Exception e) {
                                Log.e(TAG, "Error : " + e.getMessage(),e);
                            }

                            return parsedResponse;
                        }

                        @Override
                        protected void onPostExecute(List<OrganizationTO> response) {
                            super.onPostExecute(response);

                            if (response != null){
                                Log.v(TAG, "Get customers with view image access successfully");
                                // Each OrganizationTO is wrapped one to one, in order, so 3
                                // organizations give a list of 3 tree entries. An empty response
                                // gives an empty list and still counts as success.
                                List<OrganizationGroupTreeTO> organizationGroupTOList = new ArrayList<OrganizationGroupTreeTO>();
                                for (OrganizationTO organizationTO : response){
                                    organizationGroupTOList.add(new OrganizationGroupTreeTO(organizationTO));
                                }
                                // Shares handleGetMyCustomers with getCustomers, so the listener
                                // cannot tell from the call which of the two requests produced the
                                // list.
                                callbackTarget.handleGetMyCustomers(organizationGroupTOList);
                            }
                            else{
                                // As in getGroupsTree, a failure reaches the listener as null.
                                Log.v(TAG, "Customers with view image access couldn't be retrieved");
                                callbackTarget.handleGetMyCustomers(null);
                            }
                        }

                    };

                    task.execute();
                    tasks.add(task);

                }
            }
        });
    }

    /**
     * Fetches every customer from the base customer URL and reports them, converted to tree
     * entries, through handleGetMyCustomers.
     */
    public void getCustomers(final GetCustomersListener callbackTarget) {
        Log.v(TAG, "getCustomers");
        String url = String.format(restClientManager.getServerURL()
                + Csts.CUSTOMER_WS_REST_URL);

        Log.v(TAG, "url for getting customers : " + url);

        AuthState authState = userManager.getAuthState();
        final HttpUrl urlObject = HttpUrl.parse(url);

        //Get a fresh access token
        authState.performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // Here a network error during refresh does not log out. The request still runs
                // with the header built from whatever token value the callback received.
                if (ex != null && ex.code != (AuthorizationException.GeneralErrors.NETWORK_ERROR.code)) {
                    userManager.logout();
                } else {
                    final String bearerHeader = "Bearer " + accessToken;

                    AsyncTask<Void,Void,List<OrganizationTO>> task = new AsyncTask<Void,Void,List<OrganizationTO>>(){

                        @Override
                        protected List<OrganizationTO> doInBackground(Void... params) {

                            String jsonResponse;
                            List<OrganizationTO> parsedResponse = null;

                            try {
                                jsonResponse = VPRestClient.callRestWS(urlObject,bearerHeader);
                                // A body that fails to parse is caught by the general catch below
                                // and delivered to the listener as null.
                                parsedResponse = CustomerWSParsers.parseGetOrganizationTOResponse(jsonResponse);
                            }
                            catch (VPRestCallException e) {
                                Log.e(TAG, "Error data will be parsed", e);
                                ErrorParsers.parseError(e.getJsonData());

                            } catch (IOException e) {
                                Log.e(TAG, "Could not call the WS : " + e.getMessage(),e);
                            } catch (Exception e) {
                                Log.e(TAG, "Error : " + e.getMessage(),e);
                            }

                            return parsedResponse;
                        }

                        @Override
                        protected void onPostExecute(List<OrganizationTO> response) {
                            super.onPostExecute(response);

                            if (response != null){
                                Log.v(TAG, "Get customers successfully");
                                // Same one-to-one wrapping as getCustomersWithViewImageAccess, so
                                // the listener sees identical list shapes from both methods.
                                List<OrganizationGroupTreeTO> organizationGroupTOList = new ArrayList<OrganizationGroupTreeTO>();
                                for (OrganizationTO organizationTO : response){
                                    organizationGroupTOList.add(new OrganizationGroupTreeTO(organizationTO));
                                }
                                callbackTarget.handleGetMyCustomers(organizationGroupTOList);
                            }
                            else{
                                // As in getGroupsTree, a failure reaches the listener as null.
                                Log.v(TAG, "Customers couldn't be retrieved");
                                callbackTarget.handleGetMyCustomers(null);
                            }
                        }

                    };

                    task.execute();
                    // Kept until cancelTasks. Finished tasks remain in the set alongside those of
                    // the other methods.
                    tasks.add(task);

                }
            }
        });
    }
}
