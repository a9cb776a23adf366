/*
 * Sends a list of request parameters as an HTTPS request body and hands the response text, or null
 * on failure, to a callback. The constructor only stores the target, parameters and flags. run
 * then optionally waits, appends default parameters, checks connectivity through checkNetwork,
 * writes the body with BodyWriter and reads a 200 response, unwrapping gzip when a response header
 * matches. Every fixed string, from header names to log text, comes from decodeString reading the
 * shared encodedStrings table, so the table and the index arguments passed to it must change
 * together.
 */
package com.cyvibex.book130640;

import sdk.core.request.RequestParam;
import sdk.core.request.transport.RequestException;
import sdk.core.request.transport.body.BodyWriter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

final class ResponseFetcher implements Runnable
{
    /**
     * Stores running differences, not characters. Table entries are also used as numeric arguments
     * to decodeString, so editing one byte can change several unrelated strings.
     */
    private static final byte encodedStrings[] =
    {
        7, -76, -119, 17, 22, 20, -14, 10, -10, 23, 
        -88, 74, 6, -77, 46, 7, -24, -25, 52, -20, 
        3, 12, 5, -10, 7, 0, -77, 88, -14, 2, 
        4, -6, -68, 88, -21, 9, 12, -10, 6, -6, 
        30, -5, -49, -25, 10, 4, 5, -13, 13, 1, 
        -3, -65, 52, 7, -1, 10, 7, 38, 7, -14, 
        14, -3, -8, 16, -83, 68, 13, 0, 1, -8, 
        -1, 18, -10, 7, 0, -77, 79, 2, 6, -83, 
        71, 10, 7, -6, -9, -53, 20, 15, -2, 0, 
        0, 6, -13, -68, 37, 30, 20, -18, -38, -25, 
        0, -13, -24, 12, 20, -16, 8, 13, 0, 1, 
        -8, -1, 18, -10, 7, 0, 21, 11, -12, -3, 
        4, -67, 74, 11, -82, 88, -21, 9, 12, -10, 
        6, -6, -70, 71, 10, 4, -81, 31, -13, 14, 
        -68, 21, 39, -1, 10, 7, 29, -11, 9, -5, 
        16, -31, 22, 5, -7, 11, 7, 0, -46, 52, 
        -20, 3, 12, 5, -10, 7, 0, -77, 53, 21, 
        11, -2, 9, -8, -51, -25, 7, -9, 52, -20, 
        3, 12, 5, -10, 7, 0, -77, 53, 21, 11, 
        -2, 9, -8, -51, -25, 1, -6, -43, 38, 52, 
        -20, 3, 12, 5, -10, 7, 0, -51, -25, 46, 
        1, -2, 4, -81, 83, -12, -3, 19, -3, 0, 
        -51, -25, 35, 1, 3, 12, 5, -70, 25, 42, 
        -10, 13, -10, 6, 6, -6, 12, 12, 10, -15, 
        15, -56, -25, 46, 1, -2, 4, -81, 80, -11, 
        1, 19, -2, 1, -12, 0, 42, -2, -3, 10, 
        7, -35, 35, -2, 6, -4, -11, 13, -2, -38, 
        52, -20, 3, 12, 5, -10, 7, 0, -77, 53, 
        21, 11, -2, 9, -8, -51, -25, 21, 12, -5, 
        10, 4, -4, -7, 0, -14, -2, -5, -6, 52, 
        -20, 3, 12, 5, -10, 7, 0, -77, 53, 21, 
        11, -2, 9, -8, -51, -25, 52, -20, 3, 12, 
        5, -10, 7, 0, -77, 53, 21, 11, -2, 9, 
        -8, -51, -25, 13, 0, 1, -8, -1, 18, -10, 
        14, -12, 12, 6, 34, -18, 20, 2, -1, -82, 
        68, 13, -10, 2, -42, -25, 78, 7, -68, 0, 
        5, 2, 35, 1, 3, 12, 5, -70, 23, 38, 
        -6, 18, 2, -13, 16, 45, 0, 7, -14, 10, 
        7, -70, 25, 42, -10, 13, -10, 6, 6, -6
    };

    /**
     * Used only as a mask source for decodeString arguments, so changing it changes the strings
     * those calls produce.
     */
    private static int resid = 190;
    private final Context context;
    private final Callback<String> callback;
    /**
     * Holds the caller's own list reference; run appends default parameters to it, so the caller
     * sees the growth and a second run would append them again.
     */
    private final List<RequestParam> params;
    private final String url;
    private final long waitMillis;
    private final boolean addDefaultParams;

    /**
     * The raw Callback and ArrayList are assigned to generic fields unchecked, so the callback
     * must accept a String and requestParams must not be null.
     */
    public ResponseFetcher(Context appContext, Callback resultCallback, ArrayList requestParams, String requestUrl, long delayMillis, boolean addDefaultParams)
    {
        context = appContext;
        callback = resultCallback;
        params = requestParams;
        url = requestUrl;
        // the message is built but not handed to the logger
        new StringBuilder(String.valueOf(decodeString(encodedStrings[49], encodedStrings[168], encodedStrings[222]))).append(url);
        Logger.debug();
        // the requested delay is not applied
        waitMillis = 0L;
        this.addDefaultParams = addDefaultParams;
    }

