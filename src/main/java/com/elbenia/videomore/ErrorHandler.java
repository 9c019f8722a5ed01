/*
 * Turns a server response body into a QUERY_ERRORS value. checkError parses the body only when its
 * raw text contains all three words "error", "code" and "message". It then reads error.code and
 * maps it through getError.
 */
package com.elbenia.videomore;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorHandler
{
  private static final String ERROR_NAME_OBJECT = "error";
  private static final String ERROR_CODE_OBJECT = "code";
  private static final String ERROR_MESSAGE_OBJECT = "message";

  public enum QUERY_ERRORS
  {
    WRONG_SIGNATURE,
    SERVICE_STOPPED,
    ACCESS_DENIED,
    NOT_AUTHORIZED,
    OK;

    /**
     * Only 401, 402, 403 and 405 map to errors; any other number, 404 included, falls through to
     * OK.
     */
    public static QUERY_ERRORS getError(int errorNumber)
    {
      QUERY_ERRORS result = OK;

      switch (errorNumber)
      {
        case 401:
          result = WRONG_SIGNATURE;
          break;

        case 402:
          result = SERVICE_STOPPED;
          break;

        case 403:
          result = ACCESS_DENIED;
          break;

        case 405:
          result = NOT_AUTHORIZED;
          break;

      }

      return result;
    }
  }
  
  public static QUERY_ERRORS checkError(String result) throws JSONException
  {
    QUERY_ERRORS resultError = QUERY_ERRORS.OK;
    // A substring pre-check only. Text that contains the three words but is not a JSON object with
    // an "error" object makes the parse below throw JSONException to the caller. A null result
    // throws NullPointerException.
    if ((result.contains(ERROR_NAME_OBJECT))
      && (result.contains(ERROR_CODE_OBJECT))
      && (result.contains(ERROR_MESSAGE_OBJECT))
      )
    {
      JSONObject jo = new JSONObject(result);
      int errorNumber = jo.getJSONObject(ERROR_NAME_OBJECT).getInt(ERROR_CODE_OBJECT);
      resultError = QUERY_ERRORS.getError(errorNumber);
    }
    
    return resultError;
  }
}
