/*
 * Shared handlers for failed Retrofit calls. An unsuccessful HTTP response has the message from
 * its JSON error body logged, and a 401 also sends the user to login. A transport failure is
 * logged and shown in a toast chosen by network connectivity.
 */
package link.bfast.openyourdive.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.blankj.utilcode.util.NetworkUtils;

import link.bfast.openyourdive.HomeActivity;
import link.bfast.openyourdive.R;

import org.json.JSONObject;

import retrofit2.Response;

public class ErrorUtils  {

    private static final String TAG = "ErrorUtils";

    public static void onResponseNotSuccessful(Response response, Context context){

        // The context must be a HomeActivity or the cast throws; after the redirect the body is
        // still logged.
        if (response.code() == 401){
            ((HomeActivity)context).NotAuthorizedGoesToLogin();
        }
        try {
            // A non-JSON body, a missing message field or a null error body all end in the catch.
            JSONObject code = new JSONObject(response.errorBody().string());
            Log.d(TAG, code.getString("message"));
        }catch (Exception e){
            Log.d(TAG, e.getMessage());
        }
    }

    public static void onFailure(Context context , String msg){
        Log.e("DEBUG", msg);

        if(NetworkUtils.isConnected()){
            Toast.makeText(context, R.string.onfailureconnected, Toast.LENGTH_LONG).show();
        }else {
            Toast.makeText(context, R.string.notconnected, Toast.LENGTH_LONG).show();
        }
    }
}