    /**
     * Returns true or throws, never false. In run the thrown IllegalStateException reaches the
     * outer catch, so no connection is opened and the callback receives null.
     */
    static boolean checkNetwork(Context ctx)
    {
        // getActiveNetworkInfo yields null when no network is active, which the check below treats
        // like a disconnected one.
        NetworkInfo networkinfo = ((ConnectivityManager)ctx.getSystemService(decodeString(encodedStrings[106], -encodedStrings[121], 328))).getActiveNetworkInfo();
        if(networkinfo == null || !networkinfo.isConnected())
        {
            String message = decodeString(resid & 0x5b, encodedStrings[229] - 1, encodedStrings[18]);
            Logger.warn(message);
            throw new IllegalStateException(message);
        } else
        {
            return true;
        }
    }

    // Rebuilds a string from the running differences stored in encodedStrings.
    private static String decodeString(int length, int value, int position)
    {
        // Trace: chars[0] = value + 32, then chars[k] = chars[k-1] + table[position + 4 + k] - 1.
        // A length of n gives n + 4 characters and reads table[position + 5] through
        // table[position + n + 7], which must stay in bounds. With value 33 and a next table byte
        // of 2, the first two bytes are 65 and 66.
        int index = position + 4;
        value += 32;
        byte table[] = encodedStrings;
        byte chars[] = new byte[length + 4];
        int count = 0;
        int last = chars.length - 1;
        if(table == null)
        {
            value = (index + value) - 1;
            count = 0;
        }
        do
        {
            chars[count] = (byte)value;
            index++;
            if(count == last)
                return (new String(chars, 0)).intern();
            count++;
            // The sum is computed as an int and cast to byte on the next store, so it wraps to
            // eight bits.
            value = table[index] + value - 1;
        } while(true);
    }

