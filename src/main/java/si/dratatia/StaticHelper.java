/*
 * Small static helpers shared by screens: a null-or-empty string test, a parameter map built from
 * stored credentials, and reading the text of the EditText an AQuery currently points at.
 */
package si.dratatia;

import com.androidquery.AQuery;

import java.util.HashMap;
import java.util.Map;

import si.dratatia.bonus.account.UserCredentials;

public class StaticHelper
{
    public static boolean isNullOrEmpty( String value )
    {
        return value == null || value.length() == 0;
    }
    
    public static Map<String, Object> fillUserSessionParams( UserCredentials credentials )
    {
        Map<String, Object> params = null;

        if( credentials != null && credentials.hasValue() )
        {
            params = new HashMap<String, Object>();

            params.put( "userId", credentials.UserId );
            params.put( "userSessionToken", credentials.UserSessionToken );
        }

        // Returns null, not an empty map, when credentials are null or hasValue is false, so
        // callers must check.
        return params;
    }

    public static String getEditTextValue( AQuery aq )
    {
        return aq.getEditText().getText().toString();
    }
    
}
