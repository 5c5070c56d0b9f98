/*
 * Builds a multipart body by hand. getBody writes one part per getParams entry, then one part per
 * getByteData file, then the closing delimiter, all separated by the boundary that
 * getBodyContentType announces. The listener receives the raw NetworkResponse unparsed, with cache
 * data taken from its headers.
 */
package ru.galbeto.messages.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * A multipart/form-data POST: the text fields of getParams() and the files of getByteData().
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {
    /**
     * Set once per request, so the header and every delimiter in the body carry the same value:
     * "multipart-" followed by the creation time in milliseconds.
     */
    private final String boundary = "multipart-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> listener;

    public VolleyMultipartRequest(int method, String url,
                                  Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * The files to send, by field name; none unless a subclass gives them.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // A null map writes no file parts, just as a null getParams writes no text parts.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Each text part is a delimiter line, a Content-Disposition with the field
                    // name, a blank line, the value and CRLF. For one field a=b with boundary
                    // multipart-5, the whole body is --multipart-5, CRLF, the name="a" header,
                    // CRLF CRLF, b, CRLF, then --multipart-5-- and CRLF.
                    write(body, "--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n"
                            + entry.getValue() + "\r\n");
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    DataPart part = entry.getValue();
                    // File parts add filename and Content-Type headers; the raw bytes follow and
                    // are closed by CRLF before the next delimiter.
                    write(body, "--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + part.getFileName() + "\"\r\n"
                            + "Content-Type: " + part.getType() + "\r\n\r\n");
                    body.write(part.getContent());
                    write(body, "\r\n");
                }
            }
            write(body, "--" + boundary + "--\r\n");
        } catch (IOException e) {
            // An IOException yields a null body rather than a partial one.
            return null;
        }
        return body.toByteArray();
    }

    /**
     * getBytes with a charset name declares UnsupportedEncodingException, an IOException, which is
     * why this helper throws.
     */
    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    /**
     * Stores the array it is given without copying, so the array's contents when getBody runs are
     * what gets sent.
     */
    public static class DataPart {
        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }

        public String getType() {
            return type;
        }
    }
}