    @Override
    public final synchronized void run()
    {
        if(waitMillis != 0L)
            try
            {
                new StringBuilder(String.valueOf(decodeString(encodedStrings[71], encodedStrings[18], 111))).append(waitMillis).append(decodeString(encodedStrings[25], encodedStrings[25], encodedStrings[25] | 0x15f));
                Logger.debug();
                // Returns after the timeout or a notify on this object. An interrupt lands in the
                // catch below and the request still goes ahead.
                wait(waitMillis);
            }
            catch(InterruptedException interruptedexception)
            {
                Logger.warn(decodeString(encodedStrings[217], encodedStrings[94], encodedStrings[48]), interruptedexception);
            }
        try
        {
            // Appends to the caller's list, not a copy.
            if(addDefaultParams)
                params.addAll(AdRequestBuilder.buildParams(context));
            new StringBuilder(String.valueOf(decodeString(encodedStrings[30], encodedStrings[30] | 0x32, 231))).append(params);
            Logger.debug();
            HttpsURLConnection httpsurlconnection = null;
            checkNetwork(context);
            // Parsed outside the inner try, so a MalformedURLException here goes to the outer
            // catch and the callback receives null.
            URL endpoint = new URL(url);
            try
            {
                long startTime = System.currentTimeMillis();
                // A non-https URL makes this cast fail with ClassCastException, which the
                // catch(Exception) below handles.
                httpsurlconnection = (HttpsURLConnection)endpoint.openConnection();
                // Zero selects the default chunk length, so the body size need not be known before
                // writing.
                httpsurlconnection.setChunkedStreamingMode(0);
                // A read that stalls past 10 seconds surfaces as SocketTimeoutException.
                httpsurlconnection.setReadTimeout(10000);
                httpsurlconnection.setConnectTimeout(10000);
                httpsurlconnection.setRequestMethod(decodeString(encodedStrings[25], encodedStrings[25] | 0x30, 354));
                httpsurlconnection.setUseCaches(false);
                httpsurlconnection.setDoInput(true);
                httpsurlconnection.setDoOutput(true);
                httpsurlconnection.setRequestProperty(decodeString(encodedStrings[7], encodedStrings[344] - 1, (encodedStrings[344] - 1) | 0x144), decodeString(encodedStrings[49], encodedStrings[168], resid >>> 1));
                httpsurlconnection.setRequestProperty(decodeString(encodedStrings[12], -encodedStrings[121], 102), decodeString(encodedStrings[49], -encodedStrings[121], encodedStrings[142]));
                String headerValue = ClientInfo.getHeaderValue();
                // Falls back to a system property only when ClientInfo gives nothing usable.
                if(headerValue == null || headerValue.isEmpty())
                    headerValue = System.getProperty(decodeString(encodedStrings[12], encodedStrings[80] + 1, -encodedStrings[197]));
                // The header is sent only when either source produced a non-empty value.
                if(headerValue != null && !headerValue.isEmpty())
                    httpsurlconnection.addRequestProperty(decodeString(encodedStrings[12], encodedStrings[168], resid & 0x3c5), headerValue);
                httpsurlconnection.addRequestProperty(decodeString(encodedStrings[117], encodedStrings[344] - 1, 217), decodeString(encodedStrings[25], encodedStrings[80], 99));
                BodyWriter bodyWriter = new BodyWriter(params);
                // getOutputStream connects implicitly, so the later connect call has no further
                // effect.
                OutputStream outputstream = httpsurlconnection.getOutputStream();
                bodyWriter.writeTo(outputstream);
                // Closing the stream ends the chunked body before the response is requested.
                outputstream.close();
                httpsurlconnection.connect();
                // Blocks until the server replies or the read timeout fires.
                int responseCode = httpsurlconnection.getResponseCode();
                new StringBuilder(String.valueOf(decodeString(encodedStrings[117], encodedStrings[117] << 2, encodedStrings[54]))).append(System.currentTimeMillis() - startTime);
                Logger.debug();
                Logger.info((new StringBuilder(String.valueOf(decodeString(encodedStrings[35], -encodedStrings[174], 339)))).append(responseCode).toString());
                // Only 200 counts as success; any other code, including other 2xx codes, ends with
                // a null result.
                if(responseCode == HttpsURLConnection.HTTP_OK)
                {
                    InputStream inputstream = httpsurlconnection.getInputStream();
                    String encoding = httpsurlconnection.getHeaderField(decodeString(encodedStrings[21], encodedStrings[222], 370));
                    // Compared with the same decoded value sent as the last request header, so
                    // gzip is undone only when the server reports it.
                    if(encoding != null && encoding.toLowerCase().equalsIgnoreCase(decodeString(encodedStrings[25], encodedStrings[80], 99)))
                        inputstream = new GZIPInputStream(inputstream);
                    BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputstream));
                    StringBuffer stringbuffer = new StringBuffer();
                    String line;
                    // readLine drops line terminators, so a body "a\nb" reaches the callback as
                    // "ab".
                    while((line = bufferedreader.readLine()) != null) 
                        stringbuffer.append(line);
                    bufferedreader.close();
                    new StringBuilder(String.valueOf(decodeString(encodedStrings[117], resid & 0x73, -encodedStrings[136]))).append(stringbuffer.toString());
                    Logger.debug();
                    // The return still runs the finally block, which disconnects, and it skips the
                    // null result at the end.
                    callback.onResult(stringbuffer.toString());
                    return;
                }
                // A non-200 response falls through the finally block to the null result.
                Logger.info((new StringBuilder(String.valueOf(decodeString(encodedStrings[7], encodedStrings[94], 204)))).append(httpsurlconnection.getResponseMessage()).toString());
            }
            catch(SocketTimeoutException sockettimeoutexception)
            {
                Logger.error(decodeString(27, -encodedStrings[174], 141), sockettimeoutexception);
            }
            catch(RequestException requestexception)
            {
                Logger.error(decodeString(resid & 0x5d, encodedStrings[222], encodedStrings[222] | 0xd8), requestexception);
            }
            catch(MalformedURLException malformedurlexception)
            {
                Logger.error(decodeString(resid & 0x5b, encodedStrings[375], 282), malformedurlexception);
            }
            catch(SSLPeerUnverifiedException sslpeerunverifiedexception)
            {
                Logger.error(decodeString(encodedStrings[117], -encodedStrings[174], resid), sslpeerunverifiedexception);
            }
            catch(IOException ioexception)
            {
                // Reached only by IOExceptions not matched above. SocketTimeoutException,
                // MalformedURLException and SSLPeerUnverifiedException are IOException subclasses,
                // so their catches must stay before this one or compilation fails.
                Logger.error(decodeString(encodedStrings[63], encodedStrings[229] - 1, encodedStrings[229] - 1 | 0x82), ioexception);
            }
            catch(Exception exception)
            {
                Logger.error(decodeString(encodedStrings[60], encodedStrings[94], encodedStrings[94] | 0x112), exception);
            }
            catch(Throwable throwable)
            {
                // Also catches Errors such as OutOfMemoryError; they are logged and the callback
                // still receives null.
                Logger.error(decodeString(encodedStrings[7], encodedStrings[94], 238), throwable);
            }
            finally
            {
                // Stays null when the failure came before openConnection returned.
                if(httpsurlconnection != null)
                    httpsurlconnection.disconnect();
            }
        }
        catch(Exception exception)
        {
            // Handles the checkNetwork exception, URL parse failures and exceptions from
            // buildParams.
            Logger.error(decodeString(encodedStrings[60], encodedStrings[94], encodedStrings[94] | 0x112), exception);
        }
        // Every path that does not return after a 200 ends here. If callback.onResult threw inside
        // the try, the callback is called a second time with null.
        callback.onResult(null);
    }
}
