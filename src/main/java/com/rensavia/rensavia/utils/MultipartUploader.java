/*
 * Sends one multipart/form-data POST over HttpURLConnection. The constructor opens the connection
 * and its output stream; addFormField and addFilePart write parts in the order they are called;
 * finish writes the closing boundary and reads the response. Text goes through the PrintWriter in
 * the given charset while file bytes go straight to the underlying stream, so the writer is
 * flushed around each raw copy to keep the two in order. Each instance serves one request, and
 * after finish closes the writer, later parts are not sent.
 */
package com.rensavia.rensavia.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class MultipartUploader {

    private final String boundary;
    private HttpURLConnection connection;
    private OutputStream outputStream;
    private PrintWriter writer;
    private String charset;

    public MultipartUploader(String requestURL, String charset) throws IOException {
        this.charset = charset;

        // The boundary is made from the current time in milliseconds and must not appear anywhere
        // inside the part data.
        boundary = "===" + System.currentTimeMillis() + "===";
        URL url = new URL(requestURL);
        connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // getOutputStream connects, so the constructor already throws IOException if the server
        // cannot be reached.
        outputStream = connection.getOutputStream();
        // Autoflush acts only on println, printf and format, not append, which is why each method
        // flushes explicitly.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFilePart(String fieldName, InputStream uploadFile) throws IOException {
        // Every file is named with a timestamp and ".png" whatever the stream holds, so
        // guessContentTypeFromName yields image/png.
        String fileName = System.currentTimeMillis() + ".png";
        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"").append("\r\n");
        writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        // Headers must reach outputStream before the raw bytes, or they would follow the file
        // data.
        writer.flush();

        byte[] buffer = new byte[4096];
        int bytesRead = -1;
        while ((bytesRead = uploadFile.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
        // The caller's stream is closed here after a full copy.
        uploadFile.close();

        writer.append("\r\n");
        writer.flush();
    }

    public void addFormField(String name, String value) {
        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append("\r\n");
        writer.append("Content-Type: text/plain; charset=" + charset).append("\r\n");
        writer.append("\r\n");
        writer.append(value).append("\r\n");
        writer.flush();
    }

    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<String>();

        writer.append("\r\n").flush();
        writer.append("--" + boundary + "--").append("\r\n");
        // Closing the writer closes outputStream and ends the body; getResponseCode then sends the
        // request and waits for the reply.
        writer.close();

        int status = connection.getResponseCode();
        // Only 200 is read as a body; any other code, even 201, yields the single line "HTTP
        // STATUS 201".
        if (status == HttpURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
            reader.close();
            connection.disconnect();
        } else {
            Log.d("KF", "HTTP STATUS = " + status);
            response.add("HTTP STATUS " + status);
        }

        return response;
    }
}
